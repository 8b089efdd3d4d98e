/*
 * Runs the main screen: a home page with connection status, device count, sync summary and the 30
 * most recent messages, plus a settings page inflated into the same window and swapped in by a
 * two-tab bottom bar. onCreate sends users who are not logged in to LoginActivity. Otherwise it
 * binds views, registers a receiver for status, device and data broadcasts, asks for permissions
 * and starts the sync service. Broadcasts update the status header, the device line or the message
 * list, and onResume re-reads preferences, recreating the activity when the dark-mode choice
 * changed. The selected tab survives through the saved bundle and the App object's pageSettings
 * flag, and the splash plays once per App instance.
 */
package com.norvoza.msgsync;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 控制台 + 设置，同一页内切换。 */
public class MainActivity extends Activity {

    // 主页内容
    private View pageHome;
    private TextView tvStatus, tvDetail, tvDevices, tvUser, tvPending;
    private TextView tvSyncSummary, tvWarn;
    private View warnRow;
    private SignalView signal;
    private View rowSync;
    private View emptyBlock;
    private LinearLayout messageList;
    // 设置内容（独立 XML：view_settings.xml）
    private View settingsView;
    private ScrollView settingsScroll;
    private LinearLayout settingsCards;
    private TextView tvAccountName, tvAccountUser, tvAccountAvatar;
    private View rowSyncEntry, rowAlertsEntry, rowAppearanceEntry, rowPermEntry, rowConnEntry;
    // 底部导航
    private View navHost, navUnderline, navHome, navSettings;
    private ImageView navHomeIcon, navSettingsIcon;
    private TextView navHomeText, navSettingsText;
    // 品牌徽标
    private WordmarkView wmTab, wmSplash, wmEmpty;
    private View splashLayer;

    /**
     * Application object shared across activity instances; it holds the database plus the
     * splashShown and pageSettings flags.
     */
    private App app;
    /**
     * Dark-mode preference as it was at creation; onResume recreates the activity when the stored
     * value no longer matches.
     */
    private boolean appliedDark;
    /**
     * Written to the saved bundle so a recreated activity reopens on the settings tab.
     */
    private boolean showSettings = false;
    /**
     * switchPage ignores taps on the tab already at this index, and the layout listener re-places
     * the underline from it.
     */
    private int navIndex = 0; // 0=首页, 1=设置
    /**
     * Ids of the message rows currently in messageList, in display order; refreshMessages compares
     * each new query against it to skip or limit rebuilding.
     */
    private final List<String> renderedIds = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Time of day for messages from today; MD adds month and day for other days, with no year.
     */
    private final SimpleDateFormat HM = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final SimpleDateFormat MD = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtil.apply(this);
        super.onCreate(savedInstanceState);
        // Without a login the activity hands off to LoginActivity and returns before any view or
        // receiver is set up, which is why onDestroy guards the unregister call.
        if (!Prefs.loggedIn(this)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        app = (App) getApplicationContext();
        appliedDark = Prefs.darkMode(this);
        bindViews();
        bindHeader();
        bindSettings();
        bindNav();
        registerStatusReceiver();
        requestPerms();
        // The first load forces a full rebuild with every row animated.
        refreshMessages(true);
        refreshStates();
        SyncService.start(this);

        // Settings opens at start if asked by the launching intent, by the saved bundle, or by the
        // App-wide flag left by switchPage.
        boolean open = getIntent().getBooleanExtra("openSettings", false)
                || (savedInstanceState != null && savedInstanceState.getBoolean("showSettings", false))
                || app.pageSettings;
        if (open) {
            showSettings = true;
            navIndex = 1;
            pageHome.setVisibility(View.GONE);
            settingsView.setVisibility(View.VISIBLE);
            // paintNav(0, 1) colours the settings tab as active; the underline is placed in a
            // posted task because navHost has no width before layout.
            paintNav(0, 1);
            navHost.post(() -> placeUnderline(1, false));
            playTabWordmark();
        } else {
            playEntrance();
        }
        // The splash runs only on a fresh start, not after recreation, and only once per App
        // instance since splashShown is set right after.
        if (savedInstanceState == null && !app.splashShown) {
            playSplash();
        } else if (splashLayer != null) {
            splashLayer.setVisibility(View.GONE);
        }
        if (app != null) app.splashShown = true;
    }

