package com.norvoza.msgsync;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/** Readable source names for package-like notification sources. */
public final class Labels {
    /**
     * Fallback names, used only when the package manager gives no label, for example when the app
     * isn't installed.
     */
    private static final Map<String, String> KNOWN = new HashMap<>();

    static {
        // Chinese apps
        KNOWN.put("com.ss.android.ugc.aweme", "抖音");
        KNOWN.put("com.ss.android.ugc.aweme.lite", "抖音极速版");
        KNOWN.put("com.ss.android.ugc.live", "抖音火山版");
        KNOWN.put("com.tencent.mm", "微信");
        KNOWN.put("com.tencent.mobileqq", "QQ");
        KNOWN.put("com.tencent.wework", "企业微信");
        KNOWN.put("com.tencent.qqmusic", "QQ音乐");
        KNOWN.put("com.tencent.news", "腾讯新闻");
        KNOWN.put("com.netease.cloudmusic", "网易云音乐");
        KNOWN.put("com.eg.android.AlipayGphone", "支付宝");
        KNOWN.put("com.taobao.taobao", "淘宝");
        KNOWN.put("com.tmall.wireless", "天猫");
        KNOWN.put("com.jingdong.app.mall", "京东");
        KNOWN.put("com.xunmeng.pinduoduo", "拼多多");
        KNOWN.put("com.sina.weibo", "微博");
        KNOWN.put("com.xingin.xhs", "小红书");
        KNOWN.put("com.zhihu.android", "知乎");
        KNOWN.put("tv.danmaku.bili", "哔哩哔哩");
        KNOWN.put("com.douban.frodo", "豆瓣");
        KNOWN.put("com.baidu.BaiduMap", "百度地图");
        KNOWN.put("com.autonavi.minimap", "高德地图");
        KNOWN.put("com.tencent.mtt", "QQ浏览器");
        KNOWN.put("com.UCMobile", "UC浏览器");
        KNOWN.put("com.youku.phone", "优酷");
        KNOWN.put("com.qiyi.video", "爱奇艺");
        KNOWN.put("com.tencent.qqlive", "腾讯视频");
        KNOWN.put("com.hunantv.imgo.activity", "芒果TV");
        KNOWN.put("com.smile.gifmaker", "快手");
        KNOWN.put("com.kuaishou.nebula", "快手极速版");
        // International
        KNOWN.put("com.instagram.android", "Instagram");
        KNOWN.put("org.telegram.messenger", "Telegram");
        KNOWN.put("com.whatsapp", "WhatsApp");
        KNOWN.put("com.google.android.gm", "Gmail");
        KNOWN.put("com.android.vending", "Google Play");
        KNOWN.put("com.microsoft.teams", "Teams");
        KNOWN.put("com.slack", "Slack");
        KNOWN.put("com.discord", "Discord");
        // System apps so package-like sources are never shown raw.
        KNOWN.put("com.coloros.mms", "短信");
        KNOWN.put("com.oplus.mms", "短信");
        KNOWN.put("com.android.mms", "短信");
        KNOWN.put("com.google.android.apps.messaging", "Messages");
        KNOWN.put("com.oplus.dialer", "电话");
        KNOWN.put("com.android.dialer", "电话");
        KNOWN.put("com.google.android.dialer", "电话");
        KNOWN.put("com.android.systemui", "系统界面");
        KNOWN.put("android", "系统");
    }

    private Labels() {}

    /** Conservative Android package-name detection. */
    public static boolean looksLikePackage(String source) {
        // Needs at least two dot-separated runs of letters, digits or underscores.
        // "com.tencent.mm" matches, while "WeChat" and "com..mm" don't.
        return source != null && source.matches("[a-zA-Z0-9_]+(\\.[a-zA-Z0-9_]+)+");
    }

    /**
     * Lookup order: installed app label, then KNOWN, then the last package segment.
     */
    public static String appName(Context c, String source) {
        if (source == null || source.isEmpty()) return "";
        // A source that isn't package-like is taken as already readable and returned unchanged.
        if (!looksLikePackage(source)) return source;
        try {
            PackageManager pm = c.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(source, 0);
            return pm.getApplicationLabel(ai).toString();
        } catch (Throwable ignored) {}
        String known = KNOWN.get(source);
        if (known != null) return known;
        int dot = source.lastIndexOf('.');
        // For example, "com.example.notes" becomes "notes".
        String tail = dot >= 0 ? source.substring(dot + 1) : source;
        return tail.isEmpty() ? source : tail;
    }
}
