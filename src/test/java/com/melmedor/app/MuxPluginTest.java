/*
 * Drives the Mux plugin end to end under Robolectric. Each test calls plugin methods through an
 * AppHost, serves payloads from a local Site, and checks what lands in MediaStore Downloads, along
 * with the dlProgress events, notifications and started intents. Payloads are seeded random bytes,
 * so read and column can compare saved content byte for byte. Where the plugin decodes or muxes
 * media, a dlProgress listener registers shadow extractor tracks at a chosen phase. The track must
 * be keyed by the path of the job's cache file, and cacheFile finds that file only once the job
 * has created it.
 */
package com.melmedor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MuxPluginTest {
    /**
     * A fresh AppHost is made for each test, because JUnit builds a new instance for every test
     * method; cr is its activity's resolver, where the plugin's saved files are read back.
     */
    private final AppHost host = new AppHost();
    private final ContentResolver cr = host.activity.getContentResolver();

    /**
     * The same n and seed always give the same bytes, so each test uses different seeds to tell
     * its payloads apart.
     */
    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    /**
     * Reads the whole content behind uri into memory, so a saved file can be compared byte for
     * byte with what the site served.
     */
    static byte[] read(ContentResolver cr, String uri) throws Exception {
        try (InputStream in = cr.openInputStream(Uri.parse(uri))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /**
     * Returns the value of one column in the first row for uri; the uri must name an existing row,
     * as the result of moveToFirst is not checked.
     */
    static String column(ContentResolver cr, String uri, String column) {
        try (Cursor c = cr.query(Uri.parse(uri), new String[]{column}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * Creates a Downloads entry under Download/MelmeDor holding data, as if an earlier download
     * had saved it, and returns its content uri.
     */
    private Uri download(String name, byte[] data) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
        cv.put(MediaStore.Downloads.RELATIVE_PATH, "Download/MelmeDor");
        Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
        try (OutputStream os = cr.openOutputStream(uri)) {
            os.write(data);
        }
        return uri;
    }

    /** The cache file of a running job whose name starts with prefix. */
    static String cacheFile(Context context, String prefix) {
        // Returns the first match in listing order, so the prefix should match a single file;
        // throwing makes a listener that calls this fail visibly.
        for (File f : context.getCacheDir().listFiles()) {
            if (f.getName().startsWith(prefix)) return f.getAbsolutePath();
        }
        throw new AssertionError("no cache file " + prefix);
    }

    @Test
    public void downloadSingleSavesTheWholeFileOverRangesOrOneGetUnderAFreeName() throws Exception {
        try (Site site = new Site()) {
            // 2,500,000 bytes fills two 1 MB chunks and part of a third; with the probe request,
            // that gives the four 206 answers counted by the site.
            byte[] clip = bytes(2_500_000, 1);
            site.files.put("/clip", clip);
            // Subscribed before the call, so the list holds every dlProgress event of this
            // download and its last entry is the final one.
            List<JSObject> events = host.events("Mux", "dlProgress");
            JSObject first = host.call("Mux", "downloadSingle", "{\"url\":\"" + site.url("/clip") + "\",\"filename\":\"clip.mp4\"}");
            assertEquals("clip.mp4", first.getString("filename"));
            assertArrayEquals(clip, read(cr, first.getString("uri")));
            assertEquals("Download/MelmeDor/", column(cr, first.getString("uri"), MediaStore.Downloads.RELATIVE_PATH));
            assertEquals("video/mp4", column(cr, first.getString("uri"), MediaStore.Downloads.MIME_TYPE));
            assertEquals(1 + 3, site.rangeAnswers.get()); // the probe, then three 1MB chunks
            JSObject last = events.get(events.size() - 1);
            assertEquals("done", last.getString("phase"));
            assertEquals(clip.length, last.getLong("total"));
            assertTrue(events.stream().anyMatch(e -> e.optString("phase").equals("downloading") && e.optDouble("progress") == 1.0));
            NotificationManager nm = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Exactly one notification is expected after the first download.
            assertEquals(1, shadowOf(nm).getAllNotifications().size());

            // In the second round the site ignores Range and answers 200 with the whole body.
            // Since clip.mp4 is now taken, the copy must be saved as clip (2).mp4.
            site.ranges = false;
            byte[] other = bytes(300_000, 2);
            site.files.put("/clip", other);
            JSObject second = host.call("Mux", "downloadSingle", "{\"url\":\"" + site.url("/clip") + "\",\"filename\":\"clip.mp4\"}");
            assertArrayEquals(other, read(cr, second.getString("uri")));
            assertEquals("clip (2).mp4", column(cr, second.getString("uri"), MediaStore.Downloads.DISPLAY_NAME));

            // An empty options object must reject with this message instead of starting a job.
            assertEquals("missing url", host.rejection("Mux", "downloadSingle", "{}"));
        }
    }

    @Test
    public void downloadMuxMergesVideoAndAudioIntoOneMp4() throws Exception {
        try (Site site = new Site()) {
            byte[] video = bytes(5000, 3), audio = bytes(2000, 4);
            site.files.put("/v", video);
            site.files.put("/a", audio);
            // Runs on the thread that sends the event. At the start of merging both cache files
            // (prefixes v_ and a_) exist, so their paths can be given a format and sample data.
            host.bridge().addListener("Mux", "dlProgress", e -> {
                if (!e.optString("phase").equals("merging") || e.optDouble("progress") != 0) return;
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(cacheFile(host.activity, "v_")),
                        MediaFormat.createVideoFormat("video/avc", 320, 240), video);
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(cacheFile(host.activity, "a_")),
                        MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), audio);
            });
            JSObject r = host.call("Mux", "downloadMux",
                    "{\"videoUrl\":\"" + site.url("/v") + "\",\"audioUrl\":\"" + site.url("/a") + "\",\"filename\":\"m.mp4\"}");
            assertEquals("video/mp4", column(cr, r.getString("uri"), MediaStore.Downloads.MIME_TYPE));
            ByteArrayOutputStream both = new ByteArrayOutputStream();
            both.write(video);
            both.write(audio);
            // The saved file is expected to hold the video samples followed by the audio samples.
            assertArrayEquals(both.toByteArray(), read(cr, r.getString("uri")));
        }
    }

    /**
     * Returns the first index where needle occurs in hay, or -1; an empty needle matches at 0. For
     * example, hay {1,2,3} with needle {2,3} gives 1.
     */
    static int indexOf(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= hay.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** 16-bit stereo PCM, 0.3 s of a 440 Hz tone at 44.1 kHz. */
    static byte[] tone() {
        // 13230 frames is 0.3 s at 44100 Hz. Each frame takes 4 bytes: two channels, each a 16-bit
        // little-endian sample with the low byte first. Amplitude 8000 stays well inside the short
        // range, and both channels carry the same value.
        byte[] pcm = new byte[13230 * 4];
        for (int i = 0; i < 13230; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
            for (int c = 0; c < 2; c++) {
                pcm[i * 4 + c * 2] = (byte) v;
                pcm[i * 4 + c * 2 + 1] = (byte) (v >> 8);
            }
        }
        return pcm;
    }

    @Test
    public void downloadMp3EncodesTagsAndSavesAnMp3() throws Exception {
        try (Site site = new Site()) {
            byte[] cover = bytes(3000, 7);
            site.files.put("/a.m4a", bytes(40_000, 8));
            site.files.put("/cover.jpg", cover);
            // The shadow decoder copies each input buffer to its output unchanged, so the PCM that
            // reaches the encoder is the tone given to the extractor.
            ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
            host.bridge().addListener("Mux", "dlProgress", e -> {
                if (!e.optString("phase").equals("downloading") || e.optDouble("progress") != 1.0) return;
                // The track is added when the download reports 1.0, once the m_ cache file exists
                // and before it is decoded.
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(cacheFile(host.activity, "m_")),
                        MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), tone());
            });
            JSObject r = host.call("Mux", "downloadMp3", "{\"url\":\"" + site.url("/a.m4a") + "\",\"filename\":\"a.mp3\","
                    + "\"bitrate\":128,\"title\":\"A song\",\"artist\":\"The band\",\"thumbnail\":\"" + site.url("/cover.jpg") + "\"}");
            assertEquals("audio/mpeg", column(cr, r.getString("uri"), MediaStore.Downloads.MIME_TYPE));
            byte[] mp3 = read(cr, r.getString("uri"));
            assertEquals("ID3", new String(mp3, 0, 3, StandardCharsets.ISO_8859_1));
            assertEquals(3, mp3[3]);
            // The ID3v2 size is syncsafe: four bytes of 7 bits each, high first, not counting the
            // 10-byte header. For example, bytes 0,0,0x20,0x10 give 0x20<<7 | 0x10 = 4112.
            int size = (mp3[6] << 21) | (mp3[7] << 14) | (mp3[8] << 7) | mp3[9];
            byte[] tag = java.util.Arrays.copyOfRange(mp3, 10, 10 + size);
            int title = indexOf(tag, "TIT2".getBytes(StandardCharsets.ISO_8859_1));
            // A frame header is 10 bytes (id, size, flags), followed by one encoding byte. The
            // title text then starts with the UTF-16 little-endian mark FF FE.
            assertEquals(title + 10 + 1, indexOf(tag, new byte[]{(byte) 0xFF, (byte) 0xFE, 'A', 0, ' ', 0, 's', 0}));
            assertTrue(indexOf(tag, "TPE1".getBytes(StandardCharsets.ISO_8859_1)) > title);
            assertTrue(indexOf(tag, "The band".getBytes(StandardCharsets.UTF_16LE)) > 0);
            assertTrue(indexOf(tag, "APIC".getBytes(StandardCharsets.ISO_8859_1)) > 0);
            assertTrue(indexOf(tag, cover) > 0);
            // An MPEG frame follows right after the tag; 0xFF and the top three bits of the next
            // byte form its frame sync.
            assertEquals((byte) 0xFF, mp3[10 + size]);
            assertEquals(0xE0, mp3[11 + size] & 0xE0);
            // In the third header byte, the high nibble 1001 is the 128 kbps index for MPEG-1
            // Layer III, the next two bits 00 select 44.1 kHz, and the padding and private bits
            // are 0.
            assertEquals((byte) 0x90, mp3[12 + size]); // 128 kbps at 44.1 kHz

            // Without title, artist or thumbnail, the file is expected to start directly with a
            // frame sync and carry no ID3 tag.
            JSObject plain = host.call("Mux", "downloadMp3", "{\"url\":\"" + site.url("/a.m4a") + "\",\"filename\":\"b.mp3\"}");
            byte[] untagged = read(cr, plain.getString("uri"));
            assertEquals((byte) 0xFF, untagged[0]);
            assertEquals(0xE0, untagged[1] & 0xE0);
        }
    }

    @Test
    public void cancelStopsTheRunningJob() throws Exception {
        try (Site site = new Site()) {
            site.files.put("/big", bytes(3_000_000, 5));
            // hold stalls every answer of the site, so the job is still downloading when cancel
            // arrives.
            site.hold = new CountDownLatch(1);
            CompletableFuture<JSObject> job = host.start("Mux", "downloadSingle", "{\"url\":\"" + site.url("/big") + "\"}");
            // Waits until the plugin's first request reaches the site, so cancel hits a job that
            // is already running.
            site.requested.await();
            host.call("Mux", "cancel", "{}");
            // Released only after cancel, so the download cannot complete before the cancel takes
            // effect.
            site.hold.countDown();
            try {
                AppHost.await(job);
                throw new AssertionError("resolved");
            } catch (AppHost.Rejected e) {
                assertEquals("cancelled", e.getMessage());
            }
        }
    }

    @Test
    public void stripBrandingRenamesNeverOntoATakenName() throws Exception {
        // The branded a.mp4 would be renamed to a.mp4, which already exists, so it must take the
        // next free name; the branded mp3 has no clash.
        Uri a = download("MelmeDor - a.mp4", new byte[1]);
        download("a.mp4", new byte[1]);
        Uri b = download("MelmeDor - b.mp3", new byte[1]);
        JSObject r = host.call("Mux", "stripBranding", "{}");
        // The unbranded a.mp4 is not counted; only the two branded files are renamed.
        assertEquals(2, r.getInt("renamed"));
        assertEquals(0, r.getInt("failed"));
        assertEquals("a (2).mp4", column(cr, a.toString(), MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("b.mp3", column(cr, b.toString(), MediaStore.Downloads.DISPLAY_NAME));
    }

    @Test
    public void openFileViewsTheUriWithItsMime() throws Exception {
        // The uri need not point at a saved file; the test checks only the started intent's
        // action, data and type.
        host.call("Mux", "openFile", "{\"uri\":\"content://media/external/downloads/7\",\"mime\":\"audio/mpeg\"}");
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://media/external/downloads/7", view.getDataString());
        assertEquals("audio/mpeg", view.getType());
    }

    @Test
    public void saveAsCopiesToThePickedDocumentOrRejectsWhenCancelled() throws Exception {
        byte[] data = bytes(100_000, 6);
        Uri saved = download("s.mp4", data);
        // An empty Downloads entry stands in for the document the user picks in the system dialog;
        // saveAs must copy the saved bytes into it.
        Uri picked = download("copy.mp4", new byte[0]);
        String args = "{\"uri\":\"" + saved + "\",\"filename\":\"s.mp4\"}";

        CompletableFuture<JSObject> save = host.start("Mux", "saveAs", args);
        ShadowActivity.IntentForResult asked = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        // Answers the create-document request as the picker would; the activity passes this result
        // to the plugin's activity callback through the bridge.
        shadowOf(host.activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
        AppHost.await(save);
        assertArrayEquals(data, read(cr, picked.toString()));

        CompletableFuture<JSObject> cancelled = host.start("Mux", "saveAs", args);
        // A cancelled picker returns no data, and the call must reject with cancelled.
        shadowOf(host.activity).receiveResult(shadowOf(host.activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        try {
            AppHost.await(cancelled);
            throw new AssertionError("resolved");
        } catch (AppHost.Rejected e) {
            assertEquals("cancelled", e.getMessage());
        }
    }
}