    /** 品牌标识：冷启动一次性开场，播放后淡出。 */
    private void playSplash() {
        if (splashLayer == null || wmSplash == null) return;
        splashLayer.setAlpha(1f);
        splashLayer.setVisibility(View.VISIBLE);
        wmSplash.setSpeed(2.1f);
        wmSplash.playOnce();
        // Waits 1360 ms for the mark to play, then fades the layer over 300 ms, so the splash
        // lasts about 1.66 s in total.
        long hold = 220 + 1140; // 播放时长加短停
        splashLayer.postDelayed(() -> {
            // Skips the fade when the activity is already finishing by the end of the wait.
            if (isFinishing()) return;
            splashLayer.animate().alpha(0f).setDuration(300).setInterpolator(Ui.EASE_OUT)
                    .withEndAction(() -> {
                        splashLayer.setVisibility(View.GONE);
                        wmSplash.stop();
                    }).start();
        }, hold);
    }

    private void bindViews() {
        pageHome = findViewById(R.id.pageHome);
        // 设置页独立为 view_settings.xml，此处 inflate 并挂入容器。
        LayoutInflater inflater = LayoutInflater.from(this);
        // With attachToRoot true the layout is added to the container and the container itself is
        // returned, so hiding settingsView hides the whole settings page.
        settingsView = inflater.inflate(R.layout.view_settings,
                findViewById(R.id.settingsContainer), true);
        settingsView.setVisibility(View.GONE);
        settingsScroll = settingsView.findViewById(R.id.settingsScroll);

        navHost = findViewById(R.id.navHost);
        navUnderline = findViewById(R.id.navUnderline);
        navHome = findViewById(R.id.navHome);
        navSettings = findViewById(R.id.navSettings);
        navHomeIcon = findViewById(R.id.navHomeIcon);
        navSettingsIcon = findViewById(R.id.navSettingsIcon);
        navHomeText = findViewById(R.id.navHomeText);
        navSettingsText = findViewById(R.id.navSettingsText);

        tvStatus = findViewById(R.id.tvStatus);
        tvDetail = findViewById(R.id.tvDetail);
        tvDevices = findViewById(R.id.tvDevices);
        tvUser = findViewById(R.id.tvUser);
        tvPending = findViewById(R.id.tvPending);
        tvSyncSummary = findViewById(R.id.tvSyncSummary);
        tvWarn = findViewById(R.id.tvWarn);
        warnRow = findViewById(R.id.warnRow);
        rowSync = findViewById(R.id.rowSync);
        emptyBlock = findViewById(R.id.emptyBlock);
        signal = findViewById(R.id.signal);
        messageList = findViewById(R.id.messageList);
        splashLayer = findViewById(R.id.splashLayer);
        wmSplash = findViewById(R.id.wmSplash);
        // wmEmpty is looked up inside emptyBlock and the settings widgets inside settingsView, so
        // those parents must be bound first.
        wmEmpty = emptyBlock.findViewById(R.id.wmEmpty);
        settingsCards = settingsView.findViewById(R.id.settingsCards);
        wmTab = settingsView.findViewById(R.id.wmTab);
        tvAccountName = settingsView.findViewById(R.id.tvAccountName);
        tvAccountUser = settingsView.findViewById(R.id.tvAccountUser);
        tvAccountAvatar = settingsView.findViewById(R.id.tvAccountAvatar);
    }

    private void bindHeader() {
        String username = Prefs.username(this);
        // Falls back to the username when no display name is stored.
        String name = Prefs.displayName(this).isEmpty() ? username : Prefs.displayName(this);
        tvUser.setText("@" + username);
        tvAccountUser.setText("账户：" + maskUser(username));
        tvAccountName.setText(name);
        // The avatar letter is the first character of the name, uppercased, or R when the name is
        // empty.
        tvAccountAvatar.setText(name.isEmpty() ? "R" : name.substring(0, 1).toUpperCase(Locale.getDefault()));
        tvUser.setOnClickListener(v -> openAccount());
        Ui.press(tvUser);
    }

