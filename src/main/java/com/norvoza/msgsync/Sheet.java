/*
 * Builds themed modal dialogs on an Activity: a notice, a two-button confirmation, a two-choice
 * prompt and a single-line text input. Each public method follows the same order. base creates the
 * dimmed, untitled window, card holds a title, then a body or field, then an actions row of text
 * buttons. Finally show wraps the card in a padded frame, displays it and plays the entry
 * animation. Every button dismisses the dialog before running its callback, and callbacks may be
 * null. Nothing is kept between calls: each call builds a new Dialog.
 */
package com.norvoza.msgsync;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 对话框 / 确认 / 输入弹窗 */
public final class Sheet {

    private Sheet() {}

    private static int color(Activity a, int attr) { return ThemeUtil.color(a, attr); }
    private static int dp(Activity a, float v) { return Ui.dp(a, v); }

    /**
     * The window background is made fully transparent so only the card's rounded, bordered
     * drawable shows, and the area behind it is dimmed to 58%. The title feature is requested
     * right after construction because Dialog requires this before any content is set.
     */
    private static Dialog base(Activity a) {
        Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.dimAmount = 0.58f;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            w.setAttributes(lp);
        }
        return d;
    }

    /**
     * Bottom padding is 8dp against 20dp on top because the action buttons below carry their own
     * 12dp vertical padding. The stroke is clamped to at least one pixel so the border stays
     * visible even where 1dp rounds down to 0.
     */
    private static LinearLayout card(Activity a) {
        LinearLayout ll = new LinearLayout(a);
        ll.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(a, 20));
        bg.setColor(color(a, R.attr.rCard));
        bg.setStroke(Math.max(1, dp(a, 1)), color(a, R.attr.rBorder));
        ll.setBackground(bg);
        ll.setPadding(dp(a, 22), dp(a, 20), dp(a, 22), dp(a, 8));
        return ll;
    }

    private static TextView title(Activity a, String text) {
        TextView tv = new TextView(a);
        tv.setText(text);
        tv.setTextSize(16);
        tv.setTextColor(color(a, R.attr.rText));
        tv.setIncludeFontPadding(false);
        tv.setLetterSpacing(-0.01f);
        return tv;
    }

    private static TextView body(Activity a, String text) {
        TextView tv = new TextView(a);
        tv.setText(text);
        tv.setTextSize(12.5f);
        tv.setTextColor(color(a, R.attr.rText2));
        tv.setLineSpacing(dp(a, 4), 1f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(a, 12);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * END gravity right-aligns the buttons, so the last one added sits at the far right.
     */
    private static LinearLayout actions(Activity a) {
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(a, 10);
        row.setLayoutParams(lp);
        return row;
    }

    /**
     * danger wins over primary: with both true the text takes rDanger, and with neither it takes
     * the muted rText3.
     */
    private static TextView action(Activity a, String text, boolean primary, boolean danger) {
        TextView tv = new TextView(a);
        tv.setText(text);
        tv.setTextSize(13);
        tv.setLetterSpacing(0.04f);
        tv.setIncludeFontPadding(false);
        tv.setTextColor(danger ? color(a, R.attr.rDanger) : (primary ? color(a, R.attr.rAccent2) : color(a, R.attr.rText3)));
        tv.setPadding(dp(a, 14), dp(a, 12), dp(a, 14), dp(a, 12));
        tv.setGravity(Gravity.CENTER);
        Ui.press(tv);
        return tv;
    }

    /**
     * The root frame's 26dp padding on every side insets the card from the edges of the full-width
     * window.
     */
    private static void show(Activity a, Dialog d, View content) {
        FrameLayout root = new FrameLayout(a);
        int margin = dp(a, 26);
        root.setPadding(margin, margin, margin, margin);
        root.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        d.setContentView(root);
        d.show();
        // Width, height and centring are applied after show(), once the window is displayed.
        Window w = d.getWindow();
        if (w != null) {
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            w.setGravity(Gravity.CENTER);
        }
        // Entry animation: the card starts transparent, 12dp lower and at 98% scale, then eases to
        // its resting state over 220ms.
        content.setAlpha(0f);
        content.setTranslationY(dp(a, 12));
        content.setScaleX(0.98f);
        content.setScaleY(0.98f);
        content.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
                .setDuration(220).setInterpolator(Ui.EASE_OUT).start();
    }

    /**
     * Callback for a button that has no value to pass.
     */
    public interface OnOk { void run(); }
    /**
     * Receives the trimmed text of the prompt field.
     */
    public interface OnText { void run(String value); }

    // ---------------------------------------------------------------------
    // 仅提示：标题 + 正文 + "知道了"。

    public static void info(Activity a, String title, String message) {
        // Offers a single "知道了" button that only dismisses; no callback is taken.
        Dialog d = base(a);
        LinearLayout p = card(a);
        p.addView(title(a, title));
        p.addView(body(a, message));
        LinearLayout row = actions(a);
        TextView ok = action(a, "知道了", true, false);
        ok.setOnClickListener(v -> d.dismiss());
        row.addView(ok);
        p.addView(row);
        show(a, d, p);
    }

    /** 确认框：danger=true 时确认按钮用危险色 */
    public static void confirm(Activity a, String title, String message, String okText, String cancelText,
                               boolean danger, OnOk yes) {
        Dialog d = base(a);
        LinearLayout p = card(a);
        p.addView(title(a, title));
        p.addView(body(a, message));
        LinearLayout row = actions(a);
        // A null cancelText falls back to "取消", while okText is used exactly as given.
        TextView neg = action(a, cancelText == null ? "取消" : cancelText, false, false);
        neg.setOnClickListener(v -> d.dismiss());
        row.addView(neg);
        // The confirm button uses the accent colour normally and the danger colour when danger is
        // true. It is added last, so it sits rightmost.
        TextView ok = action(a, okText, !danger, danger);
        // Closing the dialog any other way than these buttons runs no callback, since no cancel
        // listener is set.
        ok.setOnClickListener(v -> { d.dismiss(); if (yes != null) yes.run(); });
        row.addView(ok);
        p.addView(row);
        show(a, d, p);
    }

    /** 双按钮弹窗：左右按钮关闭弹窗后各自执行回调 */
    public static void choose(Activity a, String title, String message,
                              String leftText, OnOk left, String rightText, OnOk right) {
        Dialog d = base(a);
        LinearLayout p = card(a);
        p.addView(title(a, title));
        p.addView(body(a, message));
        LinearLayout row = actions(a);
        // The left button uses the muted style and the right the accent style. Each dismisses the
        // dialog, then calls its own callback if that callback is non-null.
        TextView l = action(a, leftText, false, false);
        l.setOnClickListener(v -> { d.dismiss(); if (left != null) left.run(); });
        row.addView(l);
        TextView r = action(a, rightText, true, false);
        r.setOnClickListener(v -> { d.dismiss(); if (right != null) right.run(); });
        row.addView(r);
        p.addView(row);
        show(a, d, p);
    }

    /** 单行输入框 */
    public static void prompt(Activity a, String title, String hint, String initial, OnText yes) {
        Dialog d = base(a);
        LinearLayout p = card(a);
        p.addView(title(a, title));
        EditText et = new EditText(a);
        // A null initial text or hint becomes an empty string.
        et.setText(initial == null ? "" : initial);
        et.setHint(hint == null ? "" : hint);
        et.setSingleLine(true);
        et.setTextSize(15);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        et.setTextColor(color(a, R.attr.rText));
        et.setHintTextColor(color(a, R.attr.rHint));
        et.setBackgroundResource(R.drawable.bg_input_underline);
        et.setPadding(0, dp(a, 8), 0, dp(a, 8));
        // The field has a fixed 48dp height regardless of text size.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(a, 48));
        lp.topMargin = dp(a, 16);
        et.setLayoutParams(lp);
        p.addView(et);
        LinearLayout row = actions(a);
        TextView cancel = action(a, "取消", false, false);
        cancel.setOnClickListener(v -> d.dismiss());
        row.addView(cancel);
        TextView save = action(a, "保存", true, false);
        // Passes the trimmed text, which may be empty. Saving "  a b " passes "a b", and a blank
        // field passes "".
        save.setOnClickListener(v -> {
            d.dismiss();
            if (yes != null) yes.run(et.getText().toString().trim());
        });
        row.addView(save);
        p.addView(row);
        show(a, d, p);
        // Focus and the soft keyboard are requested 180ms after show so the dialog window is
        // already up. The cursor is then placed after any initial text.
        et.postDelayed(() -> {
            et.requestFocus();
            InputMethodManager imm =
                    (InputMethodManager) a.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
            et.setSelection(et.getText().length());
        }, 180);
    }
}
