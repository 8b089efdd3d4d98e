package com.norvoza.msgsync;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Settings cards built in code: a group holds rows split by dividers. */
public final class Cards {
    private Cards() {}

    private static final String VALUE = "value";

    private static LinearLayout.LayoutParams wide(Context c, int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(c, top);
        return lp;
    }

    private static TextView text(Context c, String s, float size, int attr) {
        TextView tv = new TextView(c);
        tv.setText(s);
        tv.setTextSize(size);
        tv.setTextColor(ThemeUtil.color(c, attr));
        return tv;
    }

    public static LinearLayout group(LinearLayout parent) {
        Context c = parent.getContext();
        LinearLayout g = new LinearLayout(c);
        g.setOrientation(LinearLayout.VERTICAL);
        g.setBackgroundResource(R.drawable.bg_card);
        parent.addView(g, wide(c, 14));
        return g;
    }

    /**
     * One row: a tinted icon, title over subtitle, and a value on the right. An icon of 0 or a
     * null value leaves that part out, and a null click leaves the row inert.
     */
    public static View row(LinearLayout group, int iconColor, int icon, String title, String subtitle,
                           String value, View.OnClickListener click) {
        Context c = group.getContext();
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(Ui.dp(c, 16), Ui.dp(c, 14), Ui.dp(c, 16), Ui.dp(c, 14));
        if (icon != 0) {
            ImageView iv = new ImageView(c);
            iv.setImageResource(icon);
            iv.setColorFilter(iconColor);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(c, 20), Ui.dp(c, 20));
            lp.rightMargin = Ui.dp(c, 14);
            r.addView(iv, lp);
        }
        LinearLayout texts = new LinearLayout(c);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(text(c, title, 14.5f, R.attr.rText));
        if (subtitle != null) texts.addView(text(c, subtitle, 11.5f, R.attr.rText3));
        r.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        if (value != null) {
            TextView v = text(c, value, 12.5f, R.attr.rText3);
            v.setTag(VALUE);
            r.addView(v);
        }
        if (click != null) {
            r.setOnClickListener(click);
            Ui.press(r);
        }
        group.addView(r);
        return r;
    }

    /** A row whose right side is a LineSwitch; tapping anywhere on the row flips it. */
    public static LineSwitch toggle(LinearLayout group, String title, String subtitle, boolean checked,
                                    LineSwitch.OnChangeListener listener) {
        Context c = group.getContext();
        LinearLayout r = (LinearLayout) row(group, 0, 0, title, subtitle, null, null);
        LineSwitch s = new LineSwitch(c);
        s.setChecked(checked, false);
        s.setOnChangeListener(listener);
        r.addView(s, new LinearLayout.LayoutParams(Ui.dp(c, 46), Ui.dp(c, 26)));
        r.setOnClickListener(v -> s.performClick());
        return s;
    }

    public static void divider(LinearLayout group) {
        Context c = group.getContext();
        View d = new View(c);
        d.setBackgroundColor(ThemeUtil.color(c, R.attr.rBorder));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, Ui.dp(c, 0.5f)));
        lp.leftMargin = Ui.dp(c, 16);
        group.addView(d, lp);
    }

    /** A card holding one centred action, such as 退出登录. */
    public static TextView action(LinearLayout parent, String text, int color, View.OnClickListener click) {
        Context c = parent.getContext();
        TextView tv = text(c, text, 14.5f, R.attr.rText);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundResource(R.drawable.bg_card);
        tv.setPadding(0, Ui.dp(c, 15), 0, Ui.dp(c, 15));
        tv.setOnClickListener(click);
        Ui.press(tv);
        parent.addView(tv, wide(c, 14));
        return tv;
    }

    public static void setValue(View row, String value) {
        ((TextView) row.findViewWithTag(VALUE)).setText(value);
    }

    public static void setValueColor(View row, int color) {
        ((TextView) row.findViewWithTag(VALUE)).setTextColor(color);
    }
}
