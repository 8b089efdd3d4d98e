package com.norvoza.msgsync;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;
import android.view.View;

/** Small tactile feedback vocabulary. */
public final class Haptics {
    private Haptics() {}

    /** Gentle tick; falls back to a short vibration if the view can't give feedback. */
    public static void tick(View v) {
        if (v == null) return;
        boolean performed = false;
        // FLAG_IGNORE_GLOBAL_SETTING requests feedback even when system touch feedback is off. A
        // throw counts as not performed.
        try { performed = v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING); } catch (Throwable ignored) {}
        // Fallback: 12 ms at amplitude 120 out of 255.
        if (!performed) pulse(v.getContext(), 12, 120);
    }

    /** Slightly sharper pulse for option changes. */
    public static void toggle(View v) {
        if (v == null) return;
        boolean performed = false;
        try { performed = v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING); } catch (Throwable ignored) {}
        // A little longer and stronger than tick: 16 ms at 160.
        if (!performed) pulse(v.getContext(), 16, 160);
    }

    /** Two short pulses. */
    public static void pattern(Context c) {
        try {
            Vibrator vib = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            if (vib == null || !vib.hasVibrator()) return;
            // Waits 0 ms, vibrates 90, pauses 70, vibrates 90. The -1 means no repeat.
            long[] timings = new long[]{0, 90, 70, 90};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vib.vibrate(VibrationEffect.createWaveform(timings, -1));
            else vib.vibrate(timings, -1);
        } catch (Throwable ignored) {}
    }

    private static void pulse(Context c, long duration, int amplitude) {
        try {
            Vibrator vib = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            if (vib == null || !vib.hasVibrator()) return;
            // Amplitude is capped at 255, the top value VibrationEffect accepts. The pre-O call
            // has no amplitude, so only the duration applies there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vib.vibrate(VibrationEffect.createOneShot(duration, Math.min(amplitude, 255)));
            else vib.vibrate(duration);
        } catch (Throwable ignored) {}
    }
}
