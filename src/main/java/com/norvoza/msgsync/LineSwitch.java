package com.norvoza.msgsync;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A custom on/off switch: a rounded outlined track with a round dot inside. When OFF the
 * track is only an outline; ON, the dot slides right and the track and dot take the accent color.
 */
public class LineSwitch extends FrameLayout {
    /**
     * Sizes are in dp and converted with the display density.
     */
    private static final float W_DP = 46f;
    private static final float H_DP = 26f;
    private static final float DOT_DP = 20f;
    private static final float PAD_DP = 3f;

    public interface OnChangeListener { void onChanged(boolean checked); }

    private boolean checked;
    private float progress = 0f;          // 0 = off, 1 = on
    private GradientDrawable track;       // thin stroke with a tinted fill (background)
    private GradientDrawable dotShape;    // circle, inactive color ↔ accent
    private View dot;
    private float travel;
    private int cAccent, cAccentSoft, cTrack, cText3;
    private ValueAnimator anim;
    private OnChangeListener listener;

    public LineSwitch(Context c) { super(c); init(c); }
    public LineSwitch(Context c, AttributeSet a) { super(c, a); init(c); }
    public LineSwitch(Context c, AttributeSet a, int s) { super(c, a, s); init(c); }

    private void init(Context c) {
        float d = c.getResources().getDisplayMetrics().density;
        cAccent = ThemeUtil.color(c, R.attr.rAccent);
        cAccentSoft = ThemeUtil.color(c, R.attr.rAccentSoft);
        cTrack = ThemeUtil.color(c, R.attr.rSwitchTrack);
        cText3 = ThemeUtil.color(c, R.attr.rText3);

        track = new GradientDrawable();
        track.setShape(GradientDrawable.RECTANGLE);
        // A radius of half the height gives fully rounded ends.
        track.setCornerRadius(H_DP * d / 2f);
        setBackground(track);

        dotShape = new GradientDrawable();
        dotShape.setShape(GradientDrawable.OVAL);
        dotShape.setColor(cText3);
        dot = new View(c);
        int dim = Math.round(DOT_DP * d);
        LayoutParams lp = new LayoutParams(dim, dim);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.leftMargin = Math.round(PAD_DP * d);
        dot.setLayoutParams(lp);
        dot.setBackground(dotShape);
        addView(dot);
        // With a 3 dp pad and a 20 dp dot, the ON position ends at 3 + 20 + 20 = 43 dp. That
        // leaves 3 dp spare on the 46 dp track.
        travel = DOT_DP * d; // the dot slides by its own width

        setFocusable(true);
        setClickable(true);
        setContentDescription("开关");
        setOnClickListener(v -> { Haptics.toggle(v); setChecked(!checked, true); });
        // Starts OFF, drawn without animation.
        apply(0f);
    }

    public boolean isChecked() { return checked; }

    public void setChecked(boolean value, boolean animate) {
        // Computed before overwriting, so the listener fires only on a real change. It fires
        // immediately, not when the animation ends.
        boolean changed = (checked != value);
        checked = value;
        setContentDescription(checked ? "已开启" : "已关闭");
        // A running animation is cancelled so two animators never drive apply() at once. The new
        // one starts from the current progress, so reversing mid-slide stays smooth.
        if (anim != null) { anim.cancel(); anim = null; }
        if (!animate) {
            apply(checked ? 1f : 0f);
        } else {
            anim = ValueAnimator.ofFloat(progress, checked ? 1f : 0f);
            anim.setDuration(210);
            anim.setInterpolator(Ui.EASE_OUT);
            anim.addUpdateListener(a -> apply((Float) a.getAnimatedValue()));
            anim.start();
        }
        if (changed && listener != null) listener.onChanged(checked);
    }

    private void apply(float t) {
        progress = t;
        ArgbEvaluator ev = new ArgbEvaluator();
        int stroke = (Integer) ev.evaluate(t, cTrack, cAccent);
        // The fill fades from transparent to the accent at alpha 0x14 (about 8%). The dot goes
        // from text3 at alpha 0x99 (60%) to the opaque accent.
        int fill = (Integer) ev.evaluate(t, 0x00000000, cAccent & 0x00FFFFFF | 0x14000000); // faint accent tint when on
        int dotColor = (Integer) ev.evaluate(t, cText3 & 0x00FFFFFF | 0x99000000, cAccent); // dot takes the accent color when on
        float d = getResources().getDisplayMetrics().density;
        // A 1.2 dp stroke, rounded to whole pixels: 2 px at density 2, 4 px at density 3.
        track.setStroke(Math.round(1.2f * d), stroke);
        track.setColor(fill);
        dotShape.setColor(dotColor);
        dot.setTranslationX(t * travel);
    }

    public void setOnChangeListener(OnChangeListener l) { this.listener = l; }
}
