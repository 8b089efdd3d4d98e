/*
 * Draws a word-mark as eight stroked paths revealed one after another, then moves a white gradient
 * band across the letters, clipped to their combined ink outline. The play methods compute
 * speed-scaled timings, reset the per-stroke progress and start a chain of animators. The draw
 * animator's end starts the sweep, and in loop mode the sweep's end posts a delayed fade that
 * starts drawing again. The runner field holds whichever animator is current so stop, replay and
 * detach can cancel it, and they also clear the handler's pending posts. onDraw fits the viewBox
 * into the view and reads the shared progress, sweep and alpha fields.
 */
package com.norvoza.msgsync;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Word-mark drawn as vector strokes, one after another, followed by a light sweep
 * gradient clipped to the union of the stroke outlines. When looping: hold -> brief
 * fade -> redraw. Stroke color follows Theme.rText.
 */
public class WordmarkView extends View {

    // viewBox (x y w h) + stroke and sweep geometry
    private static final float VB_X = 28.6f, VB_Y = 20.6f, VB_W = 278.8f, VB_H = 58.8f;
    /**
     * Both values are in viewBox units, so on-screen width scales with the fit; SWEEP_BAND is half
     * the gradient's width.
     */
    private static final float STROKE_W = 2.8f, SWEEP_BAND = 24f;

    /**
     * Base timings in milliseconds at speed 1; holdMs is the pause after the sweep before the fade
     * and is not speed-scaled.
     */
    private long strokeMs = 170, gapMs = 45, sweepMs = 720, holdMs = 520;
    private float speed = 1f;
    // speed-adjusted values for this run
    private long eStroke = 170, eGap = 45, eSweep = 720;

    // subpaths kept separate so each stroke can be drawn in sequence
    private final List<Path> strokes = new ArrayList<>();
    private final List<PathMeasure> measures = new ArrayList<>();
    /**
     * One eased 0..1 value per stroke; buildStrokes sizes it so index i matches strokes and
     * measures.
     */
    private float[] progress = new float[0];

    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path union = new Path();       // ink outline used as the sweep clip
    /**
     * Scratch paths reused on every call so drawing allocates no new paths.
     */
    private final Path segment = new Path();
    private final Path tmp = new Path();

    /**
     * Each stage of the draw, sweep and fade chain reassigns this field, so cancelling it stops
     * whichever stage is running.
     */
    private ValueAnimator runner;
    private float sweep = -1f;          // light-sweep position (-1 = none)
    private float wordAlpha = 1f;       // fade-out between loops
    private boolean looping = false;
    private boolean outlineReady = false;
    /**
     * Carries only the delayed fade; removeCallbacksAndMessages(null) drops every pending post.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public WordmarkView(Context c) { super(c); init(c); }
    public WordmarkView(Context c, AttributeSet a) { super(c, a); init(c); }
    public WordmarkView(Context c, AttributeSet a, int s) { super(c, a, s); init(c); }

    private void init(Context c) {
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(STROKE_W);
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeJoin(Paint.Join.ROUND);
        ink.setColor(ThemeUtil.color(c, R.attr.rText));
        sweepPaint.setStyle(Paint.Style.FILL);
        buildStrokes();
    }

    private void buildStrokes() {
        strokes.clear();
        Path p;
        // Edges sit half a stroke inside the viewBox: 30 - 28.6 = 1.4 = 2.8 / 2, and 306 + 1.4 =
        // 307.4 = 28.6 + 278.8, so round caps stay within the fitted box.
        p = new Path(); p.moveTo(30, 22); p.lineTo(30, 78); strokes.add(p);                                   // first stem
        p = new Path(); p.moveTo(30, 22); p.lineTo(56, 22); p.cubicTo(78.7f, 22, 78.7f, 56, 56, 56);
                        p.lineTo(30, 56); strokes.add(p);                                                      // bowl
        p = new Path(); p.moveTo(54, 56); p.lineTo(76, 78); strokes.add(p);                                   // leg
        p = new Path(); p.moveTo(104, 22); p.lineTo(104, 58); p.cubicTo(104, 80.7f, 138, 80.7f, 138, 58);
                        p.lineTo(138, 22); strokes.add(p);                                                    // U
        p = new Path(); p.moveTo(190, 22); p.cubicTo(205, 22, 216, 34, 216, 50); p.cubicTo(216, 66, 205, 78, 190, 78);
                        p.cubicTo(175, 78, 164, 66, 164, 50); p.cubicTo(164, 34, 175, 22, 190, 22); strokes.add(p); // ring
        p = new Path(); p.moveTo(240, 22); p.lineTo(280, 78); strokes.add(p);                                 // cross 1
        p = new Path(); p.moveTo(280, 22); p.lineTo(240, 78); strokes.add(p);                                 // cross 2
        p = new Path(); p.moveTo(306, 22); p.lineTo(306, 78); strokes.add(p);                                 // last stem

        measures.clear();
        // PathMeasure measures only a path's first contour, which is why each stroke is its own
        // single-contour path.
        for (Path s : strokes) measures.add(new PathMeasure(s, false));
        progress = new float[strokes.size()];
    }

    /** Union of all the strokes' ink outlines — clips the light sweep to the word. */
    private void buildOutline() {
        union.reset();
        for (Path s : strokes) {
            tmp.reset();
            // getFillPath turns the stroke into its filled outline using ink's width, cap and
            // join, so the clip matches the drawn ink in viewBox units.
            ink.getFillPath(s, tmp);
            union.addPath(tmp);
        }
        outlineReady = true;
    }

