package com.norvoza.msgsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.LinkedHashMap;
import java.util.Map;

/** Captures incoming SMS while signed in and while the SMS option is on. */
public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        if (!Prefs.loggedIn(c) || !Prefs.syncSms(c)) return;
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (parts == null) return;
        // A long SMS arrives in parts: those from one sender are joined into one message.
        Map<String, StringBuilder> bodies = new LinkedHashMap<>();
        Map<String, Long> times = new LinkedHashMap<>();
        for (SmsMessage p : parts) {
            if (p == null) continue;
            String from = p.getDisplayOriginatingAddress();
            bodies.computeIfAbsent(from, k -> new StringBuilder()).append(p.getDisplayMessageBody());
            times.putIfAbsent(from, p.getTimestampMillis());
        }
        for (Map.Entry<String, StringBuilder> e : bodies.entrySet()) {
            SyncService.capture(c, "sms", e.getKey(), e.getValue().toString(), times.get(e.getKey()));
        }
    }
}