    /** 账户 id 掩码；较长时保留首尾两位。 */
    private String maskUser(String u) {
        // Examples: "ab" gives a***, "abcde" gives a****, "abcdefg" gives ab****fg; null or empty
        // gives a dash.
        if (u == null || u.isEmpty()) return "—";
        int n = u.length();
        if (n <= 2) return u.charAt(0) + "***";
        if (n <= 5) return u.charAt(0) + "****";
        return u.substring(0, 2) + "****" + u.substring(n - 2);
    }

    /** 切到设置页时播放一次品牌标识。 */
    private void playTabWordmark() {
        if (wmTab == null) return;
        wmTab.setSpeed(1.35f);
        // Starts transparent and fades in over 260 ms while the mark plays at 1.35x speed.
        wmTab.setAlpha(0f);
        wmTab.playOnce();
        wmTab.animate().alpha(1f).setDuration(260).start();
    }

    private void bindSettings() {
        View rowAccount = settingsView.findViewById(R.id.rowAccount);
        rowAccount.setOnClickListener(v -> openAccount());
        Ui.press(rowAccount);

        // 构建两组设置行 + 退出。
        settingsCards.removeAllViews();
        LinearLayout g1 = Cards.group(settingsCards);
        // Each row starts with a dash as its value; refreshStates later fills in live values
        // through the row views kept in these fields.
        rowSyncEntry = Cards.row(g1, 0xFFF0913A, R.drawable.ic_chat_line, "同步内容", "短信、来电与应用通知", "—",
                v -> openDetail("sync"));
        Cards.divider(g1);
        rowAlertsEntry = Cards.row(g1, 0xFF2F7CF6, R.drawable.ic_bell_line, "提醒与通知", "横幅、声音与震动", "—",
                v -> openDetail("alerts"));

        LinearLayout g2 = Cards.group(settingsCards);
        rowAppearanceEntry = Cards.row(g2, 0xFF77839A, R.drawable.ic_tune_line, "外观", "深空与晨纸两套配色", "—",
                v -> openDetail("appearance"));
        Cards.divider(g2);
        rowPermEntry = Cards.row(g2, 0xFF7C5CFF, R.drawable.ic_shield, "权限与保活", "系统权限、电池与自启动", "—",
                v -> openDetail("permissions"));
        Cards.divider(g2);
        rowConnEntry = Cards.row(g2, 0xFF17B26A, R.drawable.ic_device, "测试与连接", "测试消息、服务节点与重连", "—",
                v -> openDetail("advanced"));

        Cards.action(settingsCards, "退出登录", ThemeUtil.color(this, R.attr.rDanger), v -> logout());

        // 「同步内容」是常用项目，摘要行亦可直接进入
        rowSync.setOnClickListener(v -> openDetail("sync"));
        Ui.press(rowSync);
        // The warning row opens the system notification settings for this app.
        warnRow.setOnClickListener(v -> openNotificationSettings());
    }

    /** 打开设置子页。 */
    private void openDetail(String page) {
        // The page extra carries one of the keys passed by the setting rows: sync, alerts,
        // appearance, permissions or advanced.
        startActivity(new Intent(this, DetailActivity.class).putExtra("page", page));
        overridePendingTransition(0, 0);
    }

    private void click(int id, Runnable r) {
        View v = findViewById(id);
        // Ids missing from the current layout are ignored.
        if (v == null) return;
        Ui.press(v);
        v.setOnClickListener(x -> r.run());
    }

    private void openAccount() {
        startActivity(new Intent(this, AccountActivity.class));
        overridePendingTransition(0, 0); // 关闭系统切换动画
    }

