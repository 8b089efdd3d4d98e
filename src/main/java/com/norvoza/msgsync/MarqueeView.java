/*
 * Draws one line of text that scrolls left continuously when it is wider than the view, and sits
 * still at the left edge otherwise. Each frame advances the offset by the elapsed time and draws
 * enough copies to fill the width. It then erases both edges to transparent inside an offscreen
 * layer. The next frame is requested only while the view is shown.
 */
package com.norvoza.msgsync;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * 单行跑马灯：Canvas 直绘，postInvalidateOnAnimation 驱动；
 * 左右边缘用 DST_OUT 羽化。文字比视图窄时静止显示。
 */
public class MarqueeView extends View {

    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fade = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String text = "";
    private float textW;     // 在 onDraw 中懒测量
    /**
     * Scroll position in pixels, kept within one period of text width plus gap.
     */
    private float offset;
    /**
     * Zero means there is no previous frame, so the next draw moves nothing and only records the
     * time.
     */
    private long lastNs;
    private float gap;
    private float fadeW;
    private float speed;

    public MarqueeView(Context c) { super(c); init(c); }
    public MarqueeView(Context c, AttributeSet a) { super(c, a); init(c); }
    public MarqueeView(Context c, AttributeSet a, int s) { super(c, a, s); init(c); }

    private void init(Context c) {
        ink.setColor(ThemeUtil.color(c, R.attr.rText3));
        ink.setTextSize(Ui.dp(c, 9.5f));
        ink.setLetterSpacing(0.16f);   // 字间距
        gap = Ui.dp(c, 34f);           // 两段文字间留白
        fadeW = Ui.dp(c, 18f);         // 边缘渐隐带宽
        speed = Ui.dp(c, 26f);         // 流动速度（像素/秒）
        fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    public void setText(String s) {
        text = (s == null) ? "" : s;
        textW = 0; // 懒测量
        offset = 0;
        lastNs = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0 || text.isEmpty()) return;
        if (textW <= 0) {
            textW = ink.measureText(text);
            if (textW <= 0) return; // 测量宽度为 0 时不绘制
        }
        // Centers the glyphs vertically. With ascent −20, descent 6 and h 40, baseY = 20 − (−14)/2
        // = 27.
        float baseY = h / 2f - (ink.ascent() + ink.descent()) / 2f;

        // 文字比栏位窄就静止显示，不空转
        if (textW <= w) {
            canvas.drawText(text, 0, baseY, ink);
            return;
        }

        long now = System.nanoTime();
        // Only frame gaps under 0.2 s move the text. A 16 ms frame at 78 px/s adds about 1.25 px,
        // while the return from a pause adds nothing.
        if (lastNs != 0 && isShown()) {
            float dt = (now - lastNs) / 1_000_000_000f;
            if (dt > 0 && dt < 0.2f) offset += speed * dt; // 暂停后不跳帧
        }
        lastNs = now;

        float period = textW + gap;
        if (period <= 0) return;
        while (offset >= period) offset -= period;

        // The offscreen layer limits DST_OUT to erasing this view's own text, not whatever lies
        // behind the view.
        int layer = canvas.saveLayer(0, 0, w, h, null);
        // Starts one copy at −offset and repeats every period until past the right edge.
        for (float x = -offset; x < w; x += period) {
            canvas.drawText(text, x, baseY, ink);
        }
        // 左右边缘羽化：擦成透明
        fade.setShader(new LinearGradient(0, 0, fadeW, 0,
                0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, fadeW, h, fade);
        fade.setShader(new LinearGradient(w - fadeW, 0, w, 0,
                0x00FFFFFF, 0xFFFFFFFF, Shader.TileMode.CLAMP));
        canvas.drawRect(w - fadeW, 0, w, h, fade);
        canvas.restoreToCount(layer);

        if (isShown()) postInvalidateOnAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Reset so the first frame after reattaching does not count the detached time.
        lastNs = 0;
        super.onDetachedFromWindow();
    }
}
