package com.norvoza.msgsync;

import static com.norvoza.msgsync.StandIn.find;
import static com.norvoza.msgsync.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    private static StandIn server;
    private Application app;

    @BeforeClass public static void startServer() throws Exception { server = new StandIn(); }
    @AfterClass public static void stopServer() throws Exception { server.stop(); }

    @Before public void signIn() {
        app = RuntimeEnvironment.getApplication();
        StandIn.signIn(app);
    }

    /** Opens a page from its settings entry, as the main screen does. */
    private DetailActivity open(MainActivity m, String entry) {
        tap(m.findViewById(R.id.settingsCards), entry);
        Intent i = shadowOf(m).getNextStartedActivity();
        return Robolectric.buildActivity(DetailActivity.class, i).setup().get();
    }

    /** Clicks the Cards row that holds the text. */
    private static void tap(View root, String text) {
        ((View) find(root, text).getParent().getParent()).performClick();
    }

    private static void tap(Activity a, String text) { tap(a.findViewById(R.id.cards), text); }

    private static String value(Activity a, String title) {
        ViewGroup row = (ViewGroup) find(a.findViewById(R.id.cards), title).getParent().getParent();
        return ((TextView) row.findViewWithTag("value")).getText().toString();
    }

    private static View dialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return find(d.getWindow().getDecorView(), text);
    }

    @Test public void syncPageSwitchesFeedTheHomeSummary() {
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        DetailActivity d = open(mc.get(), "同步内容");
        assertEquals("同步内容", ((TextView) d.findViewById(R.id.tvTitle)).getText().toString());
        tap(d, "短信");
        assertFalse(Prefs.syncSms(app));
        mc.pause().resume();
        TextView summary = mc.get().findViewById(R.id.tvSyncSummary);
        assertEquals("来电 · 通知", summary.getText().toString());
        tap(d, "来电");
        tap(d, "通知");
        mc.pause().resume();
        assertEquals("全部关闭", summary.getText().toString());
        assertEquals(ThemeUtil.color(mc.get(), R.attr.rDanger), summary.getCurrentTextColor());
    }

    @Test public void alertsPageShowsTheBannerStateAndStoresSoundAndVibration() {
        DetailActivity d = open(Robolectric.buildActivity(MainActivity.class).setup().get(), "提醒与通知");
        assertEquals("已开启", value(d, "横幅通知"));
        tap(d, "横幅通知");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(d).getNextStartedActivity().getAction());
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        DetailActivity off = Robolectric.buildActivity(DetailActivity.class, d.getIntent()).setup().get();
        assertEquals("已关闭", value(off, "横幅通知"));
        tap(d, "声音");
        tap(d, "震动");
        assertFalse(Prefs.alertSound(app));
        assertFalse(Prefs.alertVibrate(app));
    }

    @Test public void appearancePageSwitchesToTheLightTheme() {
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        DetailActivity d = open(mc.get(), "外观");
        assertEquals("当前", value(d, "深空"));
        tap(d, "晨纸");
        assertFalse(Prefs.darkMode(app));
        mc.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(mc.get().findViewById(R.id.settingsCards), "晨纸"));
        assertEquals(0xFFF6F3EC, ThemeUtil.color(mc.get(), R.attr.rBg));
    }

    @Test public void permissionsPageRequestsAndShowsTheGrant() {
        ActivityController<DetailActivity> c = Robolectric.buildActivity(DetailActivity.class,
                new Intent(app, DetailActivity.class).putExtra("page", "permissions")).setup();
        DetailActivity d = c.get();
        assertEquals("待授予", value(d, "短信与电话"));
        tap(d, "短信与电话");
        assertEquals(Manifest.permission.READ_CALL_LOG, shadowOf(d).getLastRequestedPermission().requestedPermissions[3]);
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        c.pause().resume();
        assertEquals("已授予", value(d, "短信与电话"));
        tap(d, "通知使用权");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(d).getNextStartedActivity().getAction());
        tap(d, "电池优化");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(d).getNextStartedActivity().getAction());
        tap(d, "自启动");
        dialog("应用详情").performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(d).getNextStartedActivity().getAction());
    }

    @Test public void advancedPageQueuesATestMessageAndSetsTheServer() throws Exception {
        JSONObject creds = new JSONObject().put("username", "erin").put("password", "secret12");
        JSONObject r = server.call("/api/auth/register", creds);
        for (String k : new String[]{"pairId", "deviceId", "token"}) Prefs.set(app, k, r.getString(k));
        String other = server.call("/api/auth/login", creds).getString("token");
        Prefs.set(app, "server", "http://127.0.0.1:1");
        DetailActivity d = open(Robolectric.buildActivity(MainActivity.class).setup().get(), "测试与连接");

        tap(d, "测试消息");
        Msg m = ((App) app).db.pending(1).get(0);
        assertEquals("notification", m.type);
        assertEquals(app.getPackageName(), m.source);
        assertNotNull(dialog("测试消息已加入待发队列，会在下一轮同步时发往另一台设备。"));

        tap(d, "服务节点");
        ((EditText) dialog("http://127.0.0.1:1")).setText(" ");
        dialog("保存").performClick();
        assertEquals("服务节点不能为空", ShadowToast.getTextOfLatestToast());
        tap(d, "服务节点");
        ((EditText) dialog("http://127.0.0.1:1")).setText(server.url);
        dialog("保存").performClick();
        assertEquals(server.url, Prefs.server(app));
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        ServiceController<SyncService> s = Robolectric.buildService(SyncService.class).create();
        s.get().onStartCommand(new Intent(), 0, 1);
        until(() -> "online".equals(Prefs.get(app, "last_state", "")));
        s.destroy();
        JSONObject b = server.call("/api/sync", new JSONObject().put("token", other).put("since", 0));
        assertEquals("这是一条测试消息", b.getJSONArray("messages").getJSONObject(0).getString("body"));
    }

    @Test public void accountScreenShowsTheAccountAndLogsOut() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(R.id.rowAccount).performClick();
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
        View cards = a.findViewById(R.id.cards);
        for (String s : new String[]{"A", "alice", "@alice", Build.MODEL, "d1", "p1"}) assertNotNull(s, find(cards, s));
        find(cards, "退出登录").performClick();
        dialog("退出").performClick();
        assertFalse(Prefs.loggedIn(app));
        assertTrue(a.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
