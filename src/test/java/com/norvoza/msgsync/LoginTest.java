package com.norvoza.msgsync;

import static com.norvoza.msgsync.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static StandIn server;
    private Application app;

    @BeforeClass public static void startServer() throws Exception { server = new StandIn(); }
    @AfterClass public static void stopServer() throws Exception { server.stop(); }

    @Before public void pointAtServer() {
        app = RuntimeEnvironment.getApplication();
        Prefs.set(app, "server", server.url);
    }

    private LoginActivity submit(boolean register, String user, String pass) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        if (register) a.findViewById(R.id.tvSwitch).performClick();
        ((EditText) a.findViewById(R.id.etUsername)).setText(user);
        EditText etPass = a.findViewById(R.id.etPassword);
        etPass.setText(pass);
        // As on a phone, the field being typed in holds the focus; Robolectric's getCurrentFocus
        // reports it only once it is handed over, so hideKeyboard clears it as a device does.
        etPass.requestFocus();
        shadowOf(a).setCurrentFocus(etPass);
        a.findViewById(R.id.btnSubmit).performClick();
        return a;
    }

    private static String error(LoginActivity a) {
        TextView e = a.findViewById(R.id.tvError);
        return e.getVisibility() == View.VISIBLE ? e.getText().toString() : null;
    }

    private static String started(LoginActivity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test public void launcherShowsTheFormWithWordmarkAndTypedSlogan() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(a.findViewById(R.id.wordmark) instanceof WordmarkView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String typed = ((TextView) a.findViewById(R.id.tvLineA)).getText().toString();
        assertTrue(typed, typed.startsWith("一个 NORVOZA"));
    }

    private static String settledError(LoginActivity a, int focusedId) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View focus = a.getWindow().getDecorView().findFocus();
        assertEquals(focusedId, focus == null ? View.NO_ID : focus.getId());
        return error(a);
    }

    @Test public void formChecksComeBeforeAnyRequestAndTheirErrorsStay() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        assertEquals("请先填写用户名和密码", settledError(submit(false, "", ""), View.NO_ID));
        assertEquals("用户名需 2-20 位", settledError(submit(false, "a", "secret12"), R.id.etUsername));
        assertEquals("密码至少 6 位", settledError(submit(false, "ab", "12345"), R.id.etPassword));
    }

    @Test public void registerOpensMainAndATakenNameShowsTheServersError() throws Exception {
        LoginActivity a = submit(true, "alice", "secret12");
        until(a::isFinishing);
        assertEquals(MainActivity.class.getName(), started(a));
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("alice", Prefs.username(app));
        assertTrue(Prefs.loggedIn(app));

        Prefs.clearBinding(app);
        LoginActivity again = submit(true, "alice", "secret12");
        until(() -> error(again) != null);
        assertEquals("用户名已被占用", error(again));
    }

    @Test public void wrongPasswordShowsTheServersErrorAndTheRightOneSignsIn() throws Exception {
        LoginActivity reg = submit(true, "carol", "secret12");
        until(reg::isFinishing);
        Prefs.clearBinding(app);

        LoginActivity wrong = submit(false, "carol", "wrong123");
        until(() -> error(wrong) != null);
        assertEquals("用户名或密码错误", error(wrong));
        assertFalse(Prefs.loggedIn(app));

        LoginActivity right = submit(false, "carol", "secret12");
        until(right::isFinishing);
        assertEquals(MainActivity.class.getName(), started(right));
    }

    @Test public void networkFailureShowsTheNetworkError() throws Exception {
        Prefs.set(app, "server", "http://127.0.0.1:1");
        LoginActivity a = submit(false, "alice", "secret12");
        until(() -> error(a) != null);
        assertEquals("网络异常，请检查网络后重试", error(a));
    }

    @Test public void signingInToAnotherPairClearsTheStoreAndTheSamePairKeepsIt() throws Exception {
        App application = (App) app;
        application.db.insert(Msg.create("sms", "out", "1", "old pair", 0), true);
        LoginActivity reg = submit(true, "dave", "secret12");
        until(reg::isFinishing);
        assertEquals(0, application.db.count());

        application.db.insert(Msg.create("sms", "out", "1", "same pair", 0), true);
        Prefs.clearBinding(app);
        LoginActivity login = submit(false, "dave", "secret12");
        until(login::isFinishing);
        assertEquals(1, application.db.count());
    }

    @Test public void eyeShowsAndHidesThePassword() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText pass = a.findViewById(R.id.etPassword);
        View eye = a.findViewById(R.id.btnEye);
        eye.performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pass.getInputType() & InputType.TYPE_MASK_VARIATION);
        eye.performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, pass.getInputType() & InputType.TYPE_MASK_VARIATION);
    }

    @Test public void aSignedInLaunchSkipsTheForm() {
        Prefs.set(app, "token", "t");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), started(a));
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}
