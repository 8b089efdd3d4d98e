package com.norvoza.msgsync;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** Banners for the messages that arrive from the other device. */
public final class Alerts {
    private Alerts() {}

    static final String CHANNEL = "messages";

    private static NotificationManager nm(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The app may post notifications at all. */
    public static boolean enabled(Context c) { return nm(c).areNotificationsEnabled(); }

    /** Enabled, and the message channel still shows banners (the user may lower it). */
    public static boolean ready(Context c) {
        if (!enabled(c)) return false;
        if (Build.VERSION.SDK_INT < 26) return true;
        return channel(c).getImportance() >= NotificationManager.IMPORTANCE_HIGH;
    }

    /** Created once; later the user's own settings for it stand. */
    private static NotificationChannel channel(Context c) {
        NotificationManager m = nm(c);
        NotificationChannel ch = m.getNotificationChannel(CHANNEL);
        if (ch == null) {
            ch = new NotificationChannel(CHANNEL, "消息提醒", NotificationManager.IMPORTANCE_HIGH);
            m.createNotificationChannel(ch);
        }
        return ch;
    }
}
