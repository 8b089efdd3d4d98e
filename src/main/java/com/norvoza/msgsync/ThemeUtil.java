package com.norvoza.msgsync;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;

/** The two colour themes and their r* colours. */
public final class ThemeUtil {
    private ThemeUtil() {}

    /** Call before super.onCreate, so that views inflate in the chosen theme. */
    public static void apply(Activity a) {
        a.setTheme(Prefs.darkMode(a) ? R.style.Theme_Msgsync : R.style.Theme_Msgsync_Light);
    }

    public static int color(Context c, int attr) {
        TypedValue tv = new TypedValue();
        c.getTheme().resolveAttribute(attr, tv, true);
        return tv.data;
    }
}