    public void playOnce() { play(false); }
    public void playLoop() { play(true); }

    /**
     * Clamped to 0.25..4, so 10 becomes 4; the new value takes effect on the next play call.
     */
    public void setSpeed(float s) { speed = Math.max(0.25f, Math.min(4f, s)); }
    public boolean isPlaying() { return runner != null && runner.isRunning(); }

    public void stop() {
        if (runner != null) { runner.cancel(); runner = null; }
        handler.removeCallbacksAndMessages(null);
        resetState();
        invalidate();
    }

    private void play(boolean loop) {
        // Before layout the width is 0, so the call re-posts itself until the view has a width.
        if (getWidth() == 0) { post(() -> play(loop)); return; }
        looping = loop;
        // Stroke timings scale with speed down to a floor (45ms per stroke); the light sweep
        // only gets faster, never slower, and stays at least 200ms.
        eStroke = Math.max(45, Math.round(strokeMs / speed));
        eGap    = Math.max(14, Math.round(gapMs / speed));
        eSweep  = Math.max(200, Math.round(sweepMs / Math.max(1f, speed)));
        // Cancelling comes before clearing the handler: a cancelled sweep still runs
        // onAnimationEnd and may post a fade, which the next line then removes.
        if (runner != null) { runner.cancel(); runner = null; }
        handler.removeCallbacksAndMessages(null);
        resetState();
        startDraw();
    }

    private void resetState() {
        for (int i = 0; i < progress.length; i++) progress[i] = 0;
        sweep = -1f;
        wordAlpha = 1f;
    }

