/*
 * Runs the sign-in screen. If saved preferences already show a login, it skips the UI and goes
 * straight to the main screen. Otherwise it builds the form, plays an intro animation and loops a
 * typewriter of slogans. It also posts credentials to a login or a register endpoint. Every
 * delayed animation step goes through one main-thread handler: pausing drops all pending steps,
 * and resuming restarts the typewriter from the first slogan. A submission validates input on the
 * main thread, makes the HTTP call on a background thread, then comes back to the main thread to
 * store the returned account fields and replace the task.
 */
package com.norvoza.msgsync;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class LoginActivity extends Activity {
    /**
     * Delay between typed characters, so a 10-character slogan takes 10 × 62 = 620 ms to type
     * before the hold begins.
     */
    private static final long TYPE_MS = 62L;
    private static final long HOLD_MS = 2100L;
    /**
     * Length of the cross-fade between slogans. Typing of the next slogan starts 150 ms into the
     * swap, while this fade is still running.
     */
    private static final long SWAP_MS = 420L;

    /**
     * Used in order through sloganIndex modulo the array length, so after the fifth entry the
     * sequence wraps back to the first.
     */
    private static final String[] SLOGANS = new String[]{
            "一个 NORVOZA，一个未来。",
            "一个账号，连接所有可能。",
            "从此，设备不再是边界。",
            "所有设备，同一个你。",
            "你的世界，不止一块屏幕。"
    };

    private boolean registerMode = false;
    /**
     * Changed only through setLoading. While it is true, submit returns at once and onResume skips
     * the one-shot wordmark replay.
     */
    private boolean submitting = false;   // main-thread 访问
    private boolean passVisible = false;  // 明文切换
    /**
     * Lets onResume skip its replay on the first resume after onCreate, because playIntro has
     * already scheduled the wordmark and the typewriter.
     */
    private boolean firstResume = true;

    private EditText etUser, etPass;
    private ImageView btnEye;
    private TextView btnSubmit, tvSwitch, tvSwitchPrefix, tvHint, tvError;
    /**
     * Two stacked slogan views. frontIsA picks the one being typed into, and the other waits
     * hidden for the next swap.
     */
    private TextView lineA, lineB;          // 标语双缓冲：front + back
    /**
     * Created in code by addCaret rather than taken from the layout, so it stays null until
     * onCreate reaches that step.
     */
    private View caret;                     // 1.5dp 光标竖线
    private View brandBlock, logoRule, sloganBox, formBlock, loginContent;
    private WordmarkView wordmark;
    private TextView tvBrandLabel;
    private ObjectAnimator caretBlink;

    /**
     * Every delayed step (typing, holds, swaps, the intro wordmark) is posted here, so one
     * removeCallbacksAndMessages(null) stops them all.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean frontIsA = true;
    private int sloganIndex = 0;
    private int typedChars = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtil.apply(this);
        super.onCreate(savedInstanceState);

        // 已登录直接进主界面
        if (Prefs.loggedIn(this)) {
            startActivity(new Intent(this, MainActivity.class));
            SyncService.start(this);
            finish();
            return;
        }

        setContentView(R.layout.activity_login);

        etUser = findViewById(R.id.etUsername);
        etPass = findViewById(R.id.etPassword);
        btnEye = findViewById(R.id.btnEye);
        btnSubmit = findViewById(R.id.btnSubmit);
        tvSwitch = findViewById(R.id.tvSwitch);
        tvSwitchPrefix = findViewById(R.id.tvSwitchPrefix);
        tvHint = findViewById(R.id.tvHint);
        tvError = findViewById(R.id.tvError);
        lineA = findViewById(R.id.tvLineA);
        lineB = findViewById(R.id.tvLineB);
        brandBlock = findViewById(R.id.brandBlock);
        logoRule = findViewById(R.id.logoRule);
        wordmark = findViewById(R.id.wordmark);
        tvBrandLabel = findViewById(R.id.tvBrandLabel);
        sloganBox = findViewById(R.id.sloganBox);
        formBlock = findViewById(R.id.formBlock);
        loginContent = findViewById(R.id.loginContent);

        btnSubmit.setOnClickListener(v -> submit());
        tvSwitch.setOnClickListener(v -> toggleMode());
        btnEye.setOnClickListener(v -> togglePassword());
        Ui.press(btnSubmit);
        Ui.press(tvSwitch);
        Ui.press(btnEye);

        // 获得焦点时隐藏错误
        etUser.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) hideError();
        });
        // 密码获得焦点后把登录按钮推到键盘上方可见
        etPass.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) return;
            hideError();
            // Posted so the button has a measured size. The rectangle reaches 22dp above and below
            // the button, so that margin also scrolls into view, and true asks for the scroll
            // without animation.
            btnSubmit.post(() -> {
                int dp22 = Ui.dp(this, 22);
                btnSubmit.requestRectangleOnScreen(
                        new Rect(0, -dp22, btnSubmit.getWidth(), btnSubmit.getHeight() + dp22),
                        true);
            });
        });
        // Every editor action on the password field submits, whatever its actionId. Returning true
        // consumes the event.
        etPass.setOnEditorActionListener((v, actionId, event) -> {
            submit();
            return true;
        });

        // The caret must exist before playIntro schedules beginTypewriter, which positions and
        // blinks it.
        addCaret();
        alignBrand();
        playIntro();
    }

    /** 光标：单独一条 1.5dp 竖线，颜色取主题强调色 */
    private void addCaret() {
        caret = new View(this);
        // Never narrower than 2 px, even where 1.5dp converts to less.
        int w = Math.max(2, Ui.dp(this, 1.5f));
        int h = Ui.dp(this, 24);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = 0;
        lp.topMargin = Ui.dp(this, 3);
        caret.setLayoutParams(lp);
        caret.setBackgroundColor(ThemeUtil.color(this, R.attr.rAccent));
        ((ViewGroup) sloganBox).addView(caret);
    }

    /** 光标贴在当前正面标语字符串的末尾：按真实测量宽度定位 */
    private void moveCaret() {
        if (caret == null) return;
        TextView front = front();
        String s = front.getText() == null ? "" : front.getText().toString();
        // Places the caret 2dp past the measured text, capped 6dp short of the right edge. With
        // 1dp = 3 px, a 300 px view and text measuring 120 px, caretX = min(120 + 6, 300 − 18) =
        // 126. Any text wider than 276 px leaves the caret pinned at 282.
        float w = front.getPaint().measureText(s);
        // 靠近右缘时不再外推
        float maxRight = Math.max(0, front.getWidth() - Ui.dp(this, 6));
        float caretX = Math.min(w + Ui.dp(this, 2), maxRight);
        caret.setX(caretX);
    }

    private void blinkCaret(boolean show) {
        if (caret == null) return;
        // A running blink is cancelled first so two animators never fight over alpha. With show
        // false the caret ends fully transparent.
        if (caretBlink != null) { caretBlink.cancel(); caretBlink = null; }
        caret.setAlpha(1f);
        if (!show) { caret.setAlpha(0f); return; }
        // Alpha goes 1 → 0 over 560 ms and back again, repeating until cancelled here or in
        // onPause.
        caretBlink = ObjectAnimator.ofFloat(caret, "alpha", 1f, 0f);
        caretBlink.setDuration(560);
        caretBlink.setRepeatCount(ObjectAnimator.INFINITE);
        caretBlink.setRepeatMode(ObjectAnimator.REVERSE);
        caretBlink.setInterpolator(new LinearInterpolator());
        caretBlink.start();
    }

    /** 让 logoRule 的宽度与 Wordmark 对齐 */
    private void alignBrand() {
        if (wordmark == null || logoRule == null) return;
        // Deferred until after layout. If the wordmark still measures 0 wide, the rule keeps its
        // layout width.
        wordmark.post(() -> {
            int w = wordmark.getWidth();
            if (w <= 0) return;
            ViewGroup.LayoutParams lp = logoRule.getLayoutParams();
            lp.width = w;
            logoRule.setLayoutParams(lp);
        });
    }

    /** 登录页入场：品牌区揭幕 → 线条拉伸 → 标语 → 表单逐行；Wordmark 播放一次；标语开打字机 */
    private void playIntro() {
        // 品牌块淡入 + 上移
        brandBlock.setAlpha(0f);
        brandBlock.setTranslationY(Ui.dp(this, 14));
        brandBlock.animate().alpha(1f).translationY(0f)
                .setDuration(620).setInterpolator(Ui.EASE_OUT).start();
        // logoRule 从左拉出
        logoRule.setPivotX(0f);
        // Pivot at the left edge, so the scale from 0 to 1 grows the rule rightward.
        logoRule.setScaleX(0f);
        logoRule.animate().scaleX(1f).setDuration(760).setStartDelay(160)
                .setInterpolator(Ui.EASE_OUT).start();
        // 标语框淡入（光标与文字在 beginTypewriter 里启动）
        sloganBox.setAlpha(0f);
        // The start times are staggered: brand block at 0 ms, rule at 160 ms, slogan box at 420
        // ms.
        sloganBox.animate().alpha(1f).setDuration(460).setStartDelay(420).start();
        // 表单逐行
        if (formBlock instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) formBlock;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Form rows get 620, 665, 710 … ms, 45 ms apart, so rows follow the slogan box in
                // order.
                Ui.reveal(g.getChildAt(i), 620 + i * 45L);
            }
        }
        // Unlike the view animations above, these two steps go through the handler, so an early
        // onPause cancels them.
        handler.postDelayed(() -> {
            if (wordmark != null) wordmark.playOnce();
        }, 120);
        handler.postDelayed(this::beginTypewriter, 760);
    }

    private TextView front() { return frontIsA ? lineA : lineB; }
    private TextView back() { return frontIsA ? lineB : lineA; }

    // —— 标语打字机：打字 → 停留 → 双缓冲交叉淡入（各层独立透明度）——

    private void beginTypewriter() {
        // Stops the chain once the activity is finishing. Without this, pending steps would keep
        // typing into a closing screen.
        if (isFinishing()) return;
        // Always restarts at slogan 0, with lineA in front at rest and lineB hidden 18dp below. A
        // resume therefore begins from the same state as the intro.
        frontIsA = true;
        sloganIndex = 0;
        typedChars = 0;
        lineA.setText("");
        lineA.setAlpha(1f);
        lineA.setTranslationY(0f);
        lineB.setAlpha(0f);
        lineB.setTranslationY(Ui.dp(this, 18));
        moveCaret();
        blinkCaret(true);
        typeNextChar();
    }

    private void typeNextChar() {
        if (isFinishing()) return;
        // The modulo lets sloganIndex grow without bound while still cycling through the five
        // slogans.
        String s = SLOGANS[sloganIndex % SLOGANS.length];
        // Each call reveals one more character and reschedules itself TYPE_MS later. Once the
        // whole slogan is shown, it schedules nextSlogan after HOLD_MS instead. The substring
        // counts UTF-16 units.
        if (typedChars < s.length()) {
            typedChars++;
            front().setText(s.substring(0, typedChars));
            // 文字更新后重新定位光标
            handler.post(this::moveCaret);
            handler.postDelayed(this::typeNextChar, TYPE_MS);
        } else {
            handler.postDelayed(this::nextSlogan, HOLD_MS);
        }
    }

    private void nextSlogan() {
        if (isFinishing()) return;
        TextView front = front();
        TextView back = back();
        // Advanced before the swap, so the next typeNextChar reads the new slogan from its first
        // character.
        sloganIndex++;
        typedChars = 0;
        // The back view is cleared and parked invisible 18dp below. The front one then slides 18dp
        // up as it fades out while the back one rises into place.
        back.setText("");
        back.setAlpha(0f);
        back.setTranslationY(Ui.dp(this, 18));
        front.animate().alpha(0f).translationY(-Ui.dp(this, 18))
                .setDuration(SWAP_MS).setInterpolator(Ui.EASE_OUT).start();
        back.animate().alpha(1f).translationY(0f)
                .setDuration(SWAP_MS).setInterpolator(Ui.EASE_OUT).start();
        // Flipped after both animations start. From here on, front() returns the view that is
        // fading in, so typing goes into it.
        frontIsA = !frontIsA;
        blinkCaret(false);            // 淡换期间光标先藏，换行后重新闪
        // Typing resumes 150 ms in, well before the 420 ms swap ends, so the new slogan starts
        // appearing during the fade.
        handler.postDelayed(() -> {
            moveCaret();
            blinkCaret(true);
            typeNextChar();
        }, 150);
    }

    // —— 登录 / 注册 ——

    private void toggleMode() {
        // Switches every label between login and register. The chosen mode also decides the
        // endpoint and the texts that setLoading and submit use.
        registerMode = !registerMode;
        btnSubmit.setText(registerMode ? "注册并登录" : "登录");
        tvSwitchPrefix.setText(registerMode ? "已有账号？" : "没有账号？");
        tvSwitch.setText(registerMode ? "去登录" : "注册一个");
        tvHint.setVisibility(registerMode ? View.VISIBLE : View.GONE);
        hideError();
        // 切换按钮时的小反馈
        tvHint.setAlpha(0f);
        tvHint.animate().alpha(1f).setDuration(240).start();
        // Cancelled first, so a quick second toggle or a pending setLoading fade does not stack
        // with this dip.
        btnSubmit.animate().cancel();
        btnSubmit.animate().alpha(0.55f).setDuration(90)
                .withEndAction(() -> btnSubmit.animate().alpha(1f).setDuration(240)
                        .setInterpolator(Ui.EASE_OUT).start())
                .start();
    }

    private void togglePassword() {
        passVisible = !passVisible;
        // The cursor position is saved because changing the input type resets the selection.
        int sel = etPass.getSelectionEnd();
        etPass.setInputType(passVisible
                ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        // setInputType gives password variations a monospace face, so the default face is restored
        // to keep both modes looking the same.
        etPass.setTypeface(Typeface.DEFAULT);
        // Clamped to the text length so setSelection never gets an index past the end.
        etPass.setSelection(Math.min(sel, etPass.getText().length()));
        btnEye.setImageResource(passVisible ? R.drawable.ic_eye : R.drawable.ic_eye_off);
        btnEye.setContentDescription(passVisible ? "隐藏密码" : "显示密码");
    }

    private void submit() {
        // Guards against double taps and repeated editor actions while a request is in flight.
        if (submitting) return;
        hideError();
        hideKeyboard();

        // The username is trimmed but the password is not, so spaces in the password count toward
        // its 6-character minimum.
        String u = etUser.getText().toString().trim();
        String p = etPass.getText().toString();
        // The checks run in order. Empty fields come first and show an error without moving focus.
        // A username of length 1 or 21 fails the range check, while "ab" passes.
        if (TextUtils.isEmpty(u) || TextUtils.isEmpty(p)) {
            showError("请先填写用户名和密码", null);
            return;
        }
        if (u.length() < 2 || u.length() > 20) {
            showError("用户名需 2-20 位", etUser);
            return;
        }
        if (p.length() < 6) {
            showError("密码至少 6 位", etPass);
            return;
        }
        // Loading is set before the thread starts, so submitting is already true when the next tap
        // arrives.
        setLoading(true);
        String path = registerMode ? "/api/auth/register" : "/api/auth/login";
        new Thread(() -> {
            JSONObject body = new JSONObject();
            try {
                body.put("username", u).put("password", p).put("deviceLabel", Build.MODEL);
            } catch (Exception ignored) {
            }
            // api never throws. Every failure comes back as an object with ok false and an error
            // message.
            JSONObject r = api(path, body);
            runOnUiThread(() -> {
                setLoading(false);
                // optBoolean reads a missing "ok" as false, so an unexpected reply takes the error
                // branch.
                if (r.optBoolean("ok")) {
                    // 配对变化时先清空旧库，避免串消息
                    if (!r.optString("pairId").equals(Prefs.pairId(this))) {
                        ((App) getApplicationContext()).db.clear();
                    }
                    Prefs.set(this, "username", r.optString("username"));
                    Prefs.set(this, "displayName", r.optString("displayName"));
                    Prefs.set(this, "pairId", r.optString("pairId"));
                    Prefs.set(this, "deviceId", r.optString("deviceId"));
                    Prefs.set(this, "token", r.optString("token"));
                    Toast.makeText(this, registerMode ? "账号已创建" : "已登录",
                            Toast.LENGTH_SHORT).show();
                    // The sync service is stopped here and started again after the main screen is
                    // launched, so it starts only after the new fields are stored.
                    stopService(new Intent(this, SyncService.class));
                    Intent i = new Intent(this, MainActivity.class);
                    // CLEAR_TASK with NEW_TASK removes this activity and any others from the task,
                    // so Back does not return to the form.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    SyncService.start(this);
                    finish();
                } else {
                    // Prefers the server's "error" text and falls back to a message chosen by the
                    // current mode.
                    showError(r.optString("error", registerMode ? "注册失败，请重试" : "登录失败，请检查账号密码"), null);
                }
            });
        }).start();
    }

    /**
     * The single place that changes submitting. It also keeps the button label, its enabled state
     * and the wordmark animation in step with the request.
     */
    private void setLoading(boolean loading) {
        submitting = loading;
        btnSubmit.setEnabled(!loading);
        btnSubmit.setText(loading ? (registerMode ? "正在创建…" : "正在登录…")
                : (registerMode ? "注册并登录" : "登录"));
        btnSubmit.animate().alpha(loading ? 0.55f : 1f).setDuration(160)
                .setInterpolator(Ui.EASE_OUT).start();
        // Wordmark 跟随加载态循环播放或停下
        if (wordmark != null) {
            if (loading) wordmark.playLoop();
            else {
                // Stops the loop before playing once, so the wordmark ends on a single pass
                // instead of cycling.
                wordmark.stop();
                wordmark.playOnce();
            }
        }
    }

    private void showError(String msg, EditText focus) {
        // Focus moves first: its listener's hideError fade is then cancelled by the show below.
        if (focus != null) {
            focus.requestFocus();
            // Puts the cursor at the end of the field that failed validation.
            focus.setSelection(focus.getText().length());
        }
        tvError.setText(msg);
        tvError.setVisibility(View.VISIBLE);
        // Starts from alpha 0 each time, so a repeated error fades in again even if it was already
        // showing.
        tvError.setAlpha(0f);
        tvError.animate().alpha(1f).setDuration(240).setInterpolator(Ui.EASE_OUT).start();
    }

    private void hideError() {
        // Returns early when no error is showing. If showError starts a new animation on tvError,
        // this fade is cancelled and its end action is skipped, because ViewPropertyAnimator runs
        // end actions only on normal completion. That keeps submit's hide-then-show sequence from
        // hiding the new error.
        if (tvError.getVisibility() != View.VISIBLE) return;
        tvError.animate().alpha(0f).setDuration(120).withEndAction(() -> {
            tvError.setVisibility(View.GONE);
            tvError.setAlpha(1f);
        }).start();
    }

    /** 显式收起键盘并清除焦点 */
    private void hideKeyboard() {
        try {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            View focus = getCurrentFocus();
            if (imm != null && focus != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
            // Clearing focus means the next tap on a field fires its focus listener again.
            if (focus != null) focus.clearFocus();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sends body as UTF-8 JSON by POST to the stored server base plus path, then parses the whole
     * response as one JSON object. Any exception becomes {ok:false, error:network message}: a
     * timeout, an unreadable body, or a status of 400 or above, where getInputStream throws.
     */
    private JSONObject api(String path, JSONObject body) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(Prefs.server(this) + path).openConnection();
            c.setRequestMethod("POST");
            // Connecting and reading each get 12 s, so a stalled request ends in the error object
            // after at most about 24 s.
            c.setConnectTimeout(12000);
            c.setReadTimeout(12000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            c.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            OutputStream os = c.getOutputStream();
            os.write(bytes);
            os.flush();
            os.close();
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) sb.append(line);
            rd.close();
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            JSONObject o = new JSONObject();
            try {
                o.put("ok", false).put("error", "网络异常，请检查网络后重试");
            } catch (Exception ignored) {
            }
            return o;
        } finally {
            // Runs on success and on failure, so the connection is always released once created.
            if (c != null) c.disconnect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops every pending step, which stops the typewriter and any scheduled wordmark play.
        // View animations already started are not affected.
        handler.removeCallbacksAndMessages(null);
        if (wordmark != null) wordmark.stop();
        if (caretBlink != null) {
            caretBlink.cancel();
            caretBlink = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume only clears the flag, because playIntro is already scheduling the
        // intro.
        if (firstResume) {
            firstResume = false;
            return; // 首次由 playIntro 统一编排
        }
        // 再次回到前台时重播 Wordmark 与标语打字机
        if (!submitting && wordmark != null) wordmark.playOnce();
        // Rebuilds the typewriter from slogan 0, since onPause removed its pending steps.
        beginTypewriter();
    }

    @Override
    protected void onDestroy() {
        // Clears pending steps so none run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (wordmark != null) wordmark.stop();
        super.onDestroy();
    }
}
