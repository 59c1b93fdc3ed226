/*
 * Thin static wrappers around platform constructors and Service methods from newer API levels.
 * MusicService reaches them only behind Build.VERSION checks (24, 26 and 29), so those newer
 * references are kept out of its own method bodies.
 */
package com.melmedor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.media.AudioFocusRequest;

public final class NewerApis {
    public static Notification.Builder notificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel notificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static AudioFocusRequest.Builder audioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    /**
     * Takes flags, which exist only from API 24.
     */
    public static void stopForeground(MusicService musicService, int flags) {
        musicService.stopForeground(flags);
    }

    /**
     * The three-argument startForeground with a service type exists only from API 29.
     */
    public static void startForeground(MusicService musicService, int id, Notification notification, int foregroundServiceType) {
        musicService.startForeground(id, notification, foregroundServiceType);
    }
}
