/*
 * Bridges JavaScript to the device's music library and to a background player, registered with
 * Capacitor as the "Music" plugin. Listing tracks first makes sure read permission is granted,
 * asks for notification permission on the side, then queries MediaStore and resolves an array of
 * track objects. Artwork lookups are passed to Artwork.path. Playback starts with setQueue, which
 * hands the queue to MusicService through static fields and starts that service. The other
 * controls act on MusicService.INSTANCE and do nothing while it is null, and playback state comes
 * back to JS as "playbackState" events.
 */
package com.melmedor.app;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
        name = "Music",
        permissions = {
                // Reading the on-device library.
                @Permission(alias = MusicPlugin.AUDIO, strings = { Manifest.permission.READ_MEDIA_AUDIO }),
                @Permission(alias = MusicPlugin.STORAGE, strings = { Manifest.permission.READ_EXTERNAL_STORAGE }),
                // The player notification (Android 13+).
                @Permission(alias = MusicPlugin.NOTIFY, strings = { Manifest.permission.POST_NOTIFICATIONS })
        }
)
public class MusicPlugin extends Plugin {

    // Compared with the DURATION column in milliseconds using a strict less-than, so a 19,999 ms
    // clip is dropped and one of exactly 20,000 ms is kept.
    private static final long MIN_DURATION_MS = 20_000L; // shorter audio files are skipped

    // These aliases must match the alias values in the @Permission annotations above, because
    // getPermissionState and requestPermissionForAlias look permissions up by alias.
    static final String AUDIO = "audio";
    static final String STORAGE = "storage";
    static final String NOTIFY = "notify";

    private String alias() {
        // READ_MEDIA_AUDIO applies from API 33, so API 32 and lower fall back to the broader
        // storage permission.
        return Build.VERSION.SDK_INT >= 33 ? AUDIO : STORAGE;
    }

    @PluginMethod
    public void hasPermission(PluginCall call) {
        JSObject r = new JSObject();
        // Reports only the library-read permission and says nothing about notifications.
        r.put("granted", getPermissionState(alias()) == PermissionState.GRANTED);
        call.resolve(r);
    }

