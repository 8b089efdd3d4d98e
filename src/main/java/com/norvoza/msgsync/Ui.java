package com.norvoza.msgsync;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.TextView;

/** Sizes and the shared motion: press feedback, entrances and text swaps. */
public final class Ui {
    private Ui() {}

    public static final Interpolator EASE_OUT = new DecelerateInterpolator(1.8f);

    public static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Shrinks the view slightly while it is held and ticks on release. The listener returns false,
     * so the view's own click listener still runs.
     */
    public static void press(View v) {
        v.setOnTouchListener((x, e) -> {
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                x.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90).start();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (action == MotionEvent.ACTION_UP) Haptics.tick(x);
                x.animate().scaleX(1f).scaleY(1f).setDuration(160).setInterpolator(EASE_OUT).start();
            }
            return false;
        });
    }

    /**
     * Fades the view in while it rises 12dp, after delay ms. An ObjectAnimator, so that the start
     * delay does not stay on the view's own animate() for later animations.
     */
    public static void reveal(View v, long delay) {
        float rise = dp(v.getContext(), 12);
        v.setAlpha(0f);
        v.setTranslationY(rise);
        ObjectAnimator a = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, rise, 0f));
        a.setStartDelay(delay);
        a.setDuration(420);
        a.setInterpolator(EASE_OUT);
        a.start();
    }

    /** Fades the old text out and the new one in; the same text stays as it is. */
    public static void swapText(TextView tv, String text) {
        // Cancelling drops a swap still under way, so the text compared is the one shown.
        tv.animate().cancel();
        if (text.contentEquals(tv.getText())) { tv.setAlpha(1f); return; }
        tv.animate().alpha(0f).setDuration(120).withEndAction(() -> {
            tv.setText(text);
            tv.animate().alpha(1f).setDuration(200).setInterpolator(EASE_OUT).start();
        }).start();
    }
}
