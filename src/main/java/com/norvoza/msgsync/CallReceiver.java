package com.norvoza.msgsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/** Captures incoming calls as they ring, while signed in and while the call option is on. */
public class CallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        if (!TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) return;
        // From Android 9 the ringing state comes twice, and only the copy for READ_CALL_LOG holders
        // carries the number: that one is kept.
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        if (number == null || !Prefs.loggedIn(c) || !Prefs.syncCall(c)) return;
        SyncService.capture(c, "call", number, "来电", 0);
    }
}
