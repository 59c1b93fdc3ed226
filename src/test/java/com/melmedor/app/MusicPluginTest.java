/*
 * Exercises the Music plugin and MusicService under Robolectric through a fresh AppHost for each
 * test. It covers listing media-store tracks after a permission prompt, caching artwork from a
 * shadowed MediaMetadataRetriever, and playback through setQueue, the controls and the
 * playbackState events. Each queued track has a ShadowMediaPlayer entry of 60 s, so idling the
 * main looper past that ends the track and runs the service's completion path.
 */
package com.melmedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class MusicPluginTest {
    private final AppHost host = new AppHost();
    private final Application app = host.activity.getApplication();

    /** MediaMetadataRetriever with the embedded pictures that Robolectric's shadow lacks. */
    @Implements(MediaMetadataRetriever.class)
    public static class PictureRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Static so that pictures can be registered before the plugin creates its retriever; keyed
         * by the same DataSource the retriever is given.
         */
        static final Map<DataSource, byte[]> PICTURES = new HashMap<>();
        private DataSource source;

        @Override public void setDataSource(DataSource dataSource) {
            super.setDataSource(dataSource);
            // Recorded so that getEmbeddedPicture answers for the file last set; a source with no
            // entry gives null.
            source = dataSource;
        }

        @Implementation protected byte[] getEmbeddedPicture() {
            return PICTURES.get(source);
        }
    }

    /**
     * Inserts one audio row into the media-store provider that AppHost sets up, with DATA set to
     * /music/ plus the title plus .mp3.
     */
    private void track(String title, String artist, long durationMs, int isMusic, long dateAdded) {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Audio.Media.TITLE, title);
        cv.put(MediaStore.Audio.Media.ARTIST, artist);
        cv.put(MediaStore.Audio.Media.DURATION, durationMs);
        cv.put(MediaStore.Audio.Media.IS_MUSIC, isMusic);
        cv.put(MediaStore.Audio.Media.DATE_ADDED, dateAdded);
        cv.put(MediaStore.Audio.Media.DATA, "/music/" + title + ".mp3");
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
    }

    @Test
    public void listTracksAsksForAccessAndListsMusicOf20sOrMoreNewestFirst() throws Exception {
        // Only two of these four rows qualify: Short is 1 ms under 20 s and Ringtone has IS_MUSIC
        // 0, while Old, at exactly 20 000 ms, is kept.
        track("Old", "Band", 20_000, 1, 100);
        track("<unknown>", "<unknown>", 180_000, 1, 300);
        track("Short", "Band", 19_999, 1, 400);
        track("Ringtone", "Phone", 60_000, 0, 500);
        assertFalse(host.call("Music", "hasPermission", "{}").getBoolean("granted"));

        // Started before the dialog is answered, because listTracks waits on the permission
        // request.
        CompletableFuture<JSObject> refused = host.start("Music", "listTracks", "{}");
        host.answerPermission(false);
        JSObject none = AppHost.await(refused);
        // A refusal resolves with granted false and no tracks instead of rejecting.
        assertFalse(none.getBoolean("granted"));
        assertEquals(0, none.getJSONArray("tracks").length());

        CompletableFuture<JSObject> allowed = host.start("Music", "listTracks", "{}");
        host.answerPermission(true);
        JSONArray tracks = AppHost.await(allowed).getJSONArray("tracks");
        assertTrue(host.call("Music", "hasPermission", "{}").getBoolean("granted"));
        assertEquals(2, tracks.length());
        // The row added at 300 comes before Old at 100, and its <unknown> title and artist are
        // replaced.
        assertEquals("Unknown title", tracks.getJSONObject(0).getString("title"));
        assertEquals("Unknown artist", tracks.getJSONObject(0).getString("artist"));
        assertEquals("Old", tracks.getJSONObject(1).getString("title"));
        String id = tracks.getJSONObject(1).getString("id");
        // Each track's uri is the external audio content URI followed by its id.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id, tracks.getJSONObject(1).getString("uri"));
    }

    @Test
    @Config(shadows = PictureRetriever.class)
    public void artworkCachesTheEmbeddedPictureAsJpegOrAnswersNull() throws Exception {
        // A 600×400 JPEG encoded with ImageIO becomes the embedded picture of /music/with-art.mp3.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(600, 400, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", jpeg);
        PictureRetriever.PICTURES.put(DataSource.toDataSource("/music/with-art.mp3"), jpeg.toByteArray());

        String full = host.call("Music", "artwork", "{\"path\":\"/music/with-art.mp3\"}").getString("path");
        String thumb = host.call("Music", "artwork", "{\"path\":\"/music/with-art.mp3\",\"thumb\":true}").getString("path");
        assertTrue(full.endsWith(".jpg") && new File(full).length() > 0);
        assertTrue(thumb.endsWith(".jpg") && new File(thumb).length() > 0);
        // The full-size picture and the thumbnail are cached as separate files.
        assertNotEquals(full, thumb);
        // A file without an embedded picture answers a null path.
        assertTrue(host.call("Music", "artwork", "{\"path\":\"/music/no-art.mp3\"}").isNull("path"));

        // an album id past the int range, as listTracks gives it, keys the album's picture for all its tracks
        String album = host.call("Music", "artwork", "{\"albumId\":4294967301,\"path\":\"/music/with-art.mp3\"}").getString("path");
        // Because the picture is keyed by album, this call gets the cached path even though its
        // own file has no picture.
        assertEquals(album, host.call("Music", "artwork", "{\"albumId\":4294967301,\"path\":\"/music/no-art.mp3\"}").optString("path", null));
    }

    /** Queues n tracks of 60 s from start and runs the service as Android starts it. */
    private MusicService startQueue(int n, int start) throws Exception {
        JSONArray tracks = new JSONArray();
        for (int i = 0; i < n; i++) {
            // Queue items use content URIs ending in 1 to n, and the shadow player reports 60 000
            // ms for each.
            String uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(60_000, 0));
            tracks.put(new JSONObject().put("uri", uri).put("title", "Song " + i).put("artist", "Band"));
        }
        host.call("Music", "setQueue", new JSONObject().put("tracks", tracks).put("start", start).toString());
        // Robolectric does not run started services by itself, so the intent the plugin started is
        // taken and the service is created and started by hand.
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand reaches onStartCommand, which loads the queue the plugin left pending.
        return Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1).get();
    }

    private JSObject state() throws Exception {
        return host.call("Music", "getState", "{}");
    }

    private static void playToTheEnd() {
        // 61 s of main-looper time runs a 60 s track past its end, so the shadow player fires
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    @Test
    public void playbackFollowsTheControlsWithEventsOnEveryChange() throws Exception {
        // Collects every playbackState event from this point on.
        List<JSObject> events = host.events("Music", "playbackState");
        MusicService service = startQueue(3, 1);
        JSObject s = state();
        assertTrue(s.getBoolean("playing"));
        assertEquals(1, s.getInt("index"));
        // The duration comes from the 60 000 ms media info.
        assertEquals(60_000, s.getInt("duration"));
        // The foreground notification shows the current track's title.
        assertEquals("Song 1", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // The last event equals getState, so events carry the same fields.
        assertEquals(s.toString(), events.get(events.size() - 1).toString());

        host.call("Music", "next", "{}");
        // In the unshuffled order, next from queue index 1 reaches 2.
        assertEquals(2, events.get(events.size() - 1).getInt("index"));
        host.call("Music", "previous", "{}");
        assertEquals(1, state().getInt("index"));
        host.call("Music", "seek", "{\"position\":30000}");
        shadowOf(Looper.getMainLooper()).idle(); // the seek completes on the player's looper
        assertEquals(30_000, state().getInt("position"));
        host.call("Music", "toggle", "{}");
        assertFalse(events.get(events.size() - 1).getBoolean("playing"));
        host.call("Music", "toggle", "{}");
        assertTrue(state().getBoolean("playing"));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Focus loss is delivered through the listener of the last focus request the shadow
        // recorded, and it pauses playback.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(state().getBoolean("playing"));

        // Marks where the events sent by stop begin, so that the first of them can be checked.
        int before = events.size();
        host.call("Music", "stop", "{}");
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(events.get(before).getBoolean("playing"));
    }

    @Test
    public void repeatAndShuffleDecideWhatFollowsTheEndOfATrack() throws Exception {
        // Two tracks from index 1: the last track ends with repeat off, so playback pauses on
        // index 1.
        startQueue(2, 1);
        playToTheEnd();
        assertFalse(state().getBoolean("playing"));
        assertEquals(1, state().getInt("index"));

        host.call("Music", "setRepeat", "{\"repeat\":\"one\"}");
        // play resumes the finished player, and with repeat "one" its end replays index 1.
        host.call("Music", "play", "{}");
        playToTheEnd();
        assertTrue(state().getBoolean("playing"));
        assertEquals(1, state().getInt("index"));

        host.call("Music", "setRepeat", "{\"repeat\":\"all\"}");
        // With repeat "all", the end of the last track wraps to index 0.
        playToTheEnd();
        assertEquals(0, state().getInt("index"));

        // A new queue of five tracks from index 2; turning shuffle on afterwards moves index 2 to
        // the front of the order.
        startQueue(5, 2);
        host.call("Music", "setRepeat", "{\"repeat\":\"off\"}");
        host.call("Music", "setShuffle", "{\"shuffle\":true}");
        Set<Integer> played = new HashSet<>();
        played.add(state().getInt("index"));
        // Four nexts walk the rest of the shuffled order, so each of the five indexes is seen
        // once.
        for (int i = 0; i < 4; i++) {
            host.call("Music", "next", "{}");
            played.add(state().getInt("index"));
        }
        assertEquals(5, played.size());
        assertTrue(state().getBoolean("shuffle"));
        // A fifth next passes the end with repeat off and pauses.
        host.call("Music", "next", "{}");
        assertFalse(state().getBoolean("playing"));
    }
}
