package com.norvoza.msgsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.UserHandle;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static StandIn server;
    private static int users;
    private Application app;
    private Db db;

    @BeforeClass public static void startServer() throws Exception { server = new StandIn(); }
    @AfterClass public static void stopServer() throws Exception { server.stop(); }

    /** Each test's service is destroyed after it, so that no round of it runs into the next test. */
    private ServiceController<SyncService> service;

    private SyncService service() {
        service = Robolectric.buildService(SyncService.class).create();
        return service.get();
    }

    @After public void destroyService() {
        if (service != null) service.destroy();
    }

    @Before public void pointAtServer() {
        app = RuntimeEnvironment.getApplication();
        db = ((App) app).db;
        Prefs.set(app, "server", server.url);
    }

    /** Registers a new user as this device would, and returns the other device's token. */
    private String signInPair() throws Exception {
        JSONObject creds = new JSONObject().put("username", "bob" + (++users)).put("password", "secret12");
        JSONObject r = server.call("/api/auth/register", creds);
        for (String k : new String[]{"username", "pairId", "deviceId", "token"}) Prefs.set(app, k, r.getString(k));
        return server.call("/api/auth/login", creds.put("deviceLabel", "B")).getString("token");
    }

    private JSONObject syncOther(String token, JSONArray messages) throws Exception {
        return server.call("/api/sync", new JSONObject().put("token", token).put("since", 0).put("messages", messages));
    }

    /**
     * Runs one round through a start command. Idling the service's "sync" thread waits for that
     * round and for any scheduled one already running there, which the test clock may have let in.
     */
    private static void round(SyncService s, String state) {
        s.onStartCommand(new Intent(), 0, 1);
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if ("sync".equals(l.getThread().getName()) && l.getThread().isAlive()) shadowOf(l).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(state, Prefs.get(s, "last_state", ""));
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String rowText(MainActivity m, int index, int id) {
        LinearLayout list = m.findViewById(R.id.messageList);
        return ((TextView) list.getChildAt(index).findViewById(id)).getText().toString();
    }

    /** A GSM SMS-DELIVER PDU with a UCS-2 body. */
    private static Intent sms(String from, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int n = 0; n < parts.length; n++) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(0x00);
            o.write(0x04);
            o.write(from.length());
            o.write(0x81);
            String d = from.length() % 2 == 1 ? from + "F" : from;
            for (int i = 0; i < d.length(); i += 2) o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
            o.write(0x00);
            o.write(0x08);
            o.writeBytes(new byte[]{0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00});
            byte[] ud = parts[n].getBytes(StandardCharsets.UTF_16BE);
            o.write(ud.length);
            o.writeBytes(ud);
            pdus[n] = o.toByteArray();
        }
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp");
    }

    private List<Notification> alerts() {
        List<Notification> out = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (Alerts.CHANNEL.equals(n.getChannelId())) out.add(n);
        }
        return out;
    }

    private static StatusBarNotification posted(String pkg, boolean ongoing) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "x")
                .setContentTitle("张三").setContentText("晚上见").setOngoing(ongoing).build();
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, UserHandle.getUserHandleForUid(0), null, System.currentTimeMillis() + 60000);
    }

    @Test public void anSmsReachesTheOtherDeviceAndItsReplyIsShownAndAlerted() throws Exception {
        String other = signInPair();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        new SmsReceiver().onReceive(app, sms("10086", "hello ", "from A"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello from A", rowText(m, 0, R.id.mBody));
        assertEquals("本机发出", rowText(m, 0, R.id.mFrom));
        assertEquals("待发 1", text(m, R.id.tvPending));

        SyncService s = service();
        round(s, "online");
        assertEquals("", text(m, R.id.tvPending));
        assertEquals(1, db.maxSeq());
        JSONObject b = syncOther(other, new JSONArray().put(new JSONObject().put("id", "b1").put("type", "sms")
                .put("dir", "out").put("source", "10010").put("body", "hi from B").put("ts", db.recent(1).get(0).ts + 60000)));
        JSONObject got = b.getJSONArray("messages").getJSONObject(0);
        assertEquals("hello from A", got.getString("body"));
        assertEquals(Prefs.deviceId(app), got.getString("fromDevice"));

        round(s, "online");
        assertEquals("hi from B", rowText(m, 0, R.id.mBody));
        assertEquals("来自另一台设备", rowText(m, 0, R.id.mFrom));
        assertEquals("实时同步", text(m, R.id.tvStatus));
        assertEquals("2 台设备 · 全部在线", text(m, R.id.tvDevices));
        assertTrue((shadowOf(s).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        List<Notification> shown = alerts();
        assertEquals(1, shown.size());
        assertEquals("10010", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hi from B", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void callsAndOtherAppsNotificationsAreCapturedOnlyWhileTheirOptionIsOn() {
        Prefs.set(app, "token", "t1");
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        new CallReceiver().onReceive(app, ringing);
        new CallReceiver().onReceive(app, new Intent(ringing).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "13800000000"));
        NotifyListener listener = Robolectric.buildService(NotifyListener.class).create().get();
        listener.onNotificationPosted(posted("com.tencent.mm", false));
        listener.onNotificationPosted(posted("com.tencent.mm", true));
        listener.onNotificationPosted(posted(app.getPackageName(), false));

        List<Msg> p = db.pending(10);
        assertEquals(2, p.size());
        assertEquals("call", p.get(0).type);
        assertEquals("13800000000", p.get(0).source);
        assertEquals("notification", p.get(1).type);
        assertEquals("com.tencent.mm", p.get(1).source);
        assertEquals("张三：晚上见", p.get(1).body);
        assertEquals("out", p.get(1).dir);
        assertNotNull(shadowOf(app).getNextStartedService());

        Prefs.set(app, "syncSms", false);
        Prefs.set(app, "syncNotif", false);
        new SmsReceiver().onReceive(app, sms("10086", "x"));
        listener.onNotificationPosted(posted("com.tencent.mm", false));
        Prefs.set(app, "syncCall", false);
        new CallReceiver().onReceive(app, new Intent(ringing).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "1"));
        assertEquals(2, db.count());
    }

    @Test public void alertsFollowTheVibrationOptionAndNameTheSourceApp() {
        Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        Msg m = Msg.create("notification", "out", "com.tencent.mm", "晚上见", 0);
        Prefs.set(app, "alertVibrate", false);
        Alerts.notify(app, Collections.singletonList(m));
        assertFalse(shadowOf(v).isVibrating());
        Prefs.set(app, "alertVibrate", true);
        Alerts.notify(app, Collections.singletonList(m));
        assertTrue(shadowOf(v).isVibrating());
        Notification n = alerts().get(0);
        assertEquals("微信", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(Alerts.ready(app));
    }

    @Test public void anUnknownTokenEndsTheSignInOnTheLoginForm() throws Exception {
        signInPair();
        Prefs.set(app, "token", "not-a-token");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        SyncService s = service();
        round(s, "auth_failed");
        assertFalse(Prefs.loggedIn(app));
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertEquals("账号已在其他设备登录，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test public void aSignedOutStartStopsAsUnbound() {
        SyncService s = service();
        s.onStartCommand(new Intent(), 0, 1);
        assertEquals("unbound", Prefs.get(app, "last_state", ""));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test public void anUnreachableServerReadsOfflineUntilItIsBack() throws Exception {
        signInPair();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Prefs.set(app, "server", "http://127.0.0.1:1");
        SyncService s = service();
        round(s, "offline");
        assertEquals("已断开", text(m, R.id.tvStatus));
        assertEquals("无法连接服务节点，5 秒后重试", text(m, R.id.tvDetail));
        Prefs.set(app, "server", server.url);
        round(s, "online");
        assertEquals("实时同步", text(m, R.id.tvStatus));
    }
}
