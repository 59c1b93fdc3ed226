package com.melmedor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.media.AudioFocusRequest;

public final class Artwork$$ExternalSyntheticApiModelOutline0 {
    public static Notification.Builder m(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static AudioFocusRequest.Builder m(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    public static void m(MusicService musicService, int i) {
        musicService.stopForeground(i);
    }

    public static void m(MusicService musicService, int i, Notification notification, int i2) {
        musicService.startForeground(i, notification, i2);
    }
}
