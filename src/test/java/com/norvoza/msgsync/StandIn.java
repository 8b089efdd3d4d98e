package com.norvoza.msgsync;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Test helpers: the sync server stand-in on a free port, a signed-in account, waiting, and finding views by text. */
final class StandIn {
    private final Process process;
    final String url;

    StandIn() throws Exception {
        process = new ProcessBuilder("python3", "stubs/sync_server.py", "--port", "0")
                .redirectErrorStream(true).start();
        String first = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        url = first.substring(first.indexOf("http://"));
    }

    /** POSTs a JSON body as another client would; the reply's status is put in as "status". */
    JSONObject call(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        int status = c.getResponseCode();
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(text).put("status", status);
    }

    void stop() throws Exception {
        process.destroy();
        process.waitFor();
    }

    /** Runs the main looper until cond holds; a background thread's reply arrives meanwhile. */
    static void until(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** Stores the fields of a signed-in account "alice" on this device, as a sign-in leaves them. */
    static void signIn(Context c) {
        Prefs.set(c, "username", "alice");
        Prefs.set(c, "displayName", "alice");
        Prefs.set(c, "pairId", "p1");
        Prefs.set(c, "deviceId", "d1");
        Prefs.set(c, "token", "t1");
    }

    /** The first TextView under root whose text equals text, or null. */
    static TextView find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
