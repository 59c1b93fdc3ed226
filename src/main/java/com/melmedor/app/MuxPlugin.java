/*
 * Runs media download jobs on background threads for a Capacitor web layer and publishes the
 * results into a Downloads subfolder. Each job fetches its URLs into cache files, using parallel
 * HTTP Range chunks when a one-byte probe returns 206 and a single stream otherwise. It then
 * either saves the file as is, decodes its audio to PCM and encodes MP3 through LameControl, or
 * copies a video track and an audio track into one MP4 with MediaMuxer. Progress goes through
 * emit, which fires "dlProgress" events and updates one shared notification. Starting a job or
 * calling cancel changes activeJob, and every loop compares its own job ID against it to stop.
 */
package com.melmedor.app;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.teltevan.lame.LameControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Capacitor plugin for background download jobs: single-file downloads, MP3 conversion and
 * video+audio merging into Downloads/MelmeDor, with progress events, cancellation and a
 * status-bar notification. Merging copies samples with MediaExtractor and MediaMuxer without
 * re-encoding.
 */
@CapacitorPlugin(name = "Mux")
public class MuxPlugin extends Plugin {

    /**
     * Sent as the User-Agent on the probe, range and streaming requests; fetchBytes does not set
     * it.
     */
    private static final String UA = "Mozilla/5.0 (Android)";
    /**
     * Subfolder under Downloads used by saveToDownloads, nameExists and the pre-API-29 branch of
     * stripBranding.
     */
    private static final String FOLDER = "MelmeDor";
    /** Name prefix that stripBranding removes from files in Downloads/MelmeDor. */
    private static final String PREFIX = "MelmeDor - ";
    // Parallel connections per download.
    private static final int CONNS_SINGLE = 6;
    /**
     * downloadMux runs the video and audio downloads at the same time, so one merge job can have
     * up to 4 + 3 = 7 range requests in flight; downloadMp3 uses the audio count alone.
     */
    private static final int CONNS_VIDEO = 4;
    private static final int CONNS_AUDIO = 3;
    /**
     * Progress callbacks fire once per 256 KiB of new data. For example, a 10 MiB download gives
     * about 40 throttled callbacks plus the final one.
     */
    private static final long REPORT_EVERY = 256L * 1024;
    /**
     * One client is shared by every request, so chunk requests reuse pooled connections (up to 16
     * idle ones kept for 5 minutes) instead of opening a new socket per chunk.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectionPool(new ConnectionPool(16, 5, TimeUnit.MINUTES))
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();

    private static final String CHANNEL_ID = "downloads";
    /**
     * One fixed ID means progress, done and clear all act on the same notification, so a new job's
     * notification replaces the previous job's.
     */
    private static final int NOTIF_ID = 4711;
    private NotificationManager nm() {
        return (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }
    /**
     * Notification channels exist only from API 26; the channelReady flag keeps the channel from
     * being re-registered on every progress update.
     */
    private void ensureChannel() {
        if (channelReady) return;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Shows download progress");
            nm().createNotificationChannel(ch);
        }
        channelReady = true;
    }
    /** pct < 0 = indeterminate (no total size known yet). */
    private void notifyProgress(String text, int pct) {
        // The channel must exist before a notification is posted on it, so every notify path calls
        // ensureChannel first.
        ensureChannel();
        // setProgress gets (0, 0, true) for an indeterminate bar when pct is below 0; for pct 42
        // it gets (100, 42, false).
        NotificationCompat.Builder b = new NotificationCompat.Builder(getContext(), CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(notifTitle)
                .setContentText(text)
                .setOngoing(true)            // can't be swiped away while the job runs
                .setOnlyAlertOnce(true)      // progress updates don't re-alert
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setProgress(pct < 0 ? 0 : 100, pct < 0 ? 0 : pct, pct < 0);
        // Any exception from posting is swallowed, so notification trouble never aborts the
        // download itself.
        try { nm().notify(NOTIF_ID, b.build()); } catch (Exception ignored) {}
    }
    /**
     * Builds a notification that opens the saved file when tapped. If building the view intent
     * fails, the notification is still posted, only without a tap action.
     */
    private void notifyDone(String uri, String mime) {
        ensureChannel();
        PendingIntent pi = null;
        try {
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(Uri.parse(uri), mime);
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Recent Android versions require an explicit mutability flag on a PendingIntent; this
            // intent is never altered later, so it is immutable.
            pi = PendingIntent.getActivity(getContext(), 0, view,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Exception ignored) {}
        // Unlike the progress notification, this one is not ongoing: it can be swiped away and is
        // removed when tapped.
        NotificationCompat.Builder b = new NotificationCompat.Builder(getContext(), CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(notifTitle)
                .setContentText("Saved to Downloads/MelmeDor — tap to open")
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        if (pi != null) b.setContentIntent(pi);
        try { nm().notify(NOTIF_ID, b.build()); } catch (Exception ignored) {}
    }
    /**
     * Called on failure and on cancel, so a stale progress bar does not stay in the status bar.
     */
    private void notifyClear() {
        try { nm().cancel(NOTIF_ID); } catch (Exception ignored) {}
    }

    /**
     * Maps each emit phase to status text. pct is only read for "downloading", where -1 gives the
     * ellipsis form used while the total size is unknown.
     */
    private String phaseText(String phase, int pct) {
        switch (phase) {
            case "downloading": return pct >= 0 ? ("Downloading " + pct + "%") : "Downloading…";
            case "merging": return "Merging video + audio…";
            case "converting": return "Converting to MP3…";
            case "saving": return "Saving…";
            default: return "Working…";
        }
    }

    /** Job ID lets a stale job's late emits be ignored, and cancel() stop one at its next check. */
    private final AtomicLong jobSeq = new AtomicLong(0);
    /**
     * -1 means no job is active. jobSeq starts at 0 and is incremented before use, so real job IDs
     * start at 1 and never match -1.
     */
    private final AtomicLong activeJob = new AtomicLong(-1);
    /**
     * Shared by all notifications and overwritten by each startJob, so a running job's
     * notification takes the newest job's filename.
     */
    private String notifTitle = "";
    private boolean channelReady = false;

    /**
     * The newest job wins. If job 1 is running and another call starts job 2, activeJob becomes 2:
     * job 1's isCancelled(1) turns true, it stops at its next check, and its late emits are
     * dropped.
     */
    private long startJob(String title) {
        long id = jobSeq.incrementAndGet();
        activeJob.set(id);
        notifTitle = title;
        return id;
    }
    /**
     * True for an explicit cancel (activeJob -1) and also for a job replaced by a newer one.
     */
    private boolean isCancelled(long jobId) { return activeJob.get() != jobId; }
    private void throwIfCancelled(long jobId) throws Cancelled {
        if (isCancelled(jobId)) throw new Cancelled();
    }

    /**
     * Resolves at once without waiting. The worker thread notices the change at its next check and
     * rejects its own call with "cancelled".
     */
    @PluginMethod
    public void cancel(PluginCall call) {
        activeJob.set(-1); // any running job sees the mismatch and aborts
        notifyClear();
        call.resolve();
    }
    /**
     * A checked exception used to unwind the download loops. Job threads catch everything as
     * Throwable and decide between "cancelled" and a real error by checking isCancelled, not by
     * the exception type.
     */
    private static class Cancelled extends Exception {
        Cancelled() { super("cancelled"); }
    }

    /**
     * Events from a job that is no longer active are dropped here, so a replaced job cannot
     * overwrite the newer job's progress or notification.
     */
    private void emit(long jobId, String phase, double progress, long received, long total) {
        if (isCancelled(jobId)) return;
        JSObject e = new JSObject();
        e.put("phase", phase);
        e.put("progress", progress);
        e.put("received", received);
        e.put("total", total);
        notifyListeners("dlProgress", e);
        // Terminal phases skip the progress notification, so it does not overwrite the done
        // notification posted right after, or reappear after notifyClear.
        if (!"done".equals(phase) && !"cancelled".equals(phase)) {
            // Example: downloading with an unknown size gives progress 0 and total 0, so pct is -1
            // and the bar is indeterminate. Converting at progress 0.37 with total 0 gives pct 37.
            int pct = total > 0 ? (int) Math.round(progress * 100.0) : (progress > 0 ? (int) Math.round(progress * 100.0) : -1);
            notifyProgress(phaseText(phase, pct), pct);
        }
    }

    // ── single file pass-through ──────────────────────────────────────────

    @PluginMethod
    public void downloadSingle(PluginCall call) {
        // Starts a job that downloads one URL into the cache, then copies it into Downloads with
        // the given filename and MIME type. The call resolves with the saved URI and filename.
        String url = call.getString("url");
        String filename = call.getString("filename", "media.mp4");
        String mime = call.getString("mime", "video/mp4");
        // Validation happens before startJob, so a malformed call does not cancel a job that is
        // already running.
        if (url == null) { call.reject("missing url"); return; }
        long jobId = startJob(filename);

        // The work runs on its own thread so the plugin method returns at once. The call is
        // resolved or rejected later from this thread.
        new Thread(() -> {
            File tmp = null;
            try {
                // The nanoTime suffix keeps cache names distinct when a replaced job and its
                // successor overlap.
                tmp = new File(getContext().getCacheDir(), "s_" + System.nanoTime());
                final File tmpF = tmp;
                // Keeps the last byte count reported by downloadTo, so the saving and done events
                // can report the final size. In range mode the final callback passes the full
                // total.
                final AtomicLong gotBytes = new AtomicLong(0);
                emit(jobId, "downloading", 0, 0, 0);
                downloadTo(jobId, url, tmpF, CONNS_SINGLE, (got, expected) -> {
                    gotBytes.set(got);
                    emit(jobId, "downloading", expected > 0 ? (double) got / expected : 0, got, expected);
                });
                // Catches a cancel that arrives after the last chunk finishes, so a cancelled job
                // never publishes its file.
                throwIfCancelled(jobId);
                emit(jobId, "saving", 1.0, gotBytes.get(), gotBytes.get());
                String uri = saveToDownloads(tmpF, filename, mime);
                emit(jobId, "done", 1.0, gotBytes.get(), gotBytes.get());
                notifyDone(uri, mime);
                call.resolve(new JSObject().put("uri", uri).put("filename", filename));
            } catch (Throwable t) {
                // Both a Cancelled exception and any error that happens after a cancel end up
                // here. The job ID check, not the exception, picks the reject message.
                notifyClear();
                if (isCancelled(jobId)) { emit(jobId, "cancelled", 0, 0, 0); call.reject("cancelled"); }
                else call.reject(t.getMessage() != null ? t.getMessage() : "download failed");
            } finally {
                // Also runs on success, because saveToDownloads has already copied the data out of
                // the cache file.
                if (tmp != null) tmp.delete();
            }
        }).start();
    }

    // ── audio → mp3: download, MediaCodec decode → LAME encode, tag, save ──

    @PluginMethod
    public void downloadMp3(PluginCall call) {
        String url = call.getString("url");
        String filename = call.getString("filename", "audio.mp3");
        // Bitrate is in kbps and goes straight to LameControl.init.
        int bitrate = call.getInt("bitrate", 192);
        String title = call.getString("title");
        String artist = call.getString("artist");
        String thumbnail = call.getString("thumbnail");
        if (url == null) { call.reject("missing url"); return; }
        long jobId = startJob(filename);

        new Thread(() -> {
            File in = null, out = null;
            try {
                in = new File(getContext().getCacheDir(), "m_" + System.nanoTime() + ".m4a");
                // Decoded audio is encoded into this second cache file, and only this file is
                // tagged and published.
                out = new File(getContext().getCacheDir(), "e_" + System.nanoTime() + ".mp3");
                emit(jobId, "downloading", 0, 0, 0);
                downloadTo(jobId, url, in, CONNS_AUDIO, (got, expected) ->
                        emit(jobId, "downloading", expected > 0 ? (double) got / expected : 0, got, expected));
                // Stops before the costly decode and encode if the job was cancelled during the
                // download.
                throwIfCancelled(jobId);
                long t0 = System.currentTimeMillis();
                encodeMp3(jobId, in, out, bitrate);
                throwIfCancelled(jobId);
                android.util.Log.i("SGMux", "mp3 encode=" + (System.currentTimeMillis() - t0) + "ms");
                // artwork is best-effort: a failed fetch yields null and the file is tagged without a cover
                byte[] art = fetchBytes(thumbnail);
                // Tagging runs on the finished MP3 file before it is copied out. title, artist and
                // art may each be null.
                Id3.tag(out, title, artist, art);
                emit(jobId, "saving", 1.0, 0, 0);
                String uri = saveToDownloads(out, filename, "audio/mpeg");
                emit(jobId, "done", 1.0, 0, 0);
                notifyDone(uri, "audio/mpeg");
                call.resolve(new JSObject().put("uri", uri).put("filename", filename));
            } catch (Throwable t) {
                notifyClear();
                if (isCancelled(jobId)) { emit(jobId, "cancelled", 0, 0, 0); call.reject("cancelled"); }
                else call.reject(t.getMessage() != null ? t.getMessage() : "mp3 conversion failed");
            } finally {
                // Both cache files are removed whatever the outcome, including the encoded output
                // after it has been copied.
                if (in != null) in.delete();
                if (out != null) out.delete();
            }
        }).start();
    }

    /** LAME keeps its encoder state in the native library, so only one encode may run at a time. */
    private static final Object LAME_LOCK = new Object();

    /**
     * Decodes the first audio track with MediaCodec and passes its PCM output to LameControl,
     * writing the MP3 bytes to out. The decoder is created before LAME_LOCK is taken, so a second
     * conversion waits on the lock only after its own codec is running.
     */
    private void encodeMp3(long jobId, File in, File out, int kbps) throws Exception {
        MediaExtractor ex = new MediaExtractor();
        ex.setDataSource(in.getAbsolutePath());
        int track = firstTrack(ex, "audio/");
        // The finally block below only covers code after the codec starts, so this early exit and
        // the creation failure below release the extractor themselves.
        if (track < 0) { ex.release(); throw new Exception("no audio track"); }
        ex.selectTrack(track);
        MediaFormat fmt = ex.getTrackFormat(track);
        // A missing duration leaves this at 0, which turns off the converting progress events.
        long duration = fmt.containsKey(MediaFormat.KEY_DURATION) ? fmt.getLong(MediaFormat.KEY_DURATION) : 0;
        MediaCodec codec;
        try {
            codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
            codec.configure(fmt, null, null, 0);
            codec.start();
        } catch (Exception e) {
            ex.release();
            throw e;
        }

        boolean lameOpen = false;
        // The lock is held for the whole decode loop, flush and close, so a second downloadMp3
        // waits until this one finishes, fails or is cancelled.
        synchronized (LAME_LOCK) { // one encode at a time
        FileOutputStream fos = new FileOutputStream(out);
        // These start from the container's track format. They are replaced if the decoder reports
        // a different output format, and LAME opens only after that can happen.
        int channels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int sampleRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        try {
            MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
            boolean sawIn = false, sawOut = false;
            long lastProgress = 0;
            // Feeds compressed samples until the extractor runs out, then keeps draining output
            // until the decoder sets its end-of-stream flag.
            while (!sawOut) {
                throwIfCancelled(jobId);
                if (!sawIn) {
                    // The 10 ms timeouts keep the loop returning to throwIfCancelled regularly,
                    // even when the codec has no buffer ready.
                    int idx = codec.dequeueInputBuffer(10000);
                    if (idx >= 0) {
                        ByteBuffer buf = codec.getInputBuffer(idx);
                        int size = ex.readSampleData(buf, 0);
                        // A negative size means the track has no more samples. An empty buffer
                        // flagged end-of-stream tells the decoder to flush its remaining output.
                        if (size < 0) {
                            codec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            sawIn = true;
                        } else {
                            codec.queueInputBuffer(idx, 0, size, ex.getSampleTime(), 0);
                            ex.advance();
                        }
                    }
                }
                int idx = codec.dequeueOutputBuffer(bi, 10000);
                if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat f = codec.getOutputFormat();
                    channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                } else if (idx >= 0) {
                    // Init waits for the first real output buffer, so channels and sampleRate
                    // already reflect any earlier INFO_OUTPUT_FORMAT_CHANGED.
                    if (!lameOpen) {
                        LameControl.init(sampleRate, channels, sampleRate, kbps, 7);
                        lameOpen = true;
                    }
                    if (bi.size > 0) {
                        ByteBuffer buf = codec.getOutputBuffer(idx);
                        ((Buffer) buf).position(bi.offset);
                        ((Buffer) buf).limit(bi.offset + bi.size);
                        // The output is read as little-endian 16-bit interleaved PCM within the
                        // offset..offset+size window. Example: 4096 bytes of stereo give 2048
                        // shorts.
                        ShortBuffer pcm = buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                        short[] arr = new short[pcm.remaining()];
                        pcm.get(arr);
                        // Frames are samples per channel: those 2048 stereo shorts are 1024
                        // frames.
                        int frames = arr.length / channels;
                        // The output buffer grows with the frame count plus a fixed margin. For
                        // 1024 frames that is 1280 + 7200 = 8480 bytes.
                        byte[] mp3 = new byte[(int) (frames * 1.25) + 7200];
                        int enc = LameControl.encodeInterleaved(arr, frames, mp3);
                        if (enc > 0) fos.write(mp3, 0, enc);
                        // Emits at most one event per 3 s of media. Example: 90 s into a 300 s
                        // track gives progress 0.3.
                        if (duration > 0 && bi.presentationTimeUs - lastProgress > 3_000_000) {
                            lastProgress = bi.presentationTimeUs;
                            emit(jobId, "converting", (double) bi.presentationTimeUs / duration, 0, 0);
                        }
                    }
                    // Every dequeued buffer is returned, including an empty end-of-stream one, or
                    // the decoder would run out of output buffers.
                    codec.releaseOutputBuffer(idx, false);
                    if ((bi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) sawOut = true;
                }
            }
            // The flush writes frames the encoder still holds. It is skipped when no output buffer
            // ever arrived, since LAME was then never initialised.
            if (lameOpen) {
                byte[] flush = new byte[7200];
                int f = LameControl.flush(flush);
                if (f > 0) fos.write(flush, 0, f);
            }
        } finally {
            // This finally sits inside the synchronized block, so LAME is closed before another
            // conversion can call init.
            if (lameOpen) LameControl.close();
            fos.close();
            codec.stop();
            codec.release();
            ex.release();
        }
        } // synchronized
    }

    // ── dual file: download + merge ───────────────────────────────────────

    @PluginMethod
    public void downloadMux(PluginCall call) {
        String videoUrl = call.getString("videoUrl");
        String audioUrl = call.getString("audioUrl");
        String filename = call.getString("filename", "video.mp4");
        // Both URLs are required; the call is rejected before startJob, so a running job is left
        // alone.
        if (videoUrl == null || audioUrl == null) { call.reject("missing urls"); return; }
        long jobId = startJob(filename);

        new Thread(() -> {
            File v = null, a = null;
            try {
                v = new File(getContext().getCacheDir(), "v_" + System.nanoTime() + ".mp4");
                a = new File(getContext().getCacheDir(), "a_" + System.nanoTime() + ".m4a");
                final File vF = v, aF = a;
                // Each stream tracks its own bytes and total, and report sums them. Example: video
                // 15 of 30 MB plus audio 5 of 5 MB gives 20/35, about 0.57. Until a stream's total
                // is known it adds 0 to the total.
                final AtomicLong vGot = new AtomicLong(), vTotal = new AtomicLong();
                final AtomicLong aGot = new AtomicLong(), aTotal = new AtomicLong();
                // Runs on whichever download or chunk thread calls it, so emits from the two
                // downloads can interleave.
                Runnable report = () -> {
                    long g = vGot.get() + aGot.get(), t = vTotal.get() + aTotal.get();
                    emit(jobId, "downloading", t > 0 ? (double) g / t : 0, g, t);
                };
                // Each download thread writes only its own slot; the joins below make those writes
                // visible before they are read.
                Exception[] errs = new Exception[2];
                Thread tv = new Thread(() -> {
                    try { downloadTo(jobId, videoUrl, vF, CONNS_VIDEO, (g, t) -> { vGot.set(g); vTotal.set(t); report.run(); }); }
                    catch (Exception e) { errs[0] = e; }
                });
                Thread ta = new Thread(() -> {
                    try { downloadTo(jobId, audioUrl, aF, CONNS_AUDIO, (g, t) -> { aGot.set(g); aTotal.set(t); report.run(); }); }
                    catch (Exception e) { errs[1] = e; }
                });
                emit(jobId, "downloading", 0, 0, 0);
                long tStart = System.currentTimeMillis();
                tv.start(); ta.start();
                // Both downloads must finish before anything is checked, so a failure in one still
                // waits for the other.
                tv.join(); ta.join();
                // Checked before the stored errors, so a cancel rejects as "cancelled" rather than
                // with whichever download error came first.
                throwIfCancelled(jobId);
                // When both downloads failed, the video error is the one reported.
                if (errs[0] != null) throw errs[0];
                if (errs[1] != null) throw errs[1];
                long tMux = System.currentTimeMillis();

                emit(jobId, "merging", 0, 0, 0);
                // Merges into a cache file and copies that into Downloads, returning the content
                // URI.
                String uri = muxToDownloads(jobId, v.getAbsolutePath(), a.getAbsolutePath(), filename);
                throwIfCancelled(jobId);
                android.util.Log.i("SGMux", "download=" + (tMux - tStart) + "ms mux+save=" + (System.currentTimeMillis() - tMux) + "ms");
                emit(jobId, "done", 1.0, 0, 0);
                notifyDone(uri, "video/mp4");
                call.resolve(new JSObject().put("uri", uri).put("filename", filename));
            } catch (Throwable t) {
                notifyClear();
                if (isCancelled(jobId)) { emit(jobId, "cancelled", 0, 0, 0); call.reject("cancelled"); }
                else call.reject(t.getMessage() != null ? t.getMessage() : "merge failed");
            } finally {
                if (v != null) v.delete();
                if (a != null) a.delete();
            }
        }).start();
    }

    /**
     * The merged MP4 is written to its own cache file, which the finally deletes after the copy or
     * on failure. The muxer passed to mux is released there.
     */
    private String muxToDownloads(long jobId, String videoPath, String audioPath, String filename) throws Exception {
        File out = new File(getContext().getCacheDir(), "o_" + System.nanoTime() + ".mp4");
        try {
            long tMux = System.currentTimeMillis();
            mux(jobId, videoPath, audioPath, new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4));
            long tSave = System.currentTimeMillis();
            // copyTrack stops quietly on cancel and the partial file is still finalised, so this
            // check is what keeps a cancelled merge from being saved.
            throwIfCancelled(jobId);
            emit(jobId, "saving", 1.0, 0, 0);
            String uri = saveToDownloads(out, filename, "video/mp4");
            android.util.Log.i("SGMux", "mux=" + (tSave - tMux) + "ms save=" + (System.currentTimeMillis() - tSave) + "ms");
            return uri;
        } finally {
            out.delete();
        }
    }

    /**
     * Copies the first video track of one file and the first audio track of another into the muxer
     * without re-encoding. Both tracks are added before start(), then the video is copied in full,
     * then the audio. The muxer and both extractors are released in finally.
     */
    private void mux(long jobId, String videoPath, String audioPath, MediaMuxer muxer) throws Exception {
        MediaExtractor vex = new MediaExtractor();
        MediaExtractor aex = new MediaExtractor();
        try {
            vex.setDataSource(videoPath);
            int vt = firstTrack(vex, "video/");
            if (vt < 0) throw new Exception("no video track");
            vex.selectTrack(vt);
            MediaFormat vf = vex.getTrackFormat(vt);

            aex.setDataSource(audioPath);
            int at = firstTrack(aex, "audio/");
            if (at < 0) throw new Exception("no audio track");
            aex.selectTrack(at);
            MediaFormat af = aex.getTrackFormat(at);

            long dur1 = vf.containsKey(MediaFormat.KEY_DURATION) ? vf.getLong(MediaFormat.KEY_DURATION) : 0;
            long dur2 = af.containsKey(MediaFormat.KEY_DURATION) ? af.getLong(MediaFormat.KEY_DURATION) : 0;

            // Track indexes returned here are the ones writeSampleData needs later; passing the
            // wrong one would write samples into the other stream.
            int vTrack = muxer.addTrack(vf);
            int aTrack = muxer.addTrack(af);
            muxer.start();

            // Progress spans both copies: video covers the first dur1 and audio the next dur2.
            // Example: 120 s each gives a total of 240 s, and audio at 60 s reports (120 + 60) /
            // 240 = 0.75.
            long total = dur1 + dur2;
            copyTrack(jobId, vex, vf, muxer, vTrack, 0, dur1, total);
            copyTrack(jobId, aex, af, muxer, aTrack, dur1, dur2, total);
            // stop() finalises the file. If a copy throws, stop is skipped and only release runs.
            muxer.stop();
        } finally {
            muxer.release();
            vex.release();
            aex.release();
        }
    }

    /**
     * Returns the index of the first track whose MIME starts with the prefix, such as "video/avc"
     * for "video/", or -1 when none does.
     */
    private int firstTrack(MediaExtractor ex, String prefix) {
        for (int i = 0; i < ex.getTrackCount(); i++) {
            String mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) return i;
        }
        return -1;
    }

    // Sample buffer sized from the track's max-input-size, falling back to 4MB.
    private static int bufSize(MediaFormat fmt) {
        // Example: a max-input-size of 1,048,576 gives a 1 MiB buffer; a missing key or 0 gives 4
        // MiB.
        int m = fmt.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? fmt.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 0;
        return m > 0 ? m : 4 * 1024 * 1024;
    }

    private void copyTrack(long jobId, MediaExtractor ex, MediaFormat fmt, MediaMuxer muxer,
                           int track, long offsetUs, long durUs, long totalUs) {
        // One direct buffer is allocated per track and reused for every sample, since each sample
        // is written to the muxer before the next read.
        ByteBuffer buf = ByteBuffer.allocateDirect(bufSize(fmt));
        MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
        long lastProgress = 0;
        while (!isCancelled(jobId)) {
            // A negative size marks the end of the selected track and ends the copy normally.
            int size = ex.readSampleData(buf, 0);
            if (size < 0) break;
            long pts = ex.getSampleTime();
            bi.offset = 0;
            bi.size = size;
            bi.presentationTimeUs = pts;
            // Only the sync flag is carried over, so keyframes stay marked in the output.
            bi.flags = (ex.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                    ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0;
            muxer.writeSampleData(track, buf, bi);
            if (totalUs > 0 && pts - lastProgress > 3_000_000) {
                lastProgress = pts;
                // Capping pts at the track's duration keeps a sample past the declared length from
                // pushing this track beyond its share of the total.
                emit(jobId, "merging", (double) (offsetUs + Math.min(pts, durUs)) / totalUs, 0, 0);
            }
            ex.advance();
        }
    }

    // ── downloader: multipart over HTTP Range, whole-file fallback ────────

    private interface OnBytes { void accept(long got, long expected); }

    // Aim for one chunk per connection, clamped to 1–4MB per request.
    private static final long MIN_CHUNK_BYTES = 1024L * 1024;
    private static final long MAX_CHUNK_BYTES = 4L * 1024 * 1024;
    /**
     * Rounds total/conns up, then clamps the result. For example, 10 MiB with 4 connections gives
     * 2.5 MiB chunks (4 chunks); 100 MiB with 6 is clamped to 4 MiB (25 chunks); 500 KB with 6
     * becomes one 1 MiB chunk.
     */
    private static long chunkSize(long total, int conns) {
        long ideal = (total + conns - 1) / conns;
        return Math.max(MIN_CHUNK_BYTES, Math.min(MAX_CHUNK_BYTES, ideal));
    }

    /**
     * Requests only the first byte. A 206 with "Content-Range: bytes 0-0/N" yields N. Any other
     * status, a missing header, a non-numeric total or a network error yields -1, which downloadTo
     * treats as no range support.
     */
    private long probeRangeSupport(String url) {
        try {
            Request r = new Request.Builder().url(url).header("User-Agent", UA).header("Range", "bytes=0-0").build();
            try (Response resp = http.newCall(r).execute()) {
                if (resp.code() != 206) return -1;
                String cr = resp.header("Content-Range"); // bytes 0-0/TOTAL
                if (cr == null) return -1;
                int slash = cr.lastIndexOf('/');
                if (slash < 0) return -1;
                return Long.parseLong(cr.substring(slash + 1).trim());
            }
        } catch (Exception e) {
            return -1;
        }
    }

    // Queue-based so every connection stays busy even if chunks finish at different rates;
    // a failed chunk fails the job.
    private void downloadTo(long jobId, String url, File dest, int conns, OnBytes onBytes) throws Exception {
        // A negative or zero probe result falls back to one plain GET that streams the whole body.
        long total = probeRangeSupport(url);
        if (total <= 0) { streamTo(jobId, url, dest, onBytes); return; }
        // preallocate so chunks write to their own offsets
        try (RandomAccessFile raf = new RandomAccessFile(dest, "rw")) { raf.setLength(total); }

        final long chunk = chunkSize(total, conns);
        // Rounded up so a partial last chunk is counted: 10.5 MiB in 4 MiB chunks gives 3.
        final long numChunks = (total + chunk - 1) / chunk;
        final AtomicLong next = new AtomicLong(0);
        final AtomicLong got = new AtomicLong(0);
        final AtomicLong lastReport = new AtomicLong(0);
        // No more threads than chunks, so a single-chunk file uses one thread.
        final int threads = (int) Math.min(conns, numChunks);
        final Exception[] errs = new Exception[threads];
        final Thread[] ts = new Thread[threads];

        long totalF = total;
        for (int i = 0; i < threads; i++) {
            final int idx = i;
            ts[i] = new Thread(() -> {
                try {
                    for (;;) {
                        // getAndIncrement gives each chunk index to exactly one worker. A worker
                        // that draws an index past the end exits, so faster workers take more
                        // chunks.
                        long c = next.getAndIncrement();
                        if (c >= numChunks) break;
                        if (isCancelled(jobId)) throw new Cancelled();
                        // e is the inclusive last byte: chunk 0 of 4 MiB covers 0-4194303, and the
                        // last chunk is cut off at total-1.
                        long s = c * chunk, e = Math.min(s + chunk, totalF) - 1;
                        fetchRange(jobId, url, dest, s, e, totalF, got, lastReport, onBytes);
                    }
                } catch (Exception ex) { errs[idx] = ex; }
            });
            ts[i].start();
        }
        for (Thread t : ts) t.join();
        // A worker that fails stops taking chunks while the others go on. After all joins, the
        // first stored error in worker order is thrown.
        for (Exception e : errs) if (e != null) throw e;
        // The throttled callbacks can stop short of the total, so one final call reports the whole
        // file as received.
        onBytes.accept(totalF, totalF);
    }

    /**
     * Fetches one inclusive byte range and writes it at its offset in the preallocated file. Each
     * call opens its own RandomAccessFile, so workers never share a file pointer. Any status other
     * than 206 fails the chunk.
     */
    private void fetchRange(long jobId, String url, File dest, long start, long end, long total,
                            AtomicLong got, AtomicLong lastReport, OnBytes onBytes) throws Exception {
        Request r = new Request.Builder().url(url).header("User-Agent", UA)
                .header("Range", "bytes=" + start + "-" + end).build();
        try (Response resp = http.newCall(r).execute()) {
            if (resp.code() != 206 || resp.body() == null) throw new Exception("HTTP " + resp.code());
            try (InputStream in = resp.body().byteStream();
                 RandomAccessFile raf = new RandomAccessFile(dest, "rw")) {
                // Seeking to start places this chunk's bytes in its own region; chunks finish in
                // any order.
                raf.seek(start);
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (isCancelled(jobId)) throw new Cancelled();
                    raf.write(buf, 0, n);
                    // got and lastReport are shared by all workers, so the reported count and the
                    // 256 KiB throttle apply to the whole file, not to each chunk.
                    long g = got.addAndGet(n);
                    long lr = lastReport.get();
                    if (g - lr >= REPORT_EVERY) {
                        lastReport.set(g);
                        onBytes.accept(g, total);
                    }
                }
            }
        }
    }

    /**
     * Plain GET fallback, used when range requests are unsupported or the size is unknown.
     */
    private void streamTo(long jobId, String url, File dest, OnBytes onBytes) throws Exception {
        Request r = new Request.Builder().url(url).header("User-Agent", UA).build();
        try (Response resp = http.newCall(r).execute()) {
            if (!resp.isSuccessful() || resp.body() == null) throw new Exception("HTTP " + resp.code());
            // contentLength is -1 when the server sends no length; callers then report progress 0
            // and the bar stays indeterminate.
            long expected = resp.body().contentLength();
            try (InputStream in = resp.body().byteStream(); FileOutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[64 * 1024];
                long got = 0, lastReport = 0; int n;
                while ((n = in.read(buf)) != -1) {
                    if (isCancelled(jobId)) throw new Cancelled();
                    out.write(buf, 0, n);
                    got += n;
                    if (got - lastReport >= REPORT_EVERY) { lastReport = got; onBytes.accept(got, expected); }
                }
                // The final callback reports the true byte count, with the throttled ones trailing
                // behind by up to 256 KiB.
                onBytes.accept(got, expected);
            }
        }
    }

    // ── strip branding: rename "MelmeDor - x.ext" → "x.ext" ───────────
    // Uses a MediaStore rename on API 29+; older versions fall back to File.renameTo.

    @PluginMethod
    public void stripBranding(PluginCall call) {
        // Counts renamed and failed files and resolves with both. On API 29+ the rename is a
        // DISPLAY_NAME update on the MediaStore row.
        int renamed = 0, failed = 0;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentResolver cr = getContext().getContentResolver();
                String[] proj = {MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME};
                // The selection has no path condition, so it matches prefixed names anywhere in
                // the Downloads collection this app can query.
                String sel = MediaStore.Downloads.DISPLAY_NAME + " LIKE ?";
                String[] args = {PREFIX + "%"};
                try (Cursor c = cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, proj, sel, args, null)) {
                    if (c != null) {
                        int idCol = c.getColumnIndexOrThrow(MediaStore.Downloads._ID);
                        int nameCol = c.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME);
                        while (c.moveToNext()) {
                            String name = c.getString(nameCol);
                            // LIKE in SQLite is case-insensitive for ASCII letters and treats "_"
                            // as a wildcard, so the exact startsWith check filters out loose
                            // matches.
                            if (name == null || !name.startsWith(PREFIX)) continue;
                            String stripped = name.substring(PREFIX.length());
                            // Only the MelmeDor folder is checked for clashes, so a rename
                            // never takes a name already used there.
                            stripped = uniqueName(cr, stripped);
                            // Example: a row named PREFIX + "Song.mp3" becomes "Song.mp3", or
                            // "Song (2).mp3" if that name is taken in the folder.
                            Uri u = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(idCol));
                            ContentValues cv = new ContentValues();
                            cv.put(MediaStore.Downloads.DISPLAY_NAME, stripped);
                            try {
                                // An update that changes no rows counts as a failure. Per-file
                                // exceptions are counted too, so one bad file does not stop the
                                // others.
                                if (cr.update(u, cv, null, null) > 0) renamed++; else failed++;
                            } catch (Throwable t) { failed++; }
                        }
                    }
                }
            } else {
                // Before API 29 files are renamed on disk in the folder. An existing target counts
                // as a failure, with no numbered alternative.
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FOLDER);
                File[] files = dir.listFiles();
                if (files != null) for (File f : files) {
                    if (!f.getName().startsWith(PREFIX)) continue;
                    File dst = new File(dir, f.getName().substring(PREFIX.length()));
                    if (dst.exists() || !f.renameTo(dst)) failed++; else renamed++;
                }
            }
        } catch (Throwable t) {
            // Only a failure outside the per-file handling lands here, and it rejects without
            // reporting the partial counts.
            call.reject("Could not rename files: " + t.getMessage());
            return;
        }
        JSObject out = new JSObject();
        out.put("renamed", renamed);
        out.put("failed", failed);
        call.resolve(out);
    }

    // ── artwork (optional, best-effort: a failed fetch just means no cover) ──────────

    private static final int MAX_ART_BYTES = 4 * 1024 * 1024;

    /**
     * Returns null for a null or empty URL, a non-2xx response, an empty body, or a body of 4 MiB
     * or more. The whole body is read into memory before the size check.
     */
    private byte[] fetchBytes(String url) {
        if (url == null || url.isEmpty()) return null;
        try {
            Request r = new Request.Builder().url(url).build();
            try (Response resp = http.newCall(r).execute()) {
                if (!resp.isSuccessful() || resp.body() == null) return null;
                byte[] bytes = resp.body().bytes();
                // Example: a 300 KB image is returned; a 5 MiB one yields null and the MP3 is
                // tagged without artwork.
                return (bytes.length > 0 && bytes.length < MAX_ART_BYTES) ? bytes : null;
            }
        } catch (Throwable t) { return null; }
    }

    // ── save to Downloads/MelmeDor ────────────────────────────────────

    private String saveToDownloads(File src, String filename, String mime) throws Exception {
        // On API 29+ a pending MediaStore row is inserted in Downloads/FOLDER under a free name,
        // the data is copied into it and synced, and then the pending flag is cleared.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver cr = getContext().getContentResolver();
            String displayName = uniqueName(cr, filename);
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, displayName);
            cv.put(MediaStore.Downloads.MIME_TYPE, mime);
            cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER);
            // While IS_PENDING is 1 the item is hidden from other apps, so nobody sees a
            // half-copied file.
            cv.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) throw new Exception("could not create output file");
            try (OutputStream os = cr.openOutputStream(uri)) {
                if (os == null) throw new Exception("could not open output file");
                copy(src, os);
                // The sync only happens when the provider hands back a FileOutputStream; for other
                // stream types the data is flushed only on close.
                if (os instanceof FileOutputStream) ((FileOutputStream) os).getFD().sync(); // before clearing PENDING
            } catch (Exception e) {
                cr.delete(uri, null, null); // don't leave a pending row behind on failure
                throw e;
            }
            cv.clear();
            cv.put(MediaStore.Downloads.IS_PENDING, 0);
            // Clearing the pending flag publishes the file; the number of rows updated is not
            // checked.
            cr.update(uri, cv, null, null);
            return uri.toString();
        } else {
            // Before API 29 the file is written directly into the public folder and exposed
            // through FileProvider.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FOLDER);
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // No uniqueName here, so a file with the same name is overwritten.
            File outFile = new File(dir, filename);
            // The trailing separator matters. Without it, a folder ".../Downloads/X" would also
            // accept ".../Downloads/Xother/a.mp4" from the name "../Xother/a.mp4".
            String dirPath = dir.getCanonicalPath() + File.separator;
            // Filenames whose canonical path leaves Downloads/MelmeDor, such as "../x.mp4",
            // are refused.
            if (!outFile.getCanonicalPath().startsWith(dirPath)) throw new Exception("invalid filename");
            try (FileOutputStream os = new FileOutputStream(outFile)) {
                copy(src, os);
                os.getFD().sync();
            }
            // getUriForFile throws unless a FileProvider with this authority covers the path; the
            // exception rejects the job.
            Uri u = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", outFile);
            return u.toString();
        }
    }

    /**
     * Example: for "clip.mp4" it checks "clip.mp4", then "clip (2).mp4" up to "clip (49).mp4" and
     * returns the first free one. "clip (50).mp4" is built but never checked, so after 49 taken
     * names it falls back to base, a space and the current millis. A name whose only dot is at
     * index 0 gets no extension split.
     */
    private String uniqueName(ContentResolver cr, String name) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int i = 2; i <= 50; i++) {
            if (!nameExists(cr, candidate)) return candidate;
            candidate = base + " (" + i + ")" + ext;
        }
        return base + " " + System.currentTimeMillis() + ext;
    }

    /**
     * MediaStore stores RELATIVE_PATH with a trailing slash, so the argument includes one. A
     * failed query counts as "not taken".
     */
    private boolean nameExists(ContentResolver cr, String name) {
        try {
            String[] proj = {MediaStore.Downloads._ID};
            String sel = MediaStore.Downloads.DISPLAY_NAME + "=? AND " + MediaStore.Downloads.RELATIVE_PATH + "=?";
            String[] args = {name, Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER + "/"};
            try (Cursor c = cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, proj, sel, args, null)) {
                return c != null && c.getCount() > 0;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * NEW_TASK is needed because the activity is started from the plugin's context;
     * READ_URI_PERMISSION lets the viewer read a content URI. When no app handles the type,
     * startActivity throws and the call is rejected.
     */
    @PluginMethod
    public void openFile(PluginCall call) {
        String uri = call.getString("uri");
        String mime = call.getString("mime", "video/mp4");
        if (uri == null) { call.reject("missing uri"); return; }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(uri), mime);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("No app can open this file");
        }
    }

    /**
     * Opens the system picker for creating a document. The source URI stays in the saved call so
     * saveAsResult can read it after the picker returns.
     */
    @PluginMethod
    public void saveAs(PluginCall call) {
        String uri = call.getString("uri");
        String filename = call.getString("filename", "video.mp4");
        String mime = call.getString("mime", "video/mp4");
        if (uri == null) { call.reject("missing uri"); return; }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_TITLE, filename);
        startActivityForResult(call, intent, "saveAsResult");
    }

    /**
     * Capacitor routes the picker result here by method name, as given in startActivityForResult.
     */
    @ActivityCallback
    private void saveAsResult(PluginCall call, ActivityResult result) {
        // The saved call can be null, and then there is nothing to resolve.
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("cancelled");
            return;
        }
        Uri dest = result.getData().getData();
        // saveAs already rejected a missing uri, so the saved call carries one.
        Uri src = Uri.parse(call.getString("uri"));
        // The copy runs off the main thread. Both streams close in try-with-resources before
        // resolve, so the destination is complete when the caller hears back.
        new Thread(() -> {
            try {
                ContentResolver cr = getContext().getContentResolver();
                try (InputStream in = cr.openInputStream(src);
                     OutputStream out = cr.openOutputStream(dest)) {
                    if (in == null || out == null) throw new Exception("could not open file");
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                }
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "save failed");
            }
        }).start();
    }

    /**
     * Copies the whole file in 64 KiB blocks. It closes only its input; the caller owns the output
     * stream and its flush, sync and close.
     */
    private void copy(File src, OutputStream os) throws Exception {
        try (FileInputStream in = new FileInputStream(src)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) os.write(buf, 0, n);
        }
    }
}
