package com.norvoza.msgsync;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** The signed-in account and this device, with 退出登录; a page in DetailActivity's frame. */
public class AccountActivity extends DetailActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        header("账户", "当前登录的账户与本机");

        String username = Prefs.username(this);
        String name = Prefs.displayName(this).isEmpty() ? username : Prefs.displayName(this);
        LinearLayout g = Cards.group(cards);
        TextView avatar = new TextView(this);
        avatar.setText(name.isEmpty() ? "R" : name.substring(0, 1).toUpperCase(Locale.getDefault()));
        avatar.setTextSize(26);
        avatar.setGravity(Gravity.CENTER);
        avatar.setTextColor(ThemeUtil.color(this, R.attr.rAccent));
        avatar.setBackgroundResource(R.drawable.bg_avatar);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 64), Ui.dp(this, 64));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = Ui.dp(this, 20);
        g.addView(avatar, lp);
        Cards.row(g, 0, 0, name, "@" + username, null, null).setPadding(Ui.dp(this, 16), Ui.dp(this, 12), 0, Ui.dp(this, 16));

        LinearLayout d = Cards.group(cards);
        Cards.row(d, 0xFF17B26A, R.drawable.ic_device, "本机", Prefs.deviceId(this), Build.MODEL, null);
        Cards.divider(d);
        Cards.row(d, 0xFF7C5CFF, R.drawable.ic_shield, "配对 ID", Prefs.pairId(this), null, null);

        Cards.action(cards, "退出登录", ThemeUtil.color(this, R.attr.rDanger), v ->
                Sheet.confirm(this, "退出登录", "退出后本机停止同步，已收到的消息仍保留在本机。", "退出", null, true, this::logout));
    }

    private void logout() {
        Prefs.clearBinding(this);
        stopService(new Intent(this, SyncService.class));
        Intent i = new Intent(this, LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
