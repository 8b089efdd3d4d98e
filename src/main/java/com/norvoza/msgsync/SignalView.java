/*
 * Draws three rounded vertical bars centred in the view. They pulse while active and rest at
 * fixed, reduced heights and 72% alpha while inactive. setActive starts or stops an endless
 * animator that drives phase through setPhase, and onDraw turns phase into bar heights. Detaching
 * cancels the animator without clearing active, so a later setActive(true) restarts it.
 */
package com.norvoza.msgsync;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class SignalView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Relative peak heights of the three bars, as fractions of the maximum bar height.
     */
    private final float[] base = {0.42f, 1.0f, 0.66f};
    private float phase = 0f;
    private boolean active = false;
    private ObjectAnimator anim;
    /**
     * Default bar colour, used until setBarColor replaces it.
     */
    private int color = 0xFFB4A5E8;

    public SignalView(Context c) {
        super(c);
        init();
    }

    public SignalView(Context c, AttributeSet a) {
        super(c, a);
        init();
    }

    public SignalView(Context c, AttributeSet a, int s) {
        super(c, a, s);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    public void setBarColor(int c) {
        this.color = c;
        paint.setColor(c);
        invalidate();
    }

    /**
     * Acts only on a real state change, or to restart the pulse that a detach stopped. Any running
     * animator is cancelled first so two never drive phase.
     */
    public void setActive(boolean v) {
        // The second condition covers a view still marked active whose animator was cancelled by
        // onDetachedFromWindow.
        if (active != v || (v && anim == null)) {
            active = v;
            if (anim != null) {
                anim.cancel();
                anim = null;
            }
            if (v) {
                // The animator finds its target by the property name "phase", which maps to
                // setPhase; renaming that method stops the pulse. Each cycle runs from 0 to 1
                // linearly over 1.5s and repeats forever.
                anim = ObjectAnimator.ofFloat(this, "phase", 0f, 1f);
                anim.setDuration(1500);
                anim.setRepeatCount(ObjectAnimator.INFINITE);
                anim.setInterpolator(new LinearInterpolator());
                anim.start();
            } else {
                animate().alpha(0.72f).setDuration(200).start();
                invalidate();
            }
            if (v) animate().alpha(1f).setDuration(200).start();
        }
    }

    public void setPhase(float p) {
        this.phase = p;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float barWidth = 3f * density;
        float gap = 4f * density;
        // Bar height is capped at 24dp and kept one gap below the view height. Example at density
        // 2 with an 80px-tall view: min(80-8, 48) = 48px.
        float maxHeight = Math.min(getHeight() - gap, 24f * density);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float totalWidth = barWidth * 3 + gap * 2;
        float startX = centerX - totalWidth / 2f;

        for (int i = 0; i < 3; i++) {
            // Active heights swing between 24% and 100% of each base value, with each bar offset
            // by 1.05 radians so the peak travels across. Example: phase 0, bar 0 gives 0.42*0.62
            // ≈ 0.26, about 12.5px of 48. Inactive bars stay at 40% of base, e.g. bar 1 is 0.4*48
            // = 19.2px.
            float h = active ? base[i] * (0.62f + 0.38f * (float) Math.sin(phase * 2 * Math.PI + i * 1.05)) : base[i] * 0.4f;
            // Bars are never shorter than their width, so at worst each one is drawn as a round
            // dot.
            h = Math.max(barWidth, h * maxHeight);
            float left = startX + i * (barWidth + gap);
            float top = centerY - h / 2f;
            float bottom = centerY + h / 2f;
            canvas.drawRoundRect(left, top, left + barWidth, bottom, barWidth / 2f, barWidth / 2f, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (anim != null) {
            anim.cancel();
            anim = null;
        }
        super.onDetachedFromWindow();
    }
}
