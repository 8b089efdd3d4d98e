package com.norvoza.msgsync;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * One settings page, chosen by the extra "page": sync, alerts, appearance, permissions or
 * advanced. Values that other screens or the system can change are read again on resume. Without
 * a page it is the bare frame (back control, title, cards) that AccountActivity fills.
 */
public class DetailActivity extends Activity {
    /** Granted means these three, as on the settings entry; READ_CALL_LOG is asked with them for the caller's number. */
    private static final String[] SMS_PHONE = {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.READ_PHONE_STATE};

    LinearLayout cards;
    private View bannerRow, permRow, accessRow, batteryRow, stateRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtil.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        View back = findViewById(R.id.btnBack);
        back.setOnClickListener(v -> finish());
        Ui.press(back);
        cards = findViewById(R.id.cards);
        String page = getIntent().getStringExtra("page");
        if ("sync".equals(page)) buildSync();
        else if ("alerts".equals(page)) buildAlerts();
        else if ("appearance".equals(page)) buildAppearance();
        else if ("permissions".equals(page)) buildPermissions();
        else if ("advanced".equals(page)) buildAdvanced();
    }

    void header(String title, String subtitle) {
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
        ((TextView) findViewById(R.id.tvSubtitle)).setText(subtitle);
    }

    private void option(LinearLayout g, String title, String subtitle, String key, boolean on) {
        Cards.toggle(g, title, subtitle, on, checked -> Prefs.set(this, key, checked));
    }

    private void buildSync() {
        header("同步内容", "短信、来电与应用通知");
        LinearLayout g = Cards.group(cards);
        option(g, "短信", "转发本机收到的短信", "syncSms", Prefs.syncSms(this));
        Cards.divider(g);
        option(g, "来电", "转发来电号码", "syncCall", Prefs.syncCall(this));
        Cards.divider(g);
        option(g, "通知", "转发其他应用的通知", "syncNotif", Prefs.syncNotif(this));
    }

    private void buildAlerts() {
        header("提醒与通知", "横幅、声音与震动");
        LinearLayout g = Cards.group(cards);
        bannerRow = Cards.row(g, 0xFF2F7CF6, R.drawable.ic_bell_line, "横幅通知", "另一台设备的消息弹出提醒", "—", v -> {
            Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            open(i, "无法打开通知设置");
        });
        LinearLayout g2 = Cards.group(cards);
        option(g2, "声音", "收到消息时播放提示音", "alertSound", Prefs.alertSound(this));
        Cards.divider(g2);
        option(g2, "震动", "收到消息时震动两下", "alertVibrate", Prefs.alertVibrate(this));
    }

    private void buildAppearance() {
        header("外观", "深空与晨纸两套配色");
        LinearLayout g = Cards.group(cards);
        theme(g, true, "深空", "深色，适合夜间");
        Cards.divider(g);
        theme(g, false, "晨纸", "浅色，适合白天");
    }

    private void theme(LinearLayout g, boolean dark, String title, String subtitle) {
        boolean current = Prefs.darkMode(this) == dark;
        View r = Cards.row(g, 0, 0, title, subtitle, current ? "当前" : "", v -> {
            if (Prefs.darkMode(this) == dark) return;
            Prefs.set(this, "darkMode", dark);
            // The page takes the new theme at once; MainActivity does on its next resume.
            recreate();
        });
        Cards.setValueColor(r, ThemeUtil.color(this, R.attr.rAccent));
    }

    private void buildPermissions() {
        header("权限与保活", "系统权限、电池与自启动");
        LinearLayout g = Cards.group(cards);
        permRow = Cards.row(g, 0xFF7C5CFF, R.drawable.ic_shield, "短信与电话", "接收短信，读取来电号码", "—",
                v -> requestPermissions(new String[]{SMS_PHONE[0], SMS_PHONE[1], SMS_PHONE[2], Manifest.permission.READ_CALL_LOG}, 101));
        Cards.divider(g);
        accessRow = Cards.row(g, 0xFF2F7CF6, R.drawable.ic_bell_line, "通知使用权", "读取其他应用的通知", "—",
                v -> open(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), "无法打开通知使用权设置"));
        Cards.divider(g);
        batteryRow = Cards.row(g, 0xFF17B26A, R.drawable.ic_device, "电池优化", "允许在后台持续同步", "—",
                v -> open(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri()), "无法打开电池设置"));
        Cards.divider(g);
        Cards.row(g, 0xFFF0913A, R.drawable.ic_tune_line, "自启动", "部分系统需要手动允许", "设置", v ->
                Sheet.choose(this, "自启动", "自启动没有统一的系统接口。请在系统设置里找到本应用，允许自启动与后台运行，以免同步中断。",
                        "取消", null, "应用详情",
                        () -> open(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri()), "无法打开应用详情")));
    }

    private void buildAdvanced() {
        header("测试与连接", "测试消息、服务节点与重连");
        LinearLayout g = Cards.group(cards);
        stateRow = Cards.row(g, 0xFF17B26A, R.drawable.ic_device, "连接状态", null, "—", null);
        Cards.divider(g);
        Cards.row(g, 0xFFF0913A, R.drawable.ic_chat_line, "测试消息", "向另一台设备发送一条测试通知", null, v -> {
            SyncService.capture(this, "notification", getPackageName(), "这是一条测试消息", 0);
            Sheet.info(this, "测试消息", "测试消息已加入待发队列，会在下一轮同步时发往另一台设备。");
        });
        Cards.divider(g);
        MarqueeView server = new MarqueeView(this);
        server.setText(Prefs.server(this));
        Cards.row(g, 0xFF77839A, R.drawable.ic_tune_line, "服务节点", "点按修改", null, v ->
                Sheet.prompt(this, "服务节点", "http://主机:端口", Prefs.server(this), value -> {
                    if (value.isEmpty()) {
                        Toast.makeText(this, "服务节点不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (value.equals(Prefs.server(this))) return;
                    Prefs.set(this, "server", value);
                    server.setText(value);
                    reconnect();
                }));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 20));
        lp.setMargins(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 12));
        g.addView(server, lp);
        Cards.divider(g);
        Cards.row(g, 0xFF2F7CF6, R.drawable.ic_bell_line, "重新连接", "重启同步服务", null, v -> {
            reconnect();
            Toast.makeText(this, "正在重新连接", Toast.LENGTH_SHORT).show();
        });
    }

    private void reconnect() {
        stopService(new Intent(this, SyncService.class));
        SyncService.start(this);
    }

    private Uri packageUri() { return Uri.parse("package:" + getPackageName()); }

    private void open(Intent i, String failure) {
        try {
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this, failure, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean granted() {
        for (String p : SMS_PHONE) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    private void show(View row, boolean good, String yes, String no) {
        Cards.setValue(row, good ? yes : no);
        Cards.setValueColor(row, ThemeUtil.color(this, good ? R.attr.rOk : R.attr.rDanger));
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    /** Reads again the values that the system settings or other screens may have changed. */
    private void refresh() {
        if (bannerRow != null) show(bannerRow, Alerts.ready(this), "已开启", "已关闭");
        if (permRow != null) show(permRow, granted(), "已授予", "待授予");
        if (accessRow != null) {
            String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
            show(accessRow, flat != null && flat.contains(getPackageName()), "已开启", "未开启");
        }
        if (batteryRow != null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            show(batteryRow, pm.isIgnoringBatteryOptimizations(getPackageName()), "不受限制", "受限制");
        }
        if (stateRow != null) {
            String s = Prefs.get(this, "last_state", "");
            show(stateRow, "online".equals(s), "已连接", "connecting".equals(s) ? "正在连接" : "未连接");
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        refresh();
    }
}