    @PluginMethod
    public void listTracks(PluginCall call) {
        if (getPermissionState(alias()) != PermissionState.GRANTED) {
            // Capacitor keeps the call and resumes it in permissionCallback by method name, so
            // this path must return without resolving.
            requestPermissionForAlias(alias(), call, "permissionCallback");
            return;
        }
        askNotify();
        doList(call);
    }

    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        // A denial resolves rather than rejects, so JS can tell "not granted" apart from the
        // rejection that doList gives on a read failure.
        if (getPermissionState(alias()) != PermissionState.GRANTED) {
            JSObject r = new JSObject();
            r.put("granted", false);
            r.put("tracks", new JSArray());
            call.resolve(r);
            return;
        }
        askNotify();
        doList(call);
    }

    /** Fire-and-forget request for the notification permission. */
    private void askNotify() {
        if (Build.VERSION.SDK_INT < 33) return;
        if (getPermissionState(NOTIFY) == PermissionState.GRANTED) return;
        // The request carries no call, which is why notifyCallback checks for null; listing
        // continues at once and does not wait for the user's answer.
        try { requestPermissionForAlias(NOTIFY, null, "notifyCallback"); } catch (Throwable ignored) {}
    }

    @PermissionCallback
    private void notifyCallback(PluginCall call) {
        if (call != null) call.resolve();
    }

    private void doList(PluginCall call) {
        JSArray tracks = new JSArray();
        Context ctx = getContext();
        String[] cols = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.ALBUM_ID
        };
        // Keeps only rows flagged as music, and the sort order below puts the newest additions
        // first.
        String sel = MediaStore.Audio.Media.IS_MUSIC + " != 0";

        try (Cursor c = ctx.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, sel, null,
                MediaStore.Audio.Media.DATE_ADDED + " DESC")) {
            // A null cursor still resolves with granted true and an empty track list.
            if (c != null) {
                // getColumnIndexOrThrow throws if a column is absent, and that lands in the catch
                // below as a rejection.
                int iId = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                int iTitle = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                int iArtist = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
                int iAlbum = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
                int iDur = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                int iData = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                int iSize = c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
                int iAlbumId = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);

                while (c.moveToNext()) {
                    long duration = c.getLong(iDur);
                    if (duration < MIN_DURATION_MS) continue;
                    String path = c.getString(iData);
                    long id = c.getLong(iId);

                    JSObject t = new JSObject();
                    // The same numeric id builds the content uri, so id 42 becomes
                    // EXTERNAL_CONTENT_URI with "/42" appended.
                    t.put("id", String.valueOf(id));
                    t.put("title", orUnknown(c.getString(iTitle), "Unknown title"));
                    t.put("artist", orUnknown(c.getString(iArtist), "Unknown artist"));
                    // A blank album becomes an empty string, not a placeholder label.
                    t.put("album", orUnknown(c.getString(iAlbum), ""));
                    t.put("duration", duration);
                    t.put("size", c.getLong(iSize));
                    t.put("path", path);
                    t.put("albumId", c.getLong(iAlbumId));
                    t.put("uri", ContentUris.withAppendedId(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString());
                    tracks.put(t);
                }
            }
        } catch (Throwable e) {
            // Any failure throws away the tracks gathered so far, so JS gets a rejection and never
            // a partial list.
            call.reject("Could not read the music library: " + e.getMessage());
            return;
        }

        JSObject r = new JSObject();
        r.put("granted", true);
        r.put("tracks", tracks);
        call.resolve(r);
    }

    private static String orUnknown(String s, String fallback) {
        // Blank, null or the literal "<unknown>" all take the fallback, so "  " or "<unknown>" as
        // an artist becomes "Unknown artist".
        return (s == null || s.trim().isEmpty() || "<unknown>".equals(s)) ? fallback : s;
    }

    // ---------------------------------------------------------------
    // Artwork
    // ---------------------------------------------------------------

    @PluginMethod
    public void artwork(PluginCall call) {
        // The album id is read as a long, as listTracks gives it, and 0 is used when it is absent.
        long albumId = call.getLong("albumId", 0L);
        String path = call.getString("path");
        // getBoolean returns a boxed Boolean, and Boolean.TRUE.equals treats null as false.
        boolean thumb = Boolean.TRUE.equals(call.getBoolean("thumb", false));
        JSObject r = new JSObject();
        r.put("path", Artwork.path(getContext(), albumId, path, thumb));
        call.resolve(r);
    }

    // ---------------------------------------------------------------
    // Playback (MusicService foreground service)
    // ---------------------------------------------------------------

    /** Route service state events to JS listeners as `playbackState`. */
    private void listen() {
        // There is one static slot, so each call overwrites the previous listener; failures are
        // swallowed so that a bad state object cannot throw back into the service.
        MusicService.listener = state -> {
            try { notifyListeners("playbackState", JSObject.fromJSONObject(state)); }
            catch (Throwable ignored) {}
        };
    }

    private void startService(Intent intent) {
        // From API 26 a service started this way has to be launched as a foreground service, and
        // startService is used on older releases.
        if (Build.VERSION.SDK_INT >= 26) getContext().startForegroundService(intent);
        else getContext().startService(intent);
    }

    private MusicService svc() {
        // Re-attaches the listener before every control call, so events keep flowing to this
        // plugin instance.
        listen();
        return MusicService.INSTANCE;
    }

    @PluginMethod
    public void setQueue(PluginCall call) {
        JSArray tracks = call.getArray("tracks");
        // The queue starts at index 0 when no start index is given.
        int start = call.getInt("start", 0);
        listen();
        try {
            // The handoff fields are set before the intent is sent, so they are already in place
            // when the service handles SET_QUEUE.
            MusicService.pendingQueue = tracks;
            MusicService.pendingStart = start;
            startService(new Intent(getContext(), MusicService.class).setAction("com.melmedor.app.SET_QUEUE"));
        } catch (Throwable e) {
            call.reject("Could not start playback: " + e.getMessage());
            return;
        }
        call.resolve();
    }

    // When the service is not running, each of these controls resolves with no effect and no
    // error.
    @PluginMethod public void play(PluginCall call)  { MusicService s = svc(); if (s != null) s.play();  call.resolve(); }
    @PluginMethod public void pause(PluginCall call) { MusicService s = svc(); if (s != null) s.pause(); call.resolve(); }
    @PluginMethod public void toggle(PluginCall call){ MusicService s = svc(); if (s != null) s.toggle(); call.resolve(); }
    @PluginMethod public void next(PluginCall call)  { MusicService s = svc(); if (s != null) s.next(false); call.resolve(); }
    @PluginMethod public void previous(PluginCall call) { MusicService s = svc(); if (s != null) s.prev(); call.resolve(); }

    @PluginMethod
    public void seek(PluginCall call) {
        MusicService s = svc();
        // The position falls back to 0 when it is missing.
        if (s != null) s.seekTo(call.getInt("position", 0));
        call.resolve();
    }

    @PluginMethod
    public void setShuffle(PluginCall call) {
        MusicService s = svc();
        if (s != null) s.setShuffle(Boolean.TRUE.equals(call.getBoolean("shuffle", false)));
        call.resolve();
    }

    @PluginMethod
    public void setRepeat(PluginCall call) {
        MusicService s = svc();
        // The repeat mode falls back to "off" when it is missing.
        if (s != null) s.setRepeat(call.getString("repeat", "off"));
        call.resolve();
    }

    @PluginMethod
    public void setVolume(PluginCall call) {
        MusicService s = svc();
        // The volume falls back to 1.0 when it is missing.
        if (s != null) s.setVolume(call.getFloat("volume", 1.0f));
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Unlike the other controls, stop does not re-attach the listener.
        if (MusicService.INSTANCE != null) MusicService.INSTANCE.stopPlayback();
        call.resolve();
    }

    @PluginMethod
    public void getState(PluginCall call) {
        MusicService s = MusicService.INSTANCE;
        if (s == null) {
            // With no service instance, a minimal idle state is resolved instead.
            JSObject r = new JSObject(); r.put("playing", false); r.put("position", 0);
            call.resolve(r); return;
        }
        // If the state cannot be converted, an empty object is resolved rather than a rejection.
        try { call.resolve(JSObject.fromJSONObject(s.state())); }
        catch (Throwable e) { call.resolve(new JSObject()); }
    }
}
