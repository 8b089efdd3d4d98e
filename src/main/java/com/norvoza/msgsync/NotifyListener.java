package com.norvoza.msgsync;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Captures other apps' notifications while signed in and while the notification option is on.
 * The app's own notifications and ongoing ones (music, downloads, services) are left out.
 */
public class NotifyListener extends NotificationListenerService {
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (getPackageName().equals(sbn.getPackageName()) || sbn.isOngoing()) return;
        if (!Prefs.loggedIn(this) || !Prefs.syncNotif(this)) return;
        Bundle x = sbn.getNotification().extras;
        String title = text(x, Notification.EXTRA_TITLE);
        String body = text(x, Notification.EXTRA_TEXT);
        String joined = title.isEmpty() ? body : body.isEmpty() ? title : title + "：" + body;
        SyncService.capture(this, "notification", sbn.getPackageName(), joined, sbn.getPostTime());
    }

    private static String text(Bundle x, String key) {
        CharSequence s = x == null ? null : x.getCharSequence(key);
        return s == null ? "" : s.toString();
    }
}
