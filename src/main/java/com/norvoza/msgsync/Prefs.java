package com.norvoza.msgsync;

import android.content.Context;
import android.content.SharedPreferences;

/** Account fields and options, kept in one SharedPreferences file. */
public final class Prefs {
    private Prefs() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("msgsync", Context.MODE_PRIVATE);
    }

    public static String get(Context c, String key, String def) { return sp(c).getString(key, def); }
    public static void set(Context c, String key, String value) { sp(c).edit().putString(key, value).apply(); }
    public static boolean flag(Context c, String key, boolean def) { return sp(c).getBoolean(key, def); }
    public static void set(Context c, String key, boolean value) { sp(c).edit().putBoolean(key, value).apply(); }

    /** Base URL of the sync server; the API paths are appended to it. */
    public static String server(Context c) { return get(c, "server", "http://127.0.0.1:8080"); }
    public static String username(Context c) { return get(c, "username", ""); }
    public static String displayName(Context c) { return get(c, "displayName", ""); }
    public static String pairId(Context c) { return get(c, "pairId", ""); }
    public static String deviceId(Context c) { return get(c, "deviceId", ""); }
    public static String token(Context c) { return get(c, "token", ""); }

    /** 深空 (true, the default) or 晨纸. */
    public static boolean darkMode(Context c) { return flag(c, "darkMode", true); }
    public static boolean syncSms(Context c) { return flag(c, "syncSms", true); }
    public static boolean syncCall(Context c) { return flag(c, "syncCall", true); }
    public static boolean syncNotif(Context c) { return flag(c, "syncNotif", true); }
    public static boolean alertSound(Context c) { return flag(c, "alertSound", true); }
    public static boolean alertVibrate(Context c) { return flag(c, "alertVibrate", true); }

    public static boolean loggedIn(Context c) { return !token(c).isEmpty(); }

    /**
     * Ends the sign-in. pairId stays, so a later sign-in to the same pair keeps the stored
     * messages and LoginActivity clears them only for another pair.
     */
    public static void clearBinding(Context c) {
        sp(c).edit().remove("token").remove("deviceId").remove("last_state").apply();
    }
}