    private void bindNav() {
        Ui.press(navHome);
        Ui.press(navSettings);
        navHome.setOnClickListener(v -> switchPage(true));
        navSettings.setOnClickListener(v -> switchPage(false));
        // 视口宽度就绪后落位下划线（layout 完成时回调）
        navHost.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) ->
                placeUnderline(navIndex, false));
        // Together with the layout listener, this places the underline once navHost has a width;
        // both skip animation so a relayout snaps it to the current tab.
        navHost.post(() -> placeUnderline(navIndex, false));
    }

    /** 下划线：滑行 + 微回弹（scaleX 0.62→1.0）。 */
    private void placeUnderline(int idx, boolean animate) {
        // Returns until navHost has been measured.
        if (navHost.getWidth() == 0 || navUnderline == null) return;
        float slot = navHost.getWidth() / 2f;
        // Centres the underline in its half: with a 400 px bar and a 40 px underline, tab 1 gives
        // slot 200 and x = 200 + 80 = 280.
        float x = idx * slot + (slot - navUnderline.getWidth()) / 2f;
        // Cancelling first stops a running slide, so a quick second tap starts from the current
        // position.
        navUnderline.animate().cancel();
        if (animate) {
            navUnderline.animate().translationX(x).setDuration(340).setInterpolator(Ui.EASE_OUT).start();
            // 微回弹：缩到 0.62 再弹回
            navUnderline.setScaleX(0.62f);
            navUnderline.animate().scaleX(1f).setDuration(380).setInterpolator(Ui.EASE_OUT).start();
        } else {
            navUnderline.setTranslationX(x);
            navUnderline.setScaleX(1f);
        }
    }

    private void switchPage(boolean toHome) {
        int target = toHome ? 0 : 1;
        // Taps on the already active tab do nothing.
        if (navIndex == target) return;
        // The App flag lets a new instance of this activity reopen on the same tab.
        if (app != null) app.pageSettings = !toHome;
        showSettings = !toHome;
        int prev = navIndex;
        navIndex = target;
        placeUnderline(target, true);
        paintNav(prev, target);

        View enter = toHome ? pageHome : settingsView;
        View exit = toHome ? settingsView : pageHome;
        // dir is 1 when going to settings: the entering page starts 22 dp to the right and the
        // leaving page slides 16 dp left; going home mirrors this.
        final int dir = toHome ? -1 : 1; // 左右推动方向

        // 进入：淡入 + 由侧滑入；退出：淡出 + 向侧滑出
        enter.setVisibility(View.VISIBLE);
        enter.setAlpha(0f);
        enter.setTranslationX(Ui.dp(this, 22) * dir);
        enter.animate().alpha(1f).translationX(0).setDuration(300).setInterpolator(Ui.EASE_OUT).start();
        exit.animate().alpha(0f).translationX(-Ui.dp(this, 16) * dir).setDuration(180)
                .setInterpolator(Ui.EASE_OUT).withEndAction(() -> {
                    // Resetting alpha and offset after hiding leaves the page ready to be shown by
                    // the next switch.
                    exit.setVisibility(View.GONE);
                    exit.setAlpha(1f);
                    exit.setTranslationX(0);
                }).start();

        if (!toHome) { // 进入设置页播放一次品牌标识
            playTabWordmark();
            // States are refreshed on each visit so the setting rows show current values, and the
            // scroll returns to the top.
            refreshStates();
            if (settingsScroll != null) settingsScroll.scrollTo(0, 0);
        }
    }

    /** 颜色插值 + 图标补间（选中态微放大、上浮）。 */
    private void paintNav(int prev, int now) {
        // Each tab blends from its old colour to its new one; only a tab whose state flips
        // actually animates colour.
        int accent = ThemeUtil.color(this, R.attr.rAccent2);
        int muted = ThemeUtil.color(this, R.attr.rText3);
        animateTab(navHomeIcon, navHomeText, prev == 0 ? accent : muted, now == 0 ? accent : muted, now == 0);
        animateTab(navSettingsIcon, navSettingsText, prev == 1 ? accent : muted, now == 1 ? accent : muted, now == 1);
    }

    private void animateTab(ImageView icon, TextView label, int from, int to, boolean active) {
        // When the colour changes it is blended from old to new over 260 ms; otherwise it is set
        // at once.
        if (from != to) {
            ValueAnimator vc = ValueAnimator.ofFloat(0f, 1f);
            vc.setDuration(260);
            vc.setInterpolator(Ui.EASE_OUT);
            ArgbEvaluator eval = new ArgbEvaluator();
            vc.addUpdateListener(a -> {
                int c = (int) eval.evaluate((float) a.getAnimatedValue(), from, to);
                icon.setColorFilter(c);
                label.setTextColor(c);
            });
            vc.start();
        } else {
            icon.setColorFilter(to);
            label.setTextColor(to);
        }
        // The active icon ends at full alpha, 1.08 scale and 1 dp higher, and the inactive one at
        // 0.55 alpha; labels end at 1 and 0.72 alpha.
        icon.animate().alpha(active ? 1f : 0.55f)
                .scaleX(active ? 1.08f : 1f).scaleY(active ? 1.08f : 1f)
                .translationY(active ? -Ui.dp(this, 1) : 0f)
                .setDuration(280).setInterpolator(Ui.EASE_OUT).start();
        label.animate().alpha(active ? 1f : 0.72f).setDuration(220).setInterpolator(Ui.EASE_OUT).start();
    }

    /** 主页内容阶梯入场（一次）。 */
    private void playEntrance() {
        // paintNav(0, 0) gives both tabs their final colours without a colour animation.
        paintNav(0, 0);
        placeUnderline(0, false);
        View home = findViewById(R.id.homeContent);
        if (!(home instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) home;
        int idx = 0;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            // The empty block and the message list are skipped here; rows get their own reveal in
            // refreshMessages.
            if (c == emptyBlock || c.getId() == R.id.messageList) continue;
            // Delays step by 45 ms and are capped at 315 ms, so the 8th and later children all
            // start together.
            Ui.reveal(c, Math.min(idx, 7) * 45L);
            idx++;
        }
        // The empty block appears 60 ms after the last stepped child, and only when there are no
        // message rows.
        if (messageList.getChildCount() == 0) {
            Ui.reveal(emptyBlock, Math.min(idx, 7) * 45L + 60);
        }
    }

    // —— 状态 ——
    private void applyStatus(String state, String detail) {
        String title, sub;
        int col;
        boolean flow;
        // Any state other than online, connecting or unbound, including null, is shown as
        // disconnected.
        if ("online".equals(state)) {
            col = ThemeUtil.color(this, R.attr.rOk); title = "实时同步"; sub = "双向通道已建立"; flow = true;
        } else if ("connecting".equals(state)) {
            col = ThemeUtil.color(this, R.attr.rAccent); title = "正在连接"; sub = "正在建立双向通道…"; flow = false;
        } else if ("unbound".equals(state)) {
            col = ThemeUtil.color(this, R.attr.rText3); title = "未登录"; sub = "请先登录 NOVA Account"; flow = false;
        } else {
            col = ThemeUtil.color(this, R.attr.rDanger); title = "已断开"; sub = "网络中断，正在自动重连…"; flow = false;
        }
        signal.setBarColor(col);
        signal.setActive(flow);
        Ui.swapText(tvStatus, title);
        // The broadcast detail replaces the fixed subtitle only in the offline state and only when
        // it is not empty.
        String text = (detail != null && !detail.isEmpty() && "offline".equals(state)) ? detail : sub;
        Ui.swapText(tvDetail, text);
    }

    private void applyDevices(int total, int online) {
        // Examples: total 3 and online 2 reads as all online; total 1 and online 0 as waiting for
        // the peer; total 1 and online 1 falls through to 1 online; total 0 or less shows a dash.
        if (total <= 0) {
            tvDevices.setText("— 台设备");
        } else if (total >= 2 && online >= total - 1) {
            // 在线数比总数少一台也视为全部在线
            tvDevices.setText(total + " 台设备 · 全部在线");
        } else if (online == 0) {
            tvDevices.setText(total + " 台设备 · 等待对端");
        } else {
            tvDevices.setText(total + " 台设备 · " + online + " 台在线");
        }
    }

    /** 同步摘要：开启项拼接（短信 · 来电 · 通知）。 */
    private String summaryText() {
        StringBuilder sb = new StringBuilder();
        // Example: with SMS and notifications on and calls off the result is 短信 · 通知; a separator
        // is added only after a first item.
        if (Prefs.syncSms(this)) sb.append("短信");
        if (Prefs.syncCall(this)) sb.append(sb.length() > 0 ? " · 来电" : "来电");
        if (Prefs.syncNotif(this)) sb.append(sb.length() > 0 ? " · 通知" : "通知");
        return sb.length() == 0 ? "全部关闭" : sb.toString();
    }

    /** 摘要行按当前选择重算（全部关闭时用警示色）。 */
    private void refreshSummary() {
        String s = summaryText();
        // All-off is detected by comparing with the same literal that summaryText returns, so the
        // two must change together.
        boolean off = "全部关闭".equals(s);
        tvSyncSummary.setText(s);
        tvSyncSummary.setTextColor(ThemeUtil.color(this, off ? R.attr.rDanger : R.attr.rText2));
    }

    private void refreshStates() {
        refreshSummary();
        // Alerts.ready decides whether the warning row shows; Alerts.enabled then picks which
        // reason is given.
        boolean ok = Alerts.ready(this);
        warnRow.setVisibility(ok ? View.GONE : View.VISIBLE);
        if (!ok) {
            tvWarn.setText(Alerts.enabled(this)
                    ? "通知横幅已被关闭，另一台的消息不会弹出提醒"
                    : "未授予通知权限，另一台的消息不会弹出提醒");
        }
        if (rowSyncEntry != null) {
            // The same all-off literal picks the danger colour for the settings entry.
            String s = summaryText();
            Cards.setValue(rowSyncEntry, s);
            Cards.setValueColor(rowSyncEntry, ThemeUtil.color(this,
                    "全部关闭".equals(s) ? R.attr.rDanger : R.attr.rText3));
        }
        if (rowAlertsEntry != null) {
            Cards.setValue(rowAlertsEntry, ok ? "已开启" : "已关闭");
            Cards.setValueColor(rowAlertsEntry, ThemeUtil.color(this, ok ? R.attr.rOk : R.attr.rDanger));
        }
        if (rowAppearanceEntry != null) {
            Cards.setValue(rowAppearanceEntry, Prefs.darkMode(this) ? "深空" : "晨纸");
        }
        if (rowPermEntry != null) {
            // Only the SMS receive, SMS read and phone state permissions count here; the call log
            // and notification permissions asked for in requestPerms do not.
            boolean basePerm = basePermissions();
            Cards.setValue(rowPermEntry, basePerm ? "已授予" : "待授予");
            Cards.setValueColor(rowPermEntry, ThemeUtil.color(this, basePerm ? R.attr.rText3 : R.attr.rDanger));
        }
        if (rowConnEntry != null) {
            // The connection row reflects the stored last_state preference, not the most recent
            // broadcast.
            boolean up = "已连接".equals(stateText());
            Cards.setValue(rowConnEntry, up ? "已连接" : "未连接");
            Cards.setValueColor(rowConnEntry, ThemeUtil.color(this, up ? R.attr.rOk : R.attr.rText3));
        }
    }

    /** 最近一次连接状态的中文描述。 */
    private String stateText() {
        // Maps online, connecting and offline; any other or missing value reads as unknown.
        String s = Prefs.get(this, "last_state", "");
        return "online".equals(s) ? "已连接" : "connecting".equals(s) ? "正在连接"
                : "offline".equals(s) ? "未连接" : "未知";
    }

    private boolean basePermissions() {
        String[] p = {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE};
        for (String s : p) {
            if (ContextCompat.checkSelfPermission(this, s) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    private boolean notifAccessEnabled() {
        try {
            // Looks for this package name in the secure-settings list of enabled notification
            // listeners; any exception counts as not enabled.
            String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
            return flat != null && flat.contains(getPackageName());
        } catch (Throwable t) {
            return false;
        }
    }

    private void updatePending() {
        int n = app.db.pendingCount();
        // With nothing pending the text is cleared; the colour is set only when there is a count.
        tvPending.setText(n > 0 ? "待发 " + n : "");
        if (n > 0) tvPending.setTextColor(ThemeUtil.color(this, R.attr.rText2));
    }

    // —— 消息列表 ——
    private void refreshMessages(boolean animateInitial) {
        // Loads the 30 most recent messages; their ids are compared with renderedIds to decide how
        // much to rebuild.
        List<Msg> recent = app.db.recent(30);
        List<String> ids = new ArrayList<>(recent.size());
        for (Msg m : recent) ids.add(m.id);

        // The empty block and its looping mark follow the query even when the rows below are left
        // as they are.
        emptyBlock.setVisibility(recent.isEmpty() ? View.VISIBLE : View.GONE);
        // 空态时循环播放品牌标识，有消息时停止
        if (wmEmpty != null) {
            if (recent.isEmpty()) {
                // The loop starts only if it is not already playing, so repeated refreshes do not
                // restart it.
                if (!wmEmpty.isPlaying()) {
                    wmEmpty.setSpeed(0.9f);
                    wmEmpty.playLoop();
                }
            } else wmEmpty.stop();
        }
        updatePending();

        // A non-forced refresh that finds the same ids in the same order keeps the existing rows.
        if (!animateInitial && ids.equals(renderedIds)) return;

        // 数出开头与已渲染列表同位不一致的条数；新列表不短于已渲染列表且尾部与之一致时，
        // 只在头部插入行；强刷（animateInitial=true）一律全量重建。
        int changed = 0;
        // Example: renderedIds empty and recent holding a and b: both positions count as changed,
        // changed is 2, the empty tail matches, and both rows are inserted at the head.
        while (changed < recent.size()
                && (changed >= renderedIds.size()
                || !recent.get(changed).id.equals(renderedIds.get(changed)))) changed++;
        boolean prependAtHead = !animateInitial
                && changed > 0
                && (recent.size() >= renderedIds.size())
                && ids.subList(recent.size() - renderedIds.size(), recent.size()).equals(renderedIds);

        if (prependAtHead) {
            // Inserting from index changed-1 down to 0 at position 0 leaves the new rows in query
            // order; row i is revealed after i*40 ms.
            for (int i = changed - 1; i >= 0; i--) {
                View row = LayoutInflater.from(this).inflate(R.layout.item_message, messageList, false);
                bindMessage(row, recent.get(i));
                messageList.addView(row, 0);
                Ui.reveal(row, i * 40L);
            }
            // Rows past the new list size are removed from the bottom, so the view count matches
            // recent.
            while (messageList.getChildCount() > recent.size()) {
                messageList.removeViewAt(messageList.getChildCount() - 1);
            }
        } else {
            messageList.removeAllViews();
            int idx = 0;
            for (Msg m : recent) {
                View row = LayoutInflater.from(this).inflate(R.layout.item_message, messageList, false);
                bindMessage(row, m);
                messageList.addView(row);
                // In a rebuild only the first changed rows animate, unless the refresh is forced;
                // delays cap at 270 ms.
                if (idx < changed || animateInitial) {
                    Ui.reveal(row, Math.min(idx, 6) * 45L);
                }
                idx++;
            }
        }
        // renderedIds is replaced after the views are built, so it matches what was just drawn.
        renderedIds.clear();
        renderedIds.addAll(ids);
    }

    private void bindMessage(View row, Msg m) {
        ImageView icon = row.findViewById(R.id.mIcon);
        ImageView dir = row.findViewById(R.id.mDir);
        TextView src = row.findViewById(R.id.mSource);
        TextView body = row.findViewById(R.id.mBody);
        TextView time = row.findViewById(R.id.mTime);
        TextView tag = row.findViewById(R.id.mTag);
        TextView from = row.findViewById(R.id.mFrom);
        View wrap = row.findViewById(R.id.mRow);

        String tm;
        int res;
        // sms and call map to their own icon and label; any other type, notification included,
        // uses the bell and 通知.
        if ("sms".equals(m.type)) { res = R.drawable.ic_chat_line; tm = "短信"; }
        else if ("call".equals(m.type)) { res = R.drawable.ic_call_line; tm = "来电"; }
        else { res = R.drawable.ic_bell_line; tm = "通知"; }
        icon.setImageResource(res);
        icon.setColorFilter(ThemeUtil.color(this, R.attr.rAccent));

        String s = m.source == null ? "" : m.source;
        // Notification sources are turned into app labels through Labels.appName; the type label
        // is used when the source ends up empty.
        if ("notification".equals(m.type)) s = Labels.appName(this, s);
        src.setText(s.isEmpty() ? tm : s);
        body.setText(m.body == null || m.body.isEmpty() ? "（无内容）" : m.body);
        time.setText(fmtTime(m.ts));
        tag.setText(tm);

        // 出站且来源为本机或无来源设备：本机发出；否则：来自另一台
        boolean self = m.fromDevice != null && m.fromDevice.equals(Prefs.deviceId(this));
        // Example: dir out with fromDevice set to some other device's id counts as incoming and
        // shows 来自另一台设备.
        boolean out = "out".equals(m.dir) && (self || m.fromDevice == null || m.fromDevice.isEmpty());
        dir.setImageResource(out ? R.drawable.ic_out : R.drawable.ic_in);
        dir.setColorFilter(ThemeUtil.color(this, out ? R.attr.rAccent2 : R.attr.rOk));
        from.setText(out ? "本机发出" : "来自另一台设备");

        Ui.press(wrap);
    }

    private String fmtTime(long ts) {
        Calendar now = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts);
        // Same year and day of year gives hours and minutes only; any other day adds month and
        // day, without the year.
        if (now.get(Calendar.YEAR) == c.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR)) {
            return HM.format(new Date(ts));
        }
        return MD.format(new Date(ts));
    }

    private void logout() {
        // The binding is cleared and the service stopped before LoginActivity starts; the
        // clear-task flags drop this activity and the rest of its task.
        Prefs.clearBinding(this);
        stopService(new Intent(this, SyncService.class));
        Intent i = new Intent(this, LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    private void requestPerms() {
        List<String> need = new ArrayList<>();
        String[] base = {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG};
        for (String s : base) {
            if (ContextCompat.checkSelfPermission(this, s) != PackageManager.PERMISSION_GRANTED) need.add(s);
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!need.isEmpty()) {
            // Request code 100 is not checked; onRequestPermissionsResult refreshes the states for
            // any result.
            ActivityCompat.requestPermissions(this, need.toArray(new String[0]), 100);
        }
    }

    private void openNotificationSettings() {
        try {
            // Tries the app notification settings screen first; if starting it throws, it falls
            // back to the app details screen, then to a toast.
            Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(i);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:" + getPackageName())));
            } catch (Exception ex) {
                toast("无法打开通知设置");
            }
        }
    }

    private void toast(String s) {
        // Posting through runOnUiThread makes this callable from any thread.
        runOnUiThread(() -> Toast.makeText(this, s, Toast.LENGTH_SHORT).show());
    }

    // —— 广播 ——
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if ("msgsync.STATUS".equals(action)) {
                String state = i.getStringExtra("state");
                // auth_failed ends this screen and clears the task for LoginActivity, skipping the
                // status update.
                if ("auth_failed".equals(state)) {
                    Toast.makeText(MainActivity.this, "账号已在其他设备登录，请重新登录", Toast.LENGTH_LONG).show();
                    Intent li = new Intent(MainActivity.this, LoginActivity.class);
                    li.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(li);
                    finish();
                    return;
                }
                applyStatus(state, i.getStringExtra("detail"));
            } else if ("msgsync.DEVICES".equals(action)) {
                // Missing counts default to 0, which applyDevices shows as a dash.
                applyDevices(i.getIntExtra("total", 0), i.getIntExtra("online", 0));
            } else if ("msgsync.DATA".equals(action)) {
                // Data broadcasts run a non-forced refresh, so an unchanged list is not redrawn.
                refreshMessages(false);
            }
        }
    };

    private void registerStatusReceiver() {
        IntentFilter f = new IntentFilter("msgsync.STATUS");
        f.addAction("msgsync.DEVICES");
        f.addAction("msgsync.DATA");
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(statusReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, f);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A changed dark-mode preference recreates the activity so the new theme applies; nothing
        // else runs in that case.
        if (Prefs.darkMode(this) != appliedDark) { recreate(); return; }
        // Header, states and messages are re-read each time the activity returns, since
        // preferences and data may have changed while it was hidden.
        bindHeader();
        refreshStates();
        refreshMessages(false);
        // Restarts the empty-state loop stopped in onPause, only while the empty block is showing.
        if (wmEmpty != null && wmEmpty.getVisibility() == View.VISIBLE
                && emptyBlock.getVisibility() == View.VISIBLE && !wmEmpty.isPlaying()) {
            wmEmpty.playLoop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 不可见时停止动画
        if (wmEmpty != null) wmEmpty.stop();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        refreshStates();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so a recreated activity reopens on settings.
        outState.putBoolean("showSettings", showSettings);
    }

    @Override
    protected void onDestroy() {
        if (wmEmpty != null) wmEmpty.stop();
        if (wmSplash != null) wmSplash.stop();
        // Drops any callbacks still queued on the main-thread handler.
        handler.removeCallbacksAndMessages(null);
        // Unregistering throws if onCreate returned early before registering, so the error is
        // swallowed.
        try { unregisterReceiver(statusReceiver); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
