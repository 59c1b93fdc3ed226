/*
 * Plays a list of track objects in a foreground service: setQueue copies the tracks, buildOrder
 * derives the play order, and playCurrent releases the old MediaPlayer, prepares the track at
 * order[pos] and starts it once audio focus is granted. The controls are all synchronized on the
 * service and mostly move pos or act on the current player, and most of them end in emit, which
 * sends state() to the static listener and refreshes the notification while the service is in the
 * foreground. A finished track comes back through onCompletion as next(true), and any loss of
 * audio focus pauses. The static pendingQueue and pendingStart are read when an ACTION_SET_QUEUE
 * start command arrives, and INSTANCE points at the live service between onCreate and onDestroy.
 */
package com.melmedor.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Foreground service that plays the queue MusicPlugin hands over in pendingQueue, with a player
 * notification and audio focus. Every change of state goes to the listener.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Action of the start intent that makes onStartCommand load pendingQueue from pendingStart;
     * any other action leaves the queue as it is.
     */
    static final String ACTION_SET_QUEUE = "com.melmedor.app.SET_QUEUE";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIF_ID = 4712;

    interface Listener { void onState(JSONObject state); }

    /**
     * Set in onCreate and cleared in onDestroy, so it is null while no service instance is alive;
     * volatile makes the change visible across threads.
     */
    static volatile MusicService INSTANCE;
    /**
     * emit reads this once into a local, so the null check and the call see the same listener even
     * if another thread replaces it in between.
     */
    static volatile Listener listener;
    /**
     * Read by onStartCommand but not cleared there, so a later ACTION_SET_QUEUE without new values
     * loads the same queue again.
     */
    static volatile JSArray pendingQueue;
    static volatile int pendingStart;

    /**
     * playCurrent reads each track's uri, and the notification reads its title, artist, albumId
     * and path.
     */
    private final List<JSONObject> queue = new ArrayList<>();
    private final Random random = new Random();
    /** Play order as queue indexes; pos is the current place in it. */
    private int[] order = new int[0];
    /**
     * order[pos] is the queue index of the current track, and state reports that value as index.
     */
    private int pos;
    private MediaPlayer player;
    private boolean shuffle;
    /**
     * Compared only with "one" and "all" in next, so any other string behaves like "off".
     */
    private String repeat = "off";
    /**
     * Kept so that each new MediaPlayer from playCurrent gets the same volume after prepare.
     */
    private float volume = 1.0f;
    private AudioManager audio;
    private AudioFocusRequest focusRequest;
    /**
     * True from goForeground until stopPlayback; emit only reposts the notification while it is
     * set, so the notification removed on stop does not come back.
     */
    private boolean foreground;
    /**
     * Queue index whose artwork is held in art; -1 forces a reload, which setQueue needs because a
     * new queue can put a different track at the same index.
     */
    private int artIndex = -1;
    private Bitmap art;

    @Override public void onCreate() {
        super.onCreate();
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        INSTANCE = this;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action leaves the current queue untouched.
        if (intent != null && ACTION_SET_QUEUE.equals(intent.getAction())) setQueue(pendingQueue, pendingStart);
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service by
        // itself.
        return START_NOT_STICKY;
    }

    /**
     * Not a bound service, so binding returns no interface.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        release();
        abandonFocus();
        INSTANCE = null;
        super.onDestroy();
    }

    synchronized void setQueue(JSArray tracks, int start) {
        queue.clear();
        // Entries that are not JSON objects are skipped, so start then counts positions in the
        // filtered list; a null tracks gives an empty queue.
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject t = tracks.optJSONObject(i);
            if (t != null) queue.add(t);
        }
        // An empty queue stops playback and the service instead of keeping an order that points at
        // no track.
        if (queue.isEmpty()) { stopPlayback(); return; }
        artIndex = -1;
        // The start index is clamped into the queue: with 3 tracks, start 7 becomes 2 and start -1
        // becomes 0.
        buildOrder(Math.max(0, Math.min(start, queue.size() - 1)));
        playCurrent();
    }

    /** Shuffled, the current track goes first and the rest follow in random order. */
    private void buildOrder(int current) {
        // Identity order 0..n-1; without shuffle, pos simply becomes the current queue index.
        order = new int[queue.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        if (!shuffle) { pos = current; return; }
        // Fisher–Yates shuffle from the end, where each slot swaps with a random slot at or before
        // it.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i]; order[i] = order[j]; order[j] = t;
        }
        // The current track is swapped to the front: with current 1, a shuffle giving [2,0,1]
        // becomes [1,0,2] and pos becomes 0, so next walks the rest in random order.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == current) { order[i] = order[0]; order[0] = current; break; }
        }
        pos = 0;
    }

    private void playCurrent() {
        // Only one MediaPlayer exists at a time; the old one is released before the next is built.
        release();
        JSONObject track = queue.get(order[pos]);
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(attributes());
            player.setDataSource(this, Uri.parse(track.optString("uri")));
            player.setOnCompletionListener(this);
            // The prepare is synchronous, so duration and position are valid as soon as it
            // returns; it blocks the calling thread while the source opens.
            player.prepare();
            player.setVolume(volume, volume);
            // Without focus the player stays prepared but not started, and state reports playing
            // false.
            if (requestFocus()) player.start();
        } catch (Exception e) {
            android.util.Log.w("MusicService", "cannot play " + track.optString("uri"), e);
            // After a failure player is null, so a later play rebuilds it through playCurrent and
            // state reports zero position and duration.
            release();
        }
        // Runs even after a failure, so the notification and the listener still show the chosen
        // track.
        goForeground();
        emit();
    }

    private void release() {
        if (player == null) return;
        // Errors from release are ignored, and player is set to null either way so that later
        // calls treat it as gone.
        try { player.release(); } catch (Throwable ignored) {}
        player = null;
    }

    private boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    synchronized void play() {
        if (queue.isEmpty()) return;
        // There is no player after a failed load or a release, so it is rebuilt for the current
        // track.
        if (player == null) { playCurrent(); return; }
        // A paused or finished player resumes only when focus is granted, and the state is emitted
        // either way.
        if (!player.isPlaying() && requestFocus()) player.start();
        emit();
    }

    synchronized void pause() {
        if (isPlaying()) player.pause();
        // Focus is given up even when nothing was playing.
        abandonFocus();
        emit();
    }

    synchronized void toggle() {
        if (isPlaying()) pause(); else play();
    }

    /**
     * auto is true for a track that ended by itself: repeat "one" plays it again. At the end of
     * the queue playback stops unless repeat is "all".
     */
    synchronized void next(boolean auto) {
        if (queue.isEmpty()) return;
        // Repeat "one" applies only to a track that finished by itself, so a user's next still
        // advances.
        if (auto && "one".equals(repeat)) { playCurrent(); return; }
        // With 3 entries and pos 2, repeat "all" wraps to pos 0; otherwise the player is paused
        // and pos stays 2.
        if (pos + 1 < order.length) pos++;
        else if ("all".equals(repeat)) pos = 0;
        else { pause(); return; }
        playCurrent();
    }

    synchronized void prev() {
        if (queue.isEmpty()) return;
        // At the first entry pos stays 0 and the track restarts from the beginning, because
        // playCurrent always builds a new player.
        pos = Math.max(0, pos - 1);
        playCurrent();
    }

    synchronized void seekTo(int ms) {
        // Without a player the seek is dropped, but the state is still emitted.
        if (player != null) player.seekTo(ms);
        emit();
    }

    synchronized void setShuffle(boolean on) {
        shuffle = on;
        // The order is rebuilt around the current queue index, so the same track keeps playing
        // without a restart: turning shuffle on moves it to order[0], and turning it off sets pos
        // to its queue index.
        if (!queue.isEmpty()) buildOrder(order[pos]);
        emit();
    }

    synchronized void setRepeat(String mode) {
        repeat = mode;
        emit();
    }

    synchronized void setVolume(float v) {
        volume = v;
        // Applied now to the current player and kept for any later ones.
        if (player != null) player.setVolume(v, v);
        emit();
    }

    synchronized void stopPlayback() {
        release();
        abandonFocus();
        // Removes the notification as the service leaves the foreground; true does the same in the
        // older overload.
        if (Build.VERSION.SDK_INT >= 24) NewerApis.stopForeground(this, STOP_FOREGROUND_REMOVE);
        else stopForeground(true);
        // Cleared before emit so that the final emit does not post the notification again.
        foreground = false;
        emit();
        // The service stops itself last, after the listener has seen the stopped state.
        stopSelf();
    }

    synchronized JSObject state() {
        JSObject s = new JSObject();
        s.put("playing", isPlaying());
        s.put("position", player == null ? 0 : player.getCurrentPosition());
        s.put("duration", player == null ? 0 : player.getDuration());
        // Reports the queue index, not the place in the shuffled order, and -1 for an empty queue.
        s.put("index", queue.isEmpty() ? -1 : order[pos]);
        s.put("shuffle", shuffle);
        s.put("repeat", repeat);
        return s;
    }

    private void emit() {
        Listener l = listener;
        // Every caller of emit already holds the service lock, so state() re-enters it here.
        if (l != null) l.onState(state());
        if (foreground) {
            // Notification failures are swallowed so that a state change never fails because of
            // the notification.
            try { nm().notify(NOTIF_ID, buildNotification()); } catch (Exception ignored) {}
        }
    }

    /**
     * Goes through next(true), so repeat "one" and the end-of-queue rules apply to tracks that
     * finish on their own.
     */
    @Override public void onCompletion(MediaPlayer mp) { next(true); }

    @Override public void onAudioFocusChange(int change) {
        // Every kind of focus loss pauses, including a transient one that allows ducking;
        // regaining focus does not resume playback.
        if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) pause();
    }

    // ── audio focus ─────────────────────────────────────────────────────

    private static AudioAttributes attributes() {
        // Media usage with music content, shared by the player and the focus request so both
        // describe the same stream.
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    private boolean requestFocus() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Built once and reused, because abandonAudioFocusRequest must be given the same
            // request object.
            if (focusRequest == null) {
                focusRequest = NewerApis.audioFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(attributes())
                        .setOnAudioFocusChangeListener(this)
                        .build();
            }
            return audio.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        // Before API 26, the listener-based request on STREAM_MUSIC is used.
        return audio.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonFocus() {
        // On API 26 and up there is nothing to abandon until a request has been built.
        if (Build.VERSION.SDK_INT >= 26) { if (focusRequest != null) audio.abandonAudioFocusRequest(focusRequest); }
        else audio.abandonAudioFocus(this);
    }

    // ── player notification ─────────────────────────────────────────────

    private NotificationManager nm() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void goForeground() {
        if (Build.VERSION.SDK_INT >= 26) {
            // A channel must exist before posting on API 26 and up; low importance makes the
            // notification post without sound.
            nm().createNotificationChannel(NewerApis.notificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW));
        }
        Notification n = buildNotification();
        if (Build.VERSION.SDK_INT >= 29) {
            // From API 29, the media-playback service type is passed with the foreground start.
            NewerApis.startForeground(this, NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ID, n);
        }
        foreground = true;
    }

    private Notification buildNotification() {
        int index = order[pos];
        JSONObject track = queue.get(index);
        // The artwork is loaded once per queue index and reused on every refresh of the same
        // track.
        if (index != artIndex) {
            artIndex = index;
            // albumId falls back to 0 and path to null when the track lacks them.
            art = Artwork.load(this, track.optLong("albumId"), track.optString("path", null));
        }
        // SINGLE_TOP reuses the activity when it is already on top instead of stacking another
        // copy.
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required from API 31; UPDATE_CURRENT keeps a single pending intent for
        // request code 0.
        PendingIntent tap = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? NewerApis.notificationBuilder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        // The notification is ongoing only while playing, so a paused one can be swiped away; its
        // title and text come from the track's title and artist.
        b.setSmallIcon(isPlaying() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(track.optString("title"))
                .setContentText(track.optString("artist"))
                .setContentIntent(tap)
                .setOngoing(isPlaying());
        if (art != null) b.setLargeIcon(art);
        return b.build();
    }
}
