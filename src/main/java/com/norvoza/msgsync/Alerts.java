package com.norvoza.msgsync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;

import java.util.List;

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

    /**
     * Created once; later the user's own settings for it stand. It has no sound or vibration of
     * its own: notify plays them as the alert options say.
     */
    private static NotificationChannel channel(Context c) {
        NotificationManager m = nm(c);
        NotificationChannel ch = m.getNotificationChannel(CHANNEL);
        if (ch == null) {
            ch = new NotificationChannel(CHANNEL, "消息提醒", NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(null, null);
            ch.enableVibration(false);
            m.createNotificationChannel(ch);
        }
        return ch;
    }

    /** A banner for each message newly received from the other device, then sound and vibration. */
    public static void notify(Context c, List<Msg> added) {
        if (Build.VERSION.SDK_INT >= 26) channel(c);
        PendingIntent open = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        for (Msg m : added) {
            // A builder each, since build() hands back the builder's own Notification.
            Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, CHANNEL)
                    : new Notification.Builder(c).setPriority(Notification.PRIORITY_HIGH);
            String title = "notification".equals(m.type) ? Labels.appName(c, m.source) : m.source;
            b.setSmallIcon(R.drawable.ic_bell_line).setContentTitle(title).setContentText(m.body)
                    .setWhen(m.ts).setShowWhen(true).setAutoCancel(true).setContentIntent(open);
            nm(c).notify(m.id.hashCode(), b.build());
        }
        if (Prefs.alertSound(c)) {
            Ringtone r = RingtoneManager.getRingtone(c, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (r != null) r.play();
        }
        if (Prefs.alertVibrate(c)) Haptics.pattern(c);
    }
}