    private void startDraw() {
        final int n = strokes.size();
        // Eight strokes at speed 1 give 8 * 170 + 7 * 45 = 1675 ms.
        final long total = n * eStroke + (n - 1) * eGap;
        // With a linear interpolator over a range equal to the duration, the animated value is the
        // elapsed time in ms.
        runner = ValueAnimator.ofFloat(0, total);
        runner.setDuration(total);
        runner.setInterpolator(new LinearInterpolator());
        runner.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            for (int i = 0; i < n; i++) {
                // Stroke 1 starts at 215 ms; at t = 300, k = 85 / 170 = 0.5 and progress = 1 -
                // 0.5^3 = 0.875.
                long start = i * (eStroke + eGap);
                float k = (t - start) / eStroke;
                k = Math.max(0, Math.min(1, k));
                progress[i] = 1f - (float) Math.pow(1 - k, 3); // cubic ease-out
            }
            invalidate();
        });
        runner.addListener(new AnimatorListenerAdapter() {
            // Cancelling also calls onAnimationEnd, so this flag keeps a cancelled draw from
            // starting the sweep.
            private boolean canceled;
            @Override public void onAnimationCancel(Animator an) { canceled = true; }
            @Override public void onAnimationEnd(Animator an) { if (!canceled) startSweep(); }
        });
        runner.start();
    }

    private void startSweep() {
        // With no width the chain ends here, and a loop does not continue.
        if (getWidth() == 0) return;
        // The range overshoots each end by 0.18 of the width (about 50 units, more than the
        // 24-unit half band), so the band enters and leaves fully off the word.
        ValueAnimator r = ValueAnimator.ofFloat(-0.18f, 1.18f);
        r.setDuration(eSweep);
        r.setInterpolator(new LinearInterpolator());
        r.addUpdateListener(a -> { sweep = (float) a.getAnimatedValue(); invalidate(); });
        r.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator an) {
                sweep = -1f;
                invalidate();
                // This listener keeps no cancel flag; play, stop and detach clear the handler
                // after cancelling, which removes a fade posted this way.
                if (looping) handler.postDelayed(() -> fadeAndRestart(), holdMs);
            }
        });
        runner = r;
        r.start();
    }

    private void fadeAndRestart() {
        if (!looping) return;
        ValueAnimator r = ValueAnimator.ofFloat(1f, 0f);
        // Fixed at 220 ms regardless of speed.
        r.setDuration(220);
        r.addUpdateListener(a -> { wordAlpha = (float) a.getAnimatedValue(); invalidate(); });
        r.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;
            @Override public void onAnimationCancel(Animator an) { canceled = true; }
            // resetState puts alpha back to 1 and progress to 0, so the redraw starts blank at
            // full opacity.
            @Override public void onAnimationEnd(Animator an) { if (!canceled) { resetState(); startDraw(); } }
        });
        runner = r;
        r.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        outlineReady = false; // rebuild at the new scale
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int wMode = MeasureSpec.getMode(wSpec), hMode = MeasureSpec.getMode(hSpec);
        int ws = MeasureSpec.getSize(wSpec), hs = MeasureSpec.getSize(hSpec);
        int h = Ui.dp(getContext(), 32); // default height; width follows the viewBox aspect
        if (hMode != MeasureSpec.EXACTLY) {
            // AT_MOST takes the smaller of the limit and the default; UNSPECIFIED keeps the
            // default.
            h = hMode == MeasureSpec.AT_MOST ? Math.min(hs, h) : h;
        }
        // For an 84 px height the width is round(84 * 278.8 / 58.8) = round(398.29) = 398.
        int w = wMode == MeasureSpec.EXACTLY ? ws : Math.round(h * VB_W / VB_H);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas cv) {
        super.onDraw(cv);
        if (progress.length == 0) return;
        final int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;

        // fit (aspect-preserving) + center the viewBox
        float scale = Math.min(w / VB_W, h / VB_H);
        cv.save();
        // Centres the leftover space on the looser axis; the final translate moves the viewBox
        // origin to the canvas origin.
        cv.translate((w - VB_W * scale) / 2f, (h - VB_H * scale) / 2f);
        cv.scale(scale, scale);
        cv.translate(-VB_X, -VB_Y);

        // The same alpha drives both the ink and the sweep, so the fade dims both together.
        int a255 = (int) (255 * wordAlpha);
        ink.setAlpha(a255);
        for (int i = 0; i < strokes.size(); i++) {
            PathMeasure pm = measures.get(i);
            float len = pm.getLength();
            if (len <= 0) continue;
            segment.reset();
            float stop = len * progress[i];
            if (stop <= 0) continue;
            // startWithMoveTo true makes each segment begin at its stroke's starting point.
            pm.getSegment(0, stop, segment, true);
            cv.drawPath(segment, ink);
        }

        // Light sweep: gradient transparent -> white -> transparent, clipped to the word outline.
        if (sweep >= 0 && wordAlpha > 0.02f) {
            if (!outlineReady) buildOutline();
            float cx = VB_X + VB_W * sweep;
            // The gradient is rebuilt each frame because its centre moves; it spans cx ± 24 in
            // viewBox units and clamps to transparent outside.
            sweepPaint.setShader(new LinearGradient(cx - SWEEP_BAND, 0, cx + SWEEP_BAND, 0,
                    new int[]{0x00FFFFFF, 0xEBFFFFFF, 0x00FFFFFF},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            // Paint alpha modulates the shader's colours, so the band fades with the word.
            sweepPaint.setAlpha(a255);
            cv.save();
            cv.clipPath(union);
            // The rectangle covers the whole viewBox, and the clip leaves only the parts inside
            // the ink outline.
            cv.drawRect(VB_X, VB_Y, VB_X + VB_W, VB_Y + VB_H, sweepPaint);
            cv.restore();
        }
        cv.restore();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The runner is cancelled but not cleared, so isPlaying reports false once it stops
        // running.
        if (runner != null) runner.cancel();
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
}
