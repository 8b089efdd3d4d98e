package com.norvoza.msgsync;

import static com.norvoza.msgsync.StandIn.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Application app;

    @Before public void signIn() {
        app = RuntimeEnvironment.getApplication();
        StandIn.signIn(app);
    }

    private MainActivity main() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    private static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** After the service's "online" broadcast, whether the bars' heights change over 20 frames. */
    private boolean pulsesOnline(SignalView signal) {
        Set<List<Float>> seen = new HashSet<>();
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            int frames = 20;
            @Override public void doFrame(long time) {
                seen.add(bars(signal));
                if (--frames > 0) Choreographer.getInstance().postFrameCallback(this);
            }
        });
        app.sendBroadcast(new Intent("msgsync.STATUS").setPackage(app.getPackageName()).putExtra("state", "online"));
        shadowOf(Looper.getMainLooper()).idle();
        return seen.size() > 1;
    }

    private static List<Float> bars(SignalView signal) {
        List<Float> heights = new ArrayList<>();
        signal.onDraw(new Canvas() {
            @Override public void drawRoundRect(float l, float t, float r, float b, float rx, float ry, Paint p) {
                heights.add(b - t);
            }
        });
        return heights;
    }

    @Test public void settingsTabListsTheFiveEntriesWithTheirValuesAndLogout() {
        MainActivity m = main();
        assertEquals("@alice", ((TextView) m.findViewById(R.id.tvUser)).getText().toString());
        View cards = m.findViewById(R.id.settingsCards);
        for (String s : new String[]{"同步内容", "提醒与通知", "外观", "权限与保活", "测试与连接",
                "短信 · 来电 · 通知", "已开启", "深空", "待授予", "未连接", "退出登录"}) {
            assertNotNull(s, find(cards, s));
        }
        m.findViewById(R.id.navSettings).performClick();
        assertTrue(app instanceof App && ((App) app).pageSettings);
    }

    @Test public void logoutEndsTheSignInAndReturnsToTheForm() {
        MainActivity m = main();
        find(m.findViewById(R.id.settingsCards), "退出登录").performClick();
        assertFalse(Prefs.loggedIn(app));
        assertEquals("p1", Prefs.pairId(app));
        assertEquals(LoginActivity.class.getName(), started(m));
        assertTrue(m.isFinishing());
    }

    @Test public void aSignedOutUserIsSentToLogin() {
        Prefs.clearBinding(app);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(m.isFinishing());
        assertEquals(LoginActivity.class.getName(), started(m));
    }

    @Test public void homeShowsTheEmptyStateThenTheNewestMessages() {
        MainActivity empty = main();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyBlock).getVisibility());

        Db db = ((App) app).db;
        for (int i = 1; i <= 31; i++) db.insert(Msg.create("sms", "out", "10086", "m" + i, i * 1000L), true);
        MainActivity m = main();
        LinearLayout list = m.findViewById(R.id.messageList);
        assertEquals(View.GONE, m.findViewById(R.id.emptyBlock).getVisibility());
        assertEquals(30, list.getChildCount());
        assertEquals("m31", ((TextView) list.getChildAt(0).findViewById(R.id.mBody)).getText().toString());
        assertEquals("本机发出", ((TextView) list.getChildAt(0).findViewById(R.id.mFrom)).getText().toString());
        assertEquals("待发 31", ((TextView) m.findViewById(R.id.tvPending)).getText().toString());
    }

    @Test public void theSignalPulsesWhileOnlineAlsoAfterItsViewIsReattached() {
        MainActivity m = main();
        SignalView signal = m.findViewById(R.id.signal);
        assertTrue(pulsesOnline(signal));
        ViewGroup row = (ViewGroup) signal.getParent();
        int at = row.indexOfChild(signal);
        row.removeView(signal);
        row.addView(signal, at);
        assertTrue(pulsesOnline(signal));
    }
}
