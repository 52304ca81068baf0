/*
 * Main phone screen that finds a TV on the same WiFi, connects to it over HTTP on port 8099, and
 * then drives screen mirroring, camera and microphone casting, URL casting, file upload, clipboard
 * sync, remote keys and local screen recording. onCreate checks a stored privacy choice before
 * anything else, builds the whole view tree in code with colors copied from Theme, and
 * afterConsent starts update checks, inventory and discovery. doConnect sets the shared volatile
 * base field, and every TV action first checks that base is non-empty. Each action then runs its
 * network call on a new thread and posts the result back through the ui handler. Mirroring follows
 * a permission chain: audio permission, then the system capture prompt, then onActivityResult
 * starts ScreenCast and system audio. All TV requests go through http(), a hand-written HTTP/1.0
 * socket client that makes up to three attempts.
 */
package cc.mimetix.cast.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页：找电视 / 连接 / 手机画面投屏 / 把网页视频或本地文件投到电视 / 当遥控器。
 * 亮色、深色两套配色，点右上角按钮切换。
 */
public class HomeActivity extends Activity {

    /**
     * Every prefs() call opens this one file. Keys used in this class are last_ip, mirror_quality,
     * mirror_tv_audio, dark_screen, mirror_video_port and the consent key below.
     */
    private static final String PREF = "kongcast_phone";
    private static final String PREF_PRIVACY_CONSENT = "privacy_consent_status";
    /**
     * Control port of the TV's HTTP API. It is used by doConnect, tvBase and the raw upload
     * socket, and is separate from the video port used for mirroring and camera streams.
     */
    private static final int PORT = 8099;
    /**
     * Last fallback for currentVideoPort, used when neither the status reply nor the saved
     * preference gives a port in 1..65535.
     */
    private static final int VIDEO_PORT_DEFAULT = 9010;

    // 隐私确认状态：未选 / 已同意 / 已拒绝
    private static final int CONSENT_NONE = 0;
    /**
     * Stored as an int under PREF_PRIVACY_CONSENT. Once DECLINED is saved, every later onCreate
     * finishes before any UI is built.
     */
    private static final int CONSENT_ACCEPTED = 1;
    private static final int CONSENT_DECLINED = 2;

    /**
     * These request codes route onActivityResult and onRequestPermissionsResult, so they must stay
     * distinct from each other and from MIC_REQ_RECORD_AUDIO. REQ_PROJ is the mirroring capture
     * prompt and REQ_LOCAL_RECORD is the recorder's capture prompt.
     */
    private static final int REQ_PROJ = 2001;
    private static final int REQ_FILE = 2002;
    private static final int REQ_RECORD_AUDIO = 2003;
    private static final int REQ_LOCAL_RECORD = 2004;
    private static final int REQ_CAMERA = 2005;
    // MicSender.requestPermission() 申请录音权限时用的请求码
    private static final int MIC_REQ_RECORD_AUDIO = MicSender.REQ_RECORD_AUDIO;

    // 颜色取自 Theme；切换主题后由 applyTheme() 重新赋值，再 recreate() 重建界面。
    private static int BLUE = Theme.BLUE;
    /**
     * The colors are static so the values set by applyTheme() survive the recreate() that rebuilds
     * this activity. Views read them once when built, so a view keeps its color until the next
     * rebuild.
     */
    private static int PINK = Theme.PINK;
    private static int INK = Theme.INK;
    private static int SUB = Theme.SUB;
    private static int BG = Theme.BG;
    private static int LINE = Theme.LINE;
    private static int CARD = Theme.CARD;
    private static int CARD2 = Theme.CARD2;
    private static int HINT = Theme.HINT;
    private static int TRACK = Theme.TRACK;

    /** 当前 UI 是不是用「深色」配色搭的 —— onResume 里比一下，不一致就 recreate()。 */
    private static boolean themeWhenBuilt = Theme.isDark();

    /**
     * Worker threads post every view update through this handler. It is bound to the main looper
     * because views may only be touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    // 状态区
    private TextView stateText;
    /**
     * ipIn is read at click time by tvBase and the connect button. pinIn is only used by
     * doConnect.
     */
    private EditText ipIn, pinIn;

    // 在同一 WiFi 下搜出来的电视，点一下卡片就填 IP 并连接
    private LinearLayout foundBox;

    // 状态文案 + 投屏入口
    private TextView tipText, mirrorMsg;

    // 手机画面投屏：开始 / 停止镜像，本机录屏
    private Button mirrorBtn, mirrorStopBtn;
    private Button recBtn;
    private TextView recMsg;

    // 摄像头投屏 / 开会语音 / 剪贴板的状态行
    private TextView camMsg, micMsg, clipMsg;

    // 遥控反控状态行
    private TextView riStatus;

    // 把网页 / 本地文件投到电视
    private EditText urlIn;
    private TextView castMsg, fileMsg;
    private Button uploadBtn;
    private ProgressBar bar;

    // 画质三档（流畅/标准/高清）、声音从哪出（电视/手机）
    private Button[] qBtns, aBtns;

    // 手机伴侣
    private Button partnerBtn;
    private TextView partnerMsg;
    /**
     * Kept in memory only, so it is false on every new instance, including after recreate().
     * onResume and onDestroy read it to rebuild or tear down the partner overlay.
     */
    private boolean partnerOn = false;

    // 暗屏直播：开启后投屏时只把本 App 窗口亮度降到近 0，不改系统屏幕设置
    private Button darkBtn;

    /**
     * Set by readName from the picker result and read by doUpload. pendingSize stays -1 when the
     * size is unknown, which blocks uploading.
     */
    private Uri pendingUri;
    private String pendingName = "";
    private long pendingSize = -1;

    // base 为空字符串时表示当前未连接。
    private volatile String base = "";
    private volatile String tvName = "";
    /**
     * Replaced by applyVideoPortFromStatus whenever a status reply carries a valid port.
     * currentVideoPort validates this value before it is used.
     */
    private volatile int videoPort = VIDEO_PORT_DEFAULT;

    /** 按主题重新取一遍颜色字段（Theme 自身字段已随 load() 更新），供 recreate() 重建界面用。 */
    private static void applyTheme() {
        // Copies the Theme colors, then records which palette was used, so onResume can tell
        // whether the theme changed elsewhere.
        BLUE = Theme.BLUE; PINK = Theme.PINK; INK = Theme.INK; SUB = Theme.SUB;
        BG = Theme.BG; LINE = Theme.LINE; CARD = Theme.CARD; CARD2 = Theme.CARD2;
        HINT = Theme.HINT; TRACK = Theme.TRACK;
        themeWhenBuilt = Theme.isDark();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The consent flag is read before Theme or any view is set up, so a declined user never
        // sees the UI.
        SharedPreferences sp = prefs();
        int consent = sp.getInt(PREF_PRIVACY_CONSENT, CONSENT_NONE);
        // A stored refusal closes the activity immediately on every launch, and onCreate returns
        // before setContentView.
        if (consent == CONSENT_DECLINED) {
            finish();
            return;
        }

        // 先加载偏好拿到当前主题，再建界面——颜色在 buildUi() 内一次性取定。
        Theme.load(this);
        // Order matters here. Theme.load must run before applyTheme, and applyTheme before
        // buildUi, because buildUi reads the static colors while creating each view.
        applyTheme();
        setContentView(buildUi());

        // The UI already exists at this point, so afterConsent can write the saved IP into ipIn.
        // Without a stored answer the dialog decides.
        if (consent == CONSENT_ACCEPTED) {
            afterConsent();
        } else {
            showPrivacyDialog();
        }
    }

    /** 用户第一次接受后再启动系统能力。 */
    private void showPrivacyDialog() {
        // The dialog cannot be cancelled, so one of the two buttons always runs. Each button saves
        // the answer first and then continues or finishes.
        new AlertDialog.Builder(this)
                .setTitle("隐私与数据说明")
                .setMessage("孔爱·超级投屏助手尊重你的隐私。开始使用前，请了解本应用会用到哪些信息：\n\n"
                        + "1. 局域网发现：在本机搜索电视时，会读取设备的 IP 与 WiFi 信息，用于在同一 WiFi 下找到电视。\n\n"
                        + "2. 整屏镜像：需要你授权「屏幕录制」，用于把手机画面投到电视。\n\n"
                        + "3. 系统声音：需要「录音」权限，用于采集手机正在外放的声音并同步投到电视。\n\n"
                        + "4. 状态悬浮层（可选）：需要「显示在其他应用上层」权限，"
                        + "只用于在投屏时于其他 App 上显示一条「投屏中」文字状态条，不读取屏幕内容；"
                        + "不授权则只在 App 内显示。\n\n"
                        + "你的画面、声音和文件数据只在手机与电视之间的局域网内传输，不上传云端，也不会另作他用。\n\n"
                        + "点「同意并继续」开始使用；点「拒绝并退出」将关闭应用，不能使用任何功能。")
                .setCancelable(false)
                .setPositiveButton("同意并继续", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // apply() writes asynchronously. afterConsent runs right away and does not
                        // wait for the write.
                        prefs().edit().putInt(PREF_PRIVACY_CONSENT, CONSENT_ACCEPTED).apply();
                        afterConsent();
                    }
                })
                .setNegativeButton("拒绝并退出", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        prefs().edit().putInt(PREF_PRIVACY_CONSENT, CONSENT_DECLINED).apply();
                        finish();
                    }
                })
                .show();
    }

    /** 隐私确认后才恢复上次的 IP，并初始化更新 / 库存 / 发现。 */
    private void afterConsent() {
        // last_ip is saved by doConnect only after a successful status call. It is restored into
        // the box only, and no connection is made automatically.
        String last = prefs().getString("last_ip", "");
        if (last.length() > 0 && ipIn != null) ipIn.setText(last);
        // setState needs stateText, so afterConsent must only run after buildUi has assigned it.
        setState("未连接", false);

        // 启动时静默检查更新
        try { Updater.check(this, false); } catch (Throwable ignored) {}

        // Each startup service sits in its own try block, so a failure in one neither crashes the
        // screen nor stops the others from starting.
        try { AppInventory.attach(getApplicationContext()); } catch (Throwable ignored) {}

        // 同一 WiFi 自动发现电视
        try { Discovery.init(getApplicationContext()); } catch (Throwable ignored) {}
    }

    // ================================================================== UI

    private View buildUi() {
        // Builds the entire screen in code. Cards are added to root in the numbered order, and the
        // fields assigned here are the only references the click handlers use later.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(24), dp(16), dp(24));
        scroll.addView(root, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // ---- 顶部标题（蓝→粉渐变，白字）+ 亮色/深色 切换钮 ----
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.VERTICAL);
        // The header background is a left-to-right gradient between the current BLUE and PINK, so
        // it follows the theme on rebuild.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { BLUE, PINK });
        g.setCornerRadius(dp(16));
        head.setBackground(g);
        head.setPadding(dp(18), dp(16), dp(18), dp(16));
        TextView t1 = new TextView(this);
        t1.setText("孔爱 · 超级投屏助手");
        t1.setTextColor(0xFFFFFFFF);
        t1.setTextSize(19);
        t1.setTypeface(t1.getTypeface(), Typeface.BOLD);
        TextView t2 = new TextView(this);
        t2.setText("手机画面、视频、照片，一键投到电视");
        t2.setTextColor(0xE6FFFFFF);
        t2.setTextSize(13);
        t2.setPadding(0, dp(4), 0, 0);
        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        topRow.addView(t1, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // A one-element array lets the anonymous click listener refer to the TextView it belongs
        // to.
        final TextView themeBtnRef[] = new TextView[1];
        themeBtnRef[0] = new TextView(this);
        themeBtnRef[0].setText(Theme.isDark() ? "深色" : "亮色");
        themeBtnRef[0].setTextColor(0xFFFFFFFF);
        themeBtnRef[0].setTextSize(12);
        themeBtnRef[0].setPadding(dp(10), dp(4), dp(10), dp(4));
        GradientDrawable tbg = new GradientDrawable();
        tbg.setColor(0x33FFFFFF); tbg.setCornerRadius(dp(20));
        tbg.setStroke(1, 0x66FFFFFF);
        themeBtnRef[0].setBackground(tbg);
        themeBtnRef[0].setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // toggle returns the new dark state. applyTheme copies the new colors, and
                // recreate() rebuilds the whole screen with them.
                boolean d = Theme.toggle(HomeActivity.this);
                applyTheme();
                recreate();
                themeBtnRef[0].setText(d ? "深色" : "亮色");
            }
        });
        topRow.addView(themeBtnRef[0], new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        head.addView(topRow);
        head.addView(t2);
        root.addView(head, lp());

        // ---- ①连接 ----
        LinearLayout c1 = card(root, "1  连接电视");

        LinearLayout srow0 = new LinearLayout(this);
        srow0.setOrientation(LinearLayout.HORIZONTAL);
        srow0.setGravity(Gravity.CENTER_VERTICAL);
        // The status dot must stay the first child of srow0, because setState finds and recolors
        // it as child index 0 of stateText's parent.
        View dot = new View(this);
        GradientDrawable dbg = new GradientDrawable(); dbg.setShape(GradientDrawable.OVAL);
        dbg.setColor(TRACK); dot.setBackground(dbg);
        srow0.addView(dot, new LinearLayout.LayoutParams(dp(9), dp(9)));
        stateText = new TextView(this);
        stateText.setTextSize(14);
        stateText.setTextColor(SUB);
        stateText.setPadding(dp(8), 0, 0, 0);
        srow0.addView(stateText);
        c1.addView(srow0, lp());

        // The text is free form. tvBase and normalize accept input with or without a scheme, path
        // or port.
        ipIn = input("电视 IP，如 192.168.10.132");
        ipIn.setInputType(InputType.TYPE_CLASS_TEXT);
        c1.addView(ipIn, lp());
        pinIn = input("连接码（电视开了配对才填，可留空）");
        pinIn.setInputType(InputType.TYPE_CLASS_NUMBER);
        c1.addView(pinIn, lp());

        LinearLayout row1 = new LinearLayout(this); row1.setOrientation(LinearLayout.HORIZONTAL);
        // scanBtn is declared as a field below buildUi but is assigned here. doScan disables it
        // while a search runs.
        scanBtn = button("自动找电视", BLUE, false);
        scanBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { doScan(); } });
        Button conn = button("连接", BLUE, true);
        // Reads the current box contents at click time, so edits made after building are used.
        conn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { doConnect(ipIn.getText().toString(), pinIn.getText().toString()); } });
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); bp.rightMargin = dp(8);
        row1.addView(scanBtn, bp);
        row1.addView(conn, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        c1.addView(row1, lp());

        foundBox = new LinearLayout(this);
        foundBox.setOrientation(LinearLayout.VERTICAL);
        c1.addView(foundBox, lp());

        tipText = msgLine(); c1.addView(tipText, lp());

        // ---- ②手机画面投到电视 ----
        LinearLayout c2 = card(root, "2  手机画面投到电视");

        TextView mirrorIntro = new TextView(this);
        mirrorIntro.setText("点「开始镜像」后系统会弹出一次录屏确认，点「立即开始」即可。画面只在手机和电视之间走，不经过任何服务器。");
        mirrorIntro.setTextSize(12); mirrorIntro.setTextColor(SUB); mirrorIntro.setPadding(0, 0, 0, dp(8));
        c2.addView(mirrorIntro, lp());

        TextView qLabel = new TextView(this);
        qLabel.setText("镜像画质（字看不清就调高一档）");
        qLabel.setTextSize(12); qLabel.setTextColor(SUB); qLabel.setPadding(0, dp(2), 0, dp(4));
        c2.addView(qLabel, lp());
        LinearLayout qRow = new LinearLayout(this); qRow.setOrientation(LinearLayout.HORIZONTAL);
        // This id order must match the ids array in paintQuality, because index i links a button
        // to its stored value.
        String[] qIds = { "smooth", "standard", "high" };
        String[] qNames = { "流畅", "标准", "高清" };
        qBtns = new Button[3];
        for (int i = 0; i < 3; i++) {
            final String id = qIds[i];
            Button qb = button(qNames[i], BLUE, false);
            qb.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // Saves the choice only. A running mirror keeps its old settings, and
                // qualityPreset reads the new value at the next start.
                prefs().edit().putString("mirror_quality", id).apply();
                paintQuality();
                if (ScreenCast.isRunning()) {
                    show(mirrorMsg, "画质已切换，重新点一次「开始镜像」才会生效", 0xFFD08A00);
                }
            }});
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); if (i > 0) p.leftMargin = dp(6);
            qRow.addView(qb, p);
            qBtns[i] = qb;
        }
        c2.addView(qRow, lp());
        paintQuality();

        TextView aLabel = new TextView(this);
        aLabel.setText("镜像声音从哪出");
        aLabel.setTextSize(12); aLabel.setTextColor(SUB); aLabel.setPadding(0, dp(2), 0, dp(4));
        c2.addView(aLabel, lp());
        LinearLayout aRow = new LinearLayout(this); aRow.setOrientation(LinearLayout.HORIZONTAL);
        // true means sound plays on the TV. This matches the mirror_tv_audio preference and the
        // order of aBtns.
        boolean[] aOpts = { true, false };
        String[] aNames = { "电视出声", "手机出声" };
        aBtns = new Button[2];
        for (int i = 0; i < 2; i++) {
            final boolean on = aOpts[i];
            Button ab = button(aNames[i], BLUE, false);
            ab.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                prefs().edit().putBoolean("mirror_tv_audio", on).apply();
                paintAudioOut();
                show(mirrorMsg, on ? "正在切到电视出声…" : "正在让电视静音…", SUB);
                // setTvAudio goes to the network, so it runs off the main thread. It targets
                // tvBase() from the IP box rather than the connected base.
                new Thread(new Runnable() { @Override public void run() {
                    final String r = MirrorSender.setTvAudio(tvBase(), on);
                    runOnUiThread(new Runnable() { @Override public void run() {
                        show(mirrorMsg, textOf(r), on ? 0xFF2E7D32 : 0xFFD08A00);
                    }});
                }}, "audio-out").start();
            }});
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); if (i > 0) p.leftMargin = dp(6);
            aRow.addView(ab, p);
            aBtns[i] = ab;
        }
        c2.addView(aRow, lp());
        paintAudioOut();

        LinearLayout mRow = new LinearLayout(this); mRow.setOrientation(LinearLayout.HORIZONTAL);
        mirrorBtn = button("开始镜像", BLUE, true);
        mirrorBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { doMirror(); } });
        mirrorStopBtn = button("停止", BLUE, false);
        // Disables the stop button while stopping, then stops screen and audio on a worker thread.
        // Each stop has its own try block, so audio stop still runs if screen stop throws.
        mirrorStopBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            show(mirrorMsg, "正在停止…", SUB);
            mirrorStopBtn.setEnabled(false);
            new Thread(new Runnable() { @Override public void run() {
                String r = null;
                try { r = ScreenCast.stop(); }
                catch (Throwable t) { Log.w("KongCast", "停止镜像失败：" + t); }
                String a = null;
                try { a = SystemAudioSender.stop(); } catch (Throwable ignored) {}
                final String rr = r;
                final String aa = a;
                ui.post(new Runnable() { @Override public void run() {
                    DarkScreen.disable(HomeActivity.this);
                    // Overlay state 0 means idle and 1 means mirroring. The same convention is
                    // used in togglePartner, onResume and onActivityResult.
                    if (partnerOn) StatusOverlay.setState(0);
                    mirrorStopBtn.setEnabled(true);
                    // A null result from ScreenCast.stop (including a thrown stop) shows "已停止".
                    // The audio part comes from audioBrief.
                    show(mirrorMsg, (rr == null ? "已停止" : rr) + "；" + audioBrief(aa), SUB);
                }});
            }}, "app-mirror-stop").start();
        }});
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); mp.rightMargin = dp(8);
        mRow.addView(mirrorBtn, mp);
        mRow.addView(mirrorStopBtn, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        c2.addView(mRow, lp());
        mirrorMsg = msgLine(); c2.addView(mirrorMsg, lp());

        Button camBtn = button("摄像头投屏（可选）", BLUE, false);
        // toggleCamera decides whether to start or stop from the live CameraCast status, so one
        // button serves both.
        camBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { toggleCamera(); } });
        c2.addView(camBtn, lp());
        camMsg = msgLine();
        camMsg.setText("投的是摄像头画面（不含声音）。它和整屏镜像共用同一条推流通道，所以要先把镜像停掉再开它。");
        c2.addView(camMsg, lp());

        Button micBtn = button("开会语音：把麦克风送到电视", BLUE, false);
        // toggleMic starts or stops depending on MicSender.isRunning, and starting needs an active
        // mirror session.
        micBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { toggleMic(); } });
        c2.addView(micBtn, lp());
        micMsg = msgLine();
        micMsg.setText("只在开会时用：把手机麦克风的声音送到电视喇叭。和「系统内放」共用同一条音频流，两者不能同时开（会变调）。");
        c2.addView(micMsg, lp());

        Button riBtn = button("电视遥控反控手机（可选）", BLUE, false);
        riBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            try {
                // The status line is refreshed by paintRemoteInput in onResume when the user comes
                // back from the system settings page.
                RemoteInput.openSettings(HomeActivity.this);
                show(riStatus, "请在系统列表里找到「孔爱投屏·电视遥控反控」并打开，回来这里会显示「已开启」", SUB);
            } catch (Throwable t) {
                show(riStatus, "打不开无障碍设置，请手动到「设置 → 无障碍」里开启", 0xFFD14B4B);
            }
        }});
        c2.addView(riBtn, lp());
        riStatus = msgLine(); c2.addView(riStatus, lp());
        paintRemoteInput();

        darkBtn = button("暗屏直播：关", BLUE, false);
        darkBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Flips the stored flag. The dimming applies immediately only while ScreenCast is
            // running; otherwise onActivityResult applies it when the next mirror starts.
            boolean on = !prefs().getBoolean("dark_screen", false);
            prefs().edit().putBoolean("dark_screen", on).apply();
            paintDark();
            if (ScreenCast.isRunning()) {
                if (on) DarkScreen.enable(HomeActivity.this);
                else DarkScreen.disable(HomeActivity.this);
                toast(on ? "暗屏直播已开启，手机屏幕会变暗" : "已恢复手机屏幕亮度");
            } else {
                toast(on ? "已开启，开始投屏时手机屏幕会变暗，退出自动恢复" : "已关闭暗屏直播");
            }
        }});
        c2.addView(darkBtn, lp());
        TextView darkTip = msgLine();
        darkTip.setText("提示：开启后投屏时手机屏幕会变暗（亮度接近 0），电视画面不受影响，退出投屏自动恢复亮度。只改本 App 窗口亮度，不改系统设置。");
        c2.addView(darkTip, lp());
        paintDark();

        partnerBtn = button("手机伴侣：关", BLUE, false);
        // togglePartner keeps its on/off state in partnerOn, not in preferences.
        partnerBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { togglePartner(); } });
        c2.addView(partnerBtn, lp());
        partnerMsg = msgLine();
        partnerMsg.setText("关闭。开启后 UDP 只做电视发现/心跳/断线探测，视频仍走原 TCP 9010。");
        c2.addView(partnerMsg, lp());

        LinearLayout clipRow = new LinearLayout(this); clipRow.setOrientation(LinearLayout.HORIZONTAL);
        Button clipSet = button("复制手机剪贴板到电视", BLUE, false);
        clipSet.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { doClipSet(); } });
        Button clipGet = button("从电视取剪贴板到手机", BLUE, false);
        clipGet.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { doClipGet(); } });
        LinearLayout.LayoutParams cpl = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); cpl.rightMargin = dp(4);
        clipRow.addView(clipSet, cpl);
        LinearLayout.LayoutParams cpr = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); cpr.leftMargin = dp(4);
        clipRow.addView(clipGet, cpr);
        c2.addView(clipRow, lp());
        clipMsg = msgLine(); c2.addView(clipMsg, lp());

        TextView recLabel = new TextView(this);
        recLabel.setText("本机录屏（保存 MP4，可分享）");
        recLabel.setTextSize(12); recLabel.setTextColor(SUB); recLabel.setPadding(0, dp(10), 0, dp(2));
        c2.addView(recLabel, lp());
        LinearLayout recRow = new LinearLayout(this); recRow.setOrientation(LinearLayout.HORIZONTAL);
        recBtn = button("开始录屏", BLUE, false);
        recBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { toggleRecord(); } });
        Button shareBtn = button("分享上一段", BLUE, false);
        shareBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { shareRecording(); } });
        LinearLayout.LayoutParams rpl = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); rpl.rightMargin = dp(4);
        recRow.addView(recBtn, rpl);
        LinearLayout.LayoutParams rpr = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); rpr.leftMargin = dp(4);
        recRow.addView(shareBtn, rpr);
        c2.addView(recRow, lp());
        recMsg = msgLine(); c2.addView(recMsg, lp());
        // Makes the button label and status match a recording that may still be running from
        // before the screen was rebuilt.
        paintRecord();

        // ---- ③网页 / 视频 ----
        LinearLayout c3 = card(root, "3  把网页 / 视频投上去");
        urlIn = input("https://… 网页地址、视频直链都行");
        c3.addView(urlIn, lp());
        Button castBtn = button("投到电视", PINK, true);
        castBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { doCastUrl(urlIn.getText().toString()); } });
        c3.addView(castBtn, lp());
        castMsg = msgLine(); c3.addView(castMsg, lp());

        // ---- ④文件 ----
        LinearLayout c4 = card(root, "4  传照片 / 视频 / 文件");
        Button pickBtn = button("选择照片或文件", BLUE, false);
        pickBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { doPick(); } });
        c4.addView(pickBtn, lp());
        // Hidden until an upload starts. The maximum of 100 matches the percentage computed in
        // doUpload.
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setVisibility(View.GONE);
        c4.addView(bar, lp());
        uploadBtn = button("上传并播放", BLUE, true);
        // Stays disabled until readName has handled a picked file.
        uploadBtn.setEnabled(false);
        uploadBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { doUpload(); } });
        c4.addView(uploadBtn, lp());
        fileMsg = msgLine(); c4.addView(fileMsg, lp());

        // ---- ⑤遥控器 ----
        LinearLayout c5 = card(root, "5  当遥控器用");
        c5.addView(remotePad(), lp());
        TextView remoteMsg = msgLine();
        // The fixed id lets showRemote find this line with findViewById instead of a field.
        remoteMsg.setId(1001);
        c5.addView(remoteMsg, lp());

        // ---- ⑥更多 ----
        LinearLayout c6 = card(root, "6  卡密 · 使用帮助 · 关于 · 客服");
        TextView helpText = msgLine(); helpText.setText("卡密激活、常见问题、版本信息、找人工客服都在这里");
        c6.addView(helpText, lp());
        Button openHelp = button("打开卡密 / 帮助 / 反馈 / 客服", BLUE, true);
        openHelp.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Any failure to open the screen is shown as a toast instead of crashing the home
            // screen.
            try { startActivity(new Intent(HomeActivity.this, MoreActivity.class)); }
            catch (Throwable e) { Toast.makeText(HomeActivity.this, "打不开：" + e, Toast.LENGTH_SHORT).show(); } } });
        c6.addView(openHelp, lp());

        // 版本号 + 检查更新
        LinearLayout verRow = new LinearLayout(this);
        verRow.setOrientation(LinearLayout.HORIZONTAL);
        verRow.setGravity(Gravity.CENTER);
        verRow.setPadding(0, dp(16), 0, dp(4));
        TextView verText = new TextView(this);
        verText.setText("孔爱 · 超级投屏助手　V" + versionName());
        verText.setTextSize(11); verText.setTextColor(SUB);
        verRow.addView(verText);
        TextView checkUp = new TextView(this);
        checkUp.setText("　检查更新");
        checkUp.setTextSize(11); checkUp.setTextColor(BLUE); checkUp.setPadding(dp(6), 0, dp(6), 0);
        checkUp.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Toast.makeText(HomeActivity.this, "正在检查更新…", Toast.LENGTH_SHORT).show();
            // true marks this as a manual check, while afterConsent passes false for the silent
            // startup check.
            Updater.check(HomeActivity.this, true);
        }});
        verRow.addView(checkUp);
        root.addView(verRow, lp());

        return scroll;
    }

    // 自动找电视按钮，搜索中禁用
    private Button scanBtn;

    /**
     * Lays out a D-pad with up/left/ok/right/down and a row of system keys. Every key sends its
     * action string to the TV through doRemote.
     */
    private View remotePad() {
        LinearLayout g = new LinearLayout(this); g.setOrientation(LinearLayout.VERTICAL);
        g.addView(keyRow(new String[] { "上", "up" }, 1));
        LinearLayout mid = new LinearLayout(this); mid.setOrientation(LinearLayout.HORIZONTAL); mid.setPadding(0, dp(6), 0, dp(6));
        mid.addView(key("左", "left"), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams em = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); em.leftMargin = dp(6); em.rightMargin = dp(6);
        mid.addView(key("确定", "ok"), em);
        mid.addView(key("右", "right"), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        g.addView(mid);
        g.addView(keyRow(new String[] { "下", "down" }, 1));
        LinearLayout sys = new LinearLayout(this); sys.setOrientation(LinearLayout.HORIZONTAL); sys.setPadding(0, dp(8), 0, 0);
        // The entries come in label/action pairs, so the loop steps by 2. For example, i=4 gives
        // the label "音量+" with action "volup".
        String[] sk = new String[] { "返回", "back", "主页", "home", "音量+", "volup", "音量-", "voldown" };
        for (int i = 0; i < sk.length; i += 2) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); if (i > 0) p.leftMargin = dp(6);
            sys.addView(key(sk[i], sk[i + 1]), p);
        }
        g.addView(sys);
        return g;
    }

    /**
     * Wraps the single key from the first label/action pair in a horizontal row at full weight.
     */
    private View keyRow(String[] ka, int gap) {
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL);
        r.addView(key(ka[0], ka[1]), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return r;
    }

    private Button key(String label, final String act) {
        // Remote keys use the SUB color in outline style, so they look different from the blue
        // action buttons.
        Button b = button(label, SUB, false);
        b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { doRemote(act); } });
        return b;
    }

    /**
     * Returns a fresh object on every call, so changing one view's margins never affects another
     * view.
     */
    private LinearLayout.LayoutParams lp() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(8);
        return p;
    }

    /**
     * Adds the card to root itself and returns it, so callers only append their content. The title
     * is always the first child.
     */
    private LinearLayout card(LinearLayout root, String title) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(CARD); bg.setCornerRadius(dp(14));
        bg.setStroke(1, LINE);
        c.setBackground(bg);
        c.setPadding(dp(14), dp(14), dp(14), dp(14));
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextColor(INK);
        t.setTextSize(15);
        t.setTypeface(t.getTypeface(), Typeface.BOLD);
        t.setPadding(0, 0, 0, dp(10));
        c.addView(t);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); p.topMargin = dp(12);
        root.addView(c, p);
        return c;
    }

    /**
     * The layout params set here are replaced whenever a caller passes lp() to addView.
     */
    private EditText input(String hintText) {
        EditText e = new EditText(this);
        e.setHint(hintText);
        e.setTextSize(14);
        e.setSingleLine(true);
        e.setHintTextColor(HINT);
        e.setTextColor(INK);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(CARD2); bg.setCornerRadius(dp(10));
        bg.setStroke(1, LINE);
        e.setBackground(bg);
        e.setPadding(dp(12), dp(9), dp(12), dp(9));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); p.topMargin = dp(6); p.bottomMargin = dp(6);
        e.setLayoutParams(p);
        return e;
    }

    /**
     * Redraws all three quality buttons. The selected one is filled blue with white text, and the
     * others are outlined. It returns quietly if the buttons are not built yet.
     */
    private void paintQuality() {
        if (qBtns == null) return;
        String now = quality();
        String[] ids = { "smooth", "standard", "high" };
        for (int i = 0; i < qBtns.length; i++) {
            Button b = qBtns[i]; if (b == null) continue;
            boolean on = ids[i].equals(now);
            GradientDrawable g = new GradientDrawable(); g.setCornerRadius(dp(10));
            // This outline color is the same one button() uses for unfilled buttons, so deselected
            // buttons look like freshly built ones.
            if (on) { g.setColor(BLUE); } else { g.setColor(CARD); g.setStroke(1, 0x553E9BE8); }
            b.setBackground(g); b.setTextColor(on ? 0xFFFFFFFF : BLUE);
        }
    }

    private void paintAudioOut() {
        if (aBtns == null) return;
        // The default of true (TV plays sound) must match the default read in onActivityResult, or
        // the highlight and the behaviour would disagree.
        boolean tvOut = prefs().getBoolean("mirror_tv_audio", true);
        boolean[] opts = new boolean[] { true, false };
        for (int i = 0; i < aBtns.length; i++) {
            Button b = aBtns[i]; if (b == null) continue;
            boolean on = (opts[i] == tvOut);
            GradientDrawable g = new GradientDrawable(); g.setCornerRadius(dp(10));
            if (on) { g.setColor(BLUE); } else { g.setColor(CARD); g.setStroke(1, 0x553E9BE8); }
            b.setBackground(g); b.setTextColor(on ? 0xFFFFFFFF : BLUE);
        }
    }

    // ---- 暗屏直播：只调本 App 窗口亮度，不改系统屏幕设置 ----
    private void paintDark() {
        if (darkBtn == null) return;
        // The stored flag, not any live dim state, decides the label and fill.
        boolean on = prefs().getBoolean("dark_screen", false);
        darkBtn.setText(on ? "暗屏直播：开" : "暗屏直播：关");
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(dp(10));
        if (on) { g.setColor(BLUE); }
        else { g.setColor(CARD); g.setStroke(1, 0x553E9BE8); }
        darkBtn.setBackground(g);
        darkBtn.setTextColor(on ? 0xFFFFFFFF : BLUE);
    }

    // ---- 本机录屏：开始/停止，保存为 MP4 ----
    private void paintRecord() {
        // Reads the recorder's own state, so the label stays right even after recreate().
        boolean on = ScreenRecorder.isRecording();
        if (recBtn != null) recBtn.setText(on ? "停止并保存" : "开始录屏");
        // 录制中只更新状态文字；停止/失败的最终提示由 toggleRecord 的回调写。
        if (recMsg != null && on) {
            show(recMsg, ScreenRecorder.status(), 0xFF1F9D55);
        }
    }

    private void toggleRecord() {
        // Stopping runs on a worker thread because saving the file may take time. The button label
        // updates through paintRecord once stop returns.
        if (ScreenRecorder.isRecording()) {
            show(recMsg, "正在保存录屏…", SUB);
            new Thread(new Runnable() { @Override public void run() {
                final String r = ScreenRecorder.stop();
                ui.post(new Runnable() { @Override public void run() {
                    // Success is detected by the message prefix "录屏已保存". Any other text, including
                    // null, is shown in red.
                    show(recMsg, r, (r != null && r.startsWith("录屏已保存")) ? 0xFF20A464 : 0xFFD14B4B);
                    paintRecord();
                }});
            }}, "app-rec-stop").start();
            return;
        }
        // Screen capture needs API 21 or higher, so older devices get a message and no permission
        // prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            show(recMsg, "本机录屏需要 Android 5.0 以上，这台手机不支持", 0xFFD14B4B);
            return;
        }
        // 先要系统授权（弹一次窗），授权结果回到 onActivityResult 后再真正开始。
        try {
            // A null intent means the recorder cannot run. Its status text then explains why.
            Intent pi = ScreenRecorder.createPermissionIntent(this);
            if (pi == null) { show(recMsg, ScreenRecorder.status(), 0xFFD14B4B); return; }
            show(recMsg, "请在系统弹窗里点「立即开始」，之后回这里点「停止并保存」", SUB);
            startActivityForResult(pi, REQ_LOCAL_RECORD);
        } catch (Throwable t) {
            show(recMsg, "申请录屏授权失败：" + brief(t), 0xFFD14B4B);
        }
    }

    /** 把录好的视频用系统分享发出去。 */
    private void shareRecording() {
        // A null intent means there is no shareable recording. The message also covers devices
        // where the file could not be added to the media store.
        Intent s = ScreenRecorder.shareIntent(this);
        if (s == null) {
            show(recMsg, "还没有可分享的录屏；先录一段，或本机系统版本太低无法加入媒体库", SUB);
            return;
        }
        try { startActivity(s); }
        catch (Throwable t) { show(recMsg, "打不开分享：" + brief(t), 0xFFD14B4B); }
    }

    /** 按输入框里的 IP 拼电视基址（http://IP:8099）；没填返回空串。 */
    private String tvBase() {
        String host = (ipIn == null) ? "" : ipIn.getText().toString().trim();
        if (host.length() == 0) return "";
        if (!host.startsWith("http")) host = "http://" + host;
        while (host.endsWith("/")) host = host.substring(0, host.length() - 1);
        // The regex only checks for ":digits" at the end. A host that already ends with a port is
        // left as it is.
        if (!host.matches(".*:\\d+$")) host = host + ":" + PORT;
        return host;
    }

    /** 电视投屏视频端口；连接时从状态接口读到的优先，其次用上次保存的。 */
    private int currentVideoPort() {
        // Checks the values in order. If videoPort is 0, the saved mirror_video_port is tried; if
        // that is also out of 1..65535, the result is 9010.
        int p = videoPort;
        if (p <= 0 || p > 65535) p = prefs().getInt("mirror_video_port", VIDEO_PORT_DEFAULT);
        if (p <= 0 || p > 65535) p = VIDEO_PORT_DEFAULT;
        return p;
    }

    private void applyVideoPortFromStatus(JSONObject st) {
        if (st == null) return;
        // The nested calls take mirror_port first, then video_port, then cast_port. If none is
        // present the value is 0, which the range check below rejects.
        int p = st.optInt("mirror_port",
                st.optInt("video_port",
                st.optInt("cast_port", 0)));
        if (p <= 0 || p > 65535) return;
        videoPort = p;
        // The port is saved so currentVideoPort can still use it after the activity is rebuilt and
        // videoPort is back at the default.
        prefs().edit().putInt("mirror_video_port", p).apply();
    }

    /** 接口返回的 JSON 里取 message 字段给人看（没有就原文）。 */
    private String textOf(String json) {
        // For example, {"ok":true,"message":"done"} gives "done", {"ok":true} gives "已生效", and
        // text that is not JSON is returned as it is.
        if (json == null) return "没有回应";
        try {
            JSONObject j = new JSONObject(json);
            String m = j.optString("message", "");
            if (m.length() > 0) return m;
            return j.optBoolean("ok", false) ? "已生效" : "没生效";
        } catch (Throwable ignored) {}
        return json;
    }

    /** 当前选中的画质档位：smooth/standard/high，默认高清。 */
    private String quality() {
        // Any unknown stored value falls back to "high", so callers only ever see the three known
        // ids.
        String q = prefs().getString("mirror_quality", "high");
        if ("smooth".equals(q) || "standard".equals(q) || "high".equals(q)) return q;
        return "high";
    }

    /** 把档位换成 {长边像素, 码率}。 */
    private int[] qualityPreset() {
        // Maps the quality id to {long-edge pixels, bitrate}. The same preset drives both
        // ScreenCast.start and CameraCast.start.
        String q = quality();
        if ("smooth".equals(q)) return new int[] { 720, 2500 };
        if ("standard".equals(q)) return new int[] { 1080, 5000 };
        return new int[] { 1440, 8000 };
    }

    /**
     * A filled button uses color as its background with white text. An outlined button uses the
     * card color with color as its text. On API 21+ the state-list animator is cleared, which
     * removes the pressed elevation animation.
     */
    private Button button(String text, int color, boolean filled) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(14);
        b.setAllCaps(false);
        b.setTextColor(filled ? 0xFFFFFFFF : color);
        b.setPadding(dp(8), dp(9), dp(8), dp(9));
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(dp(10));
        if (filled) { g.setColor(color); }
        else { g.setColor(CARD); g.setStroke(1, 0x553E9BE8); }
        b.setBackground(g);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) b.setStateListAnimator(null);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(6);
        b.setLayoutParams(p);
        return b;
    }

    /**
     * Creates a status line in the default SUB color. show() later changes its text and color.
     */
    private TextView msgLine() {
        TextView t = new TextView(this);
        t.setTextSize(12);
        t.setTextColor(SUB);
        t.setPadding(0, dp(6), 0, 0);
        return t;
    }

    /**
     * Ignores a null view and shows null text as empty, so callers can pass results straight
     * through.
     */
    private void show(TextView t, String s, int color) {
        if (t == null) return;
        t.setText(s == null ? "" : s);
        t.setTextColor(color);
    }

    // ================================================================== 电视遥控反控

    /** 刷新「电视遥控反控」无障碍服务的状态行。 */
    private void paintRemoteInput() {
        // The service status is read fresh each time. Any exception turns into a red line with the
        // exception's class name instead of crashing onResume.
        if (riStatus == null) return;
        try {
            String s = RemoteInput.status(this);
            // connected() picks the color only. The text comes from status().
            boolean on = RemoteInput.connected();
            show(riStatus, s, on ? 0xFF1F9D55 : 0xFFD08A00);
        } catch (Throwable t) {
            show(riStatus, "状态读取失败：" + t.getClass().getSimpleName(), 0xFFD14B4B);
        }
    }

    // ================================================================== 手机伴侣
    //
    // UDP 只做发现 / 心跳 / 断线探测，不传画面；视频仍走 TCP 9010。

    /** 切换手机伴侣开关 */
    private void togglePartner() {
        // The flag flips first and the label follows. Turning it off stops discovery and the
        // overlay but not any running mirror.
        partnerOn = !partnerOn;
        if (partnerBtn != null) partnerBtn.setText(partnerOn ? "手机伴侣：开" : "手机伴侣：关");
        // The localhost companion server (手机伴侣服务) follows the same switch; onResume starts it
        // again from CompanionConfig after a restart.
        CompanionConfig.setEnabled(this, partnerOn);
        Log.i("HomeActivity", "手机伴侣：" + (partnerOn ? CompanionServer.start(this) : CompanionServer.stop()));

        if (partnerOn) {
            // UDP 发现电视，探测到后在状态行提示
            WifiDirectCast.onTvFound(new WifiDirectCast.TvFoundCallback() {
                @Override public void onTvFound(final String ip) {
                    ui.post(new Runnable() {
                        @Override public void run() {
                            if (partnerMsg != null) {
                                show(partnerMsg, "UDP 探测到电视 " + ip + "；点「开始镜像」投屏，视频仍走 TCP 9010", 0xFF20A464);
                            }
                        }
                    });
                }
            });
            WifiDirectCast.startDiscover();

            // 悬浮状态条（依赖「显示在其他应用上层」权限，未授权则引导授权）
            boolean overlayOk = StatusOverlay.enable(this);
            // State 1 while ScreenCast is running, otherwise 0, so the overlay matches the mirror
            // state right away.
            StatusOverlay.setState(ScreenCast.isRunning() ? 1 : 0);

            if (partnerMsg != null) {
                if (overlayOk) {
                    show(partnerMsg, "系统悬浮状态层已开；UDP 正在探测电视", SUB);
                } else if (StatusOverlay.canDrawOverlays(this)) {
                    show(partnerMsg, "悬浮层创建失败，已降级为应用内状态条；UDP 正在探测电视", 0xFFD08A00);
                } else {
                    show(partnerMsg, "还差「显示在其他应用上层」权限：现在只能在 App 内显示状态条，切到别的 App 就看不见了", 0xFFD08A00);
                    // 弹窗说明用途，点「去授权」打开系统授权页
                    new AlertDialog.Builder(this)
                            .setTitle("需要「显示在其他应用上层」权限")
                            .setMessage("开启后，投屏时切到微信、导航等别的 App，也能看到「投屏中」状态条。\n\n不开也能用，只是状态条只在孔爱 App 自己的界面里显示。这个权限只画一条纯文字状态条，不读取任何屏幕内容。")
                            .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dlg, int which) {
                                    // A false return means the system permission page could not be
                                    // opened, and manual steps are shown instead.
                                    boolean openedSys = StatusOverlay.requestPermission(HomeActivity.this);
                                    if (!openedSys && partnerMsg != null) {
                                        show(partnerMsg, "打不开系统授权页，请到「设置 → 应用 → 孔爱投屏 → 显示在其他应用上层」手动打开", 0xFFD14B4B);
                                    }
                                }
                            })
                            .setNegativeButton("暂不", null)
                            .show();
                }
            }
        } else {
            // 只停 UDP 发现和悬浮层，不停止已在跑的投屏
            WifiDirectCast.stop();
            // The overlay is removed together with UDP discovery, so nothing partner-related stays
            // on screen after switching off.
            StatusOverlay.disable();
            if (partnerMsg != null) show(partnerMsg, "已关闭", SUB);
        }
    }

    // ================================================================== 生命周期

    @Override
    protected void onResume() {
        // Runs on every return to this screen, including after the remote-input settings page and
        // the overlay permission page.
        super.onResume();
        // 主题在别处被改过→重建界面让颜色跟上。
        try {
            // Returns early after recreate() because the new instance will run its own onResume,
            // so the later steps would be wasted on views about to be replaced.
            Theme.load(this);
            if (Theme.isDark() != themeWhenBuilt) { recreate(); return; }
        } catch (Throwable ignored) {}
        paintRemoteInput();
        // 手机伴侣服务按配置启动。
        try {
            // The companion server starts only when its config is enabled. A non-empty result is
            // logged, and failures are logged instead of thrown.
            if (CompanionConfig.isEnabled(this)) {
                String result = CompanionServer.start(this);
                if (result != null && result.length() > 0) {
                    Log.i("HomeActivity", "手机伴侣：" + result);
                }
            }
        } catch (Throwable t) {
            Log.w("HomeActivity", "手机伴侣启动失败：" + t);
        }
        // 状态浮层：用户开过、有悬浮权限、但窗口不在时补一次。
        try {
            // The status overlay is reopened only when all three checks hold: the user turned it
            // on, the permission is granted, and the window is not already showing.
            if (StatusOverlay.enabledInPrefs(this)
                    && StatusOverlay.canDrawOverlays(this)
                    && !StatusOverlay.isShowing()) {
                StatusOverlay.enable(this);
            }
        } catch (Throwable t) {
            Log.w("HomeActivity", "状态浮层启动失败：" + t);
        }

        // 伴侣开着时重建悬浮层。
        try {
            // Rebuilds the partner overlay after returning, for example from the permission page.
            // The mirror state is set again so the overlay text is right.
            if (partnerOn && StatusOverlay.canDrawOverlays(this)) {
                StatusOverlay.enable(this);
                StatusOverlay.setState(ScreenCast.isRunning() ? 1 : 0);
            }
        } catch (Throwable t) {
            Log.w("HomeActivity", "伴侣悬浮层重建失败：" + t);
        }
    }

    @Override
    protected void onDestroy() {
        // 恢复手机本地窗口亮度
        DarkScreen.disable(this);
        // Local brightness is restored first, then the companion server and status overlay are
        // stopped. Each stop is guarded so one failure does not skip the rest.
        try { CompanionServer.stop(); } catch (Throwable ignored) {}
        try { StatusOverlay.disable(); } catch (Throwable ignored) {}
        // 还在录屏就在后台收尾保存
        try {
            // A running recording is finished on a background thread, because stop saves the file
            // and onDestroy must not block. A rebuild (theme switch, rotation) keeps it running.
            if (ScreenRecorder.isRecording() && !isChangingConfigurations()) new Thread(new Runnable() { @Override public void run() {
                try { ScreenRecorder.stop(); } catch (Throwable t) {}
            }}, "rec-stop-on-destroy").start();
        } catch (Throwable t) {}
        // UDP 发现仍在跑就清掉，不留悬浮层
        if (partnerOn) {
            // Only cleaned up when partner mode is on, which matches what togglePartner started.
            WifiDirectCast.stop();
            StatusOverlay.disable();
        }
        super.onDestroy();
    }

    // ================================================================== 状态

    private void setState(String text, boolean ok) {
        // Must run on the main thread. Every caller either is a click or posts through ui. ok=true
        // colors both the text and the dot green, for example "已连接：Living room".
        stateText.setText(text);
        stateText.setTextColor(ok ? 0xFF20A464 : SUB);
        // 找到圆点重设颜色
        View parent = (View) stateText.getParent();
        // Depends on the layout in buildUi, where the dot is child 0 of the same row as stateText.
        // Any other parent leaves the dot unchanged.
        if (parent instanceof LinearLayout) {
            LinearLayout row = (LinearLayout) parent;
            if (row.getChildCount() > 0) {
                View d = row.getChildAt(0);
                GradientDrawable g = new GradientDrawable(); g.setShape(GradientDrawable.OVAL);
                g.setColor(ok ? 0xFF20A464 : TRACK); d.setBackground(g);
            }
        }
    }

    // ================================================================== 电视发现

    private void doScan() {
        // The button stays disabled until renderFound or the error path turns it back on, which
        // prevents overlapping scans.
        if (scanBtn.isEnabled()) scanBtn.setEnabled(false);
        scanBtn.setText("正在搜索…");
        foundBox.removeAllViews();
        show(tipText, "正在同一 WiFi 下搜索电视，最多 6 秒…", SUB);
        // Passes whatever the IP box holds to Discovery.scan. It is captured on the main thread
        // before the worker starts.
        final String myIp = ipIn.getText().toString();
        new Thread(new Runnable() { @Override public void run() {
            final String json;
            // Scanning blocks, so it runs on the worker. An exception shows the error and restores
            // the button without calling renderFound.
            try { json = Discovery.scan(myIp); }
            catch (Throwable t) {
                final String err = brief(t);
                ui.post(new Runnable() { @Override public void run() {
                    scanBtn.setEnabled(true); scanBtn.setText("自动找电视");
                    show(tipText, "搜索失败：" + err + "。可以直接在上方填电视 IP 后点「连接」", 0xFFD14B4B);
                }});
                return;
            }
            // Results are drawn on the main thread, and renderFound also re-enables the scan
            // button.
            ui.post(new Runnable() { @Override public void run() { renderFound(json); } });
        }}, "app-scan").start();
    }

    private void renderFound(String json) {
        // The button is restored and old results cleared before parsing, so a failed parse still
        // leaves a usable screen.
        scanBtn.setEnabled(true); scanBtn.setText("自动找电视");
        foundBox.removeAllViews();
        JSONArray arr = null;
        // A null reply becomes an empty array. Bad JSON leaves arr null, and both cases show the
        // "not found" message.
        try { arr = new JSONArray(json == null ? "[]" : json); } catch (Throwable ignored) {}
        if (arr == null || arr.length() == 0) {
            show(tipText, "没找到电视。请确认电视上的「孔爱·投屏超级助手」处于打开状态，并且手机和电视连的是同一个 WiFi。", 0xFFD14B4B);
            return;
        }
        show(tipText, "找到 " + arr.length() + " 台，点一下就连接：", 0xFF20A464);
        for (int i = 0; i < arr.length(); i++) {
            // Entries that are not JSON objects are skipped, so one bad element does not hide the
            // others.
            JSONObject d = arr.optJSONObject(i);
            if (d == null) continue;
            final String ip = d.optString("ip", "");
            String name = d.optString("name", "孔爱·投屏超级助手");
            String ver = d.optString("version", "");
            TextView row = new TextView(this);
            row.setText(name + "\n" + ip + (ver.length() > 0 ? "　电视版本 " + ver : ""));
            row.setTextSize(13); row.setTextColor(INK);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(CARD2); bg.setCornerRadius(dp(10)); bg.setStroke(1, LINE);
            row.setBackground(bg);
            row.setPadding(dp(12), dp(9), dp(12), dp(9));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); p.topMargin = dp(6);
            row.setLayoutParams(p);
            // Tapping a result puts its IP in the box and connects with whatever PIN is entered at
            // tap time.
            row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { ipIn.setText(ip); doConnect(ip, pinIn.getText().toString()); } });
            foundBox.addView(row);
        }
    }

    // ================================================================== 连接

    private void doConnect(final String hostIn, final String pin) {
        final String host = normalize(hostIn);
        if (host.length() == 0) { show(tipText, "请先填电视 IP，或点「自动找电视」", 0xFFD14B4B); return; }
        setState("正在连接 " + host + " …", false);
        show(tipText, "", SUB);
        new Thread(new Runnable() { @Override public void run() {
            try {
                // This base is built locally and only published to the field after every check
                // passes.
                final String b = "http://" + host + ":" + PORT;
                // 若填了 6 位连接码，先 check pin；没填跳过直接 status。
                if (pin != null && pin.trim().length() == 6) {
                    // The PIN is only sent when it is exactly six characters after trimming. An
                    // empty or shorter entry skips the check and goes straight to status.
                    String resp = http(b + "/api/pin", "POST", "{\"act\":\"check\",\"pin\":" + JSONObject.quote(pin.trim()) + "}");
                    // A reply that is not JSON throws into the catch below and is reported as a
                    // connection failure.
                    JSONObject j = new JSONObject(resp);
                    if (!j.optBoolean("ok", false)) {
                        final String msg = j.optString("message", "连接码不对");
                        base = "";
                        ui.post(new Runnable() { @Override public void run() {
                            setState("未连接", false);
                            show(tipText, msg, 0xFFD14B4B);
                        }});
                        return;
                    }
                }
                // The status call confirms the TV is reachable and also supplies the name and
                // video port.
                String stR = http(b + "/api/status", "GET", null);
                JSONObject st = new JSONObject(stR);
                applyVideoPortFromStatus(st);
                // Name lookup order is device_name, then cast_name, then the host string itself.
                final String nm = st.optString("device_name", st.optString("cast_name", host));
                // base is only set to the new TV after the PIN check and the status call both
                // succeed; a failed attempt clears it, as the state line then says 未连接.
                base = b; tvName = nm;
                // The bare host is saved, without scheme or port, so afterConsent can put it
                // straight back into the box.
                prefs().edit().putString("last_ip", host).apply();
                ui.post(new Runnable() { @Override public void run() {
                    setState("已连接：" + nm, true);
                    show(tipText, "电视 " + b + " 已就绪，下面随便点", 0xFF20A464);
                }});
            } catch (final Throwable t) {
                base = "";
                ui.post(new Runnable() { @Override public void run() {
                    setState("未连接", false);
                    show(tipText, "连不上 " + host + "：" + friendlyNet(t) + "（电视端没打开，或不在同一网络）", 0xFFD14B4B);
                }});
            }
        }}, "app-connect").start();
    }

    // ================================================================== 投屏（需要先连上电视）

    private void doMirror() {
        // An empty base means no successful connection yet. No permission is asked for in that
        // case.
        if (base.length() == 0) { show(mirrorMsg, "先在上面连一台电视", 0xFFD14B4B); return; }
        // On API 23+ the audio permission is asked first. onRequestPermissionsResult then
        // continues to startScreenCapture whether or not it was granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                   != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQ_RECORD_AUDIO);
            show(mirrorMsg, "请先允许「录音」权限：镜像声音要用它抓手机正在外放的声音", SUB);
            return;
        }
        startScreenCapture();
    }

    private void startScreenCapture() {
        try {
            // The returned intent opens the system capture prompt. Its result comes back in
            // onActivityResult under REQ_PROJ.
            Intent pi = ScreenCast.createPermissionIntent(this);
            if (pi == null) { show(mirrorMsg, "这台手机不支持整屏镜像（需要 Android 5.0 以上）", 0xFFD14B4B); return; }
            startActivityForResult(pi, REQ_PROJ);
        } catch (Throwable t) {
            show(mirrorMsg, "申请录屏授权失败：" + brief(t), 0xFFD14B4B);
        }
    }

    /** 开会语音：把手机麦克风的声音发到电视扬声器。要借用镜像那条连接。 */
    private void toggleMic() {
        // Starting or stopping always needs a connected TV, even to stop a running mic.
        if (base.length() == 0) { show(micMsg, "先在上面连一台电视", 0xFFD14B4B); return; }
        final boolean running = MicSender.isRunning();
        if (!running) {
            // The mic stream uses the mirror connection, so starting is refused while no mirror
            // runs. Stopping skips this check.
            if (!ScreenCast.isRunning()) {
                show(micMsg, "开会语音要借用镜像那条连接，请先点「开始镜像」，再开语音", 0xFFD08A00);
                return;
            }
            if (!MicSender.hasPermission(this)) {
                // MicSender asks with MIC_REQ_RECORD_AUDIO. onRequestPermissionsResult calls
                // toggleMic again on grant, which starts it without a second tap.
                MicSender.requestPermission(this);
                show(micMsg, "请先允许「录音」权限，允许后会自动开始", SUB);
                return;
            }
        }
        show(micMsg, running ? "正在关闭语音…" : "正在打开麦克风…", SUB);
        new Thread(new Runnable() { @Override public void run() {
            // running was captured before the thread started, so the action matches the state the
            // user saw when tapping.
            final String r = running ? MicSender.stop() : MicSender.start(HomeActivity.this);
            ui.post(new Runnable() { @Override public void run() {
                // Success is a plain substring test for "ok":true in the returned JSON text, and
                // pickMsg pulls out its message for display.
                boolean ok = r != null && r.indexOf("\"ok\":true") >= 0;
                show(micMsg, pickMsg(r), ok ? 0xFF20A464 : 0xFFD14B4B);
            }});
        }}, "mic-toggle").start();
    }

    // ================================================================== 摄像头投屏
    //
    // 和整屏镜像共用同一条推流通道，所以两者不能同时开。

    /** 按画质档位的长边挑摄像头分辨率。 */
    private static int[] cameraSize(int longEdge) {
        // Picks a camera size from the quality long edge. High (1440) gives 1920x1080, standard
        // (1080) gives 1280x720, and smooth (720) gives 960x540.
        if (longEdge >= 1440) return new int[] { 1920, 1080 };
        if (longEdge >= 1080) return new int[] { 1280, 720 };
        return new int[] { 960, 540 };
    }

    /** 当前摄像头有没有在推。 */
    private static boolean cameraRunning() {
        try {
            // Running is judged by a substring test on the status JSON. A null status or any
            // exception counts as not running.
            String j = CameraCast.status();
            return j != null && j.indexOf("\"running\":true") >= 0;
        } catch (Throwable t) { return false; }
    }

    /** 开 / 停 摄像头投屏。host 复用已连上的电视地址；分辨率和码率按画质档给。 */
    private void toggleCamera() {
        // Requires a connection for both start and stop, because starting needs the host taken
        // from base.
        if (base.length() == 0) { show(camMsg, "先在上面连一台电视", 0xFFD14B4B); return; }
        final boolean running = cameraRunning();

        // Only a start is blocked while mirroring. Stopping a running camera is always allowed.
        if (!running && ScreenCast.isRunning()) {
            show(camMsg, "整屏镜像正在跑，两条链路共用一条推流通道，请先点「停止」再开摄像头", 0xFFD08A00);
            return;
        }
        // Before API 23 there is no runtime prompt, so a missing permission can only be reported.
        if (!running && !CameraCast.hasPermission(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[] { Manifest.permission.CAMERA }, REQ_CAMERA);
                show(camMsg, "请先允许「相机」权限，允许后会自动开始", SUB);
            } else {
                show(camMsg, "这台手机没有相机权限，无法投摄像头", 0xFFD14B4B);
            }
            return;
        }

        show(camMsg, running ? "正在停止摄像头…" : "正在打开摄像头…", SUB);
        new Thread(new Runnable() { @Override public void run() {
            final String r;
            if (running) {
                r = CameraCast.stop();
            } else {
                // The quality preset supplies the long edge, which cameraSize turns into a size,
                // and the bitrate. The frame rate is fixed at 30.
                int[] q = qualityPreset();
                int[] s = cameraSize(q[0]);
                r = CameraCast.start(HomeActivity.this, hostOf(base), currentVideoPort(), s[0], s[1], 30, q[1]);
            }
            ui.post(new Runnable() { @Override public void run() {
                boolean ok = r != null && r.indexOf("\"ok\":true") >= 0;
                // The hint about tapping again is only added after a successful start.
                show(camMsg, pickMsg(r) + ((ok && !running) ? "；要停就在手机上再点一次这个按钮" : ""),
                        ok ? 0xFF20A464 : 0xFFD14B4B);
            }});
        }}, "cam-toggle").start();
    }

    @Override
    protected void onActivityResult(int req, final int result, final Intent data) {
        // Request codes this screen does not use fall through every branch below and are ignored.
        super.onActivityResult(req, result, data);
        if (req == REQ_PROJ) {
            // Only an approved prompt with result data starts mirroring. Any other outcome takes
            // the cleanup path below.
            if (result == RESULT_OK && data != null) {
                show(mirrorMsg, "正在启动镜像…", SUB);
                new Thread(new Runnable() { @Override public void run() {
                    // handleResult reports success as JSON. Only a reply containing "ok":true goes
                    // on to start streaming.
                    String err = ScreenCast.handleResult(result, data);
                    if (err != null && err.indexOf("\"ok\":true") >= 0) {
                        String host = hostOf(base);
                        int[] q = qualityPreset();
                        int port = currentVideoPort();
                        // Streams to the connected host on the video port, with the long edge and
                        // bitrate from the current quality preset.
                        String m = ScreenCast.start(HomeActivity.this, host, port, q[0], q[0], 30, q[1]);
                        String st = ScreenCast.status();
                        // Success is confirmed by asking for status after start, not by start's
                        // own return value. A null message then gets a default from that status.
                        final boolean ok = st != null && st.indexOf("\"running\":true") >= 0;
                        if (m == null) m = ok ? "已开始镜像" : "镜像没能启动";
                        final String msg = m;
                        ui.post(new Runnable() { @Override public void run() {
                            // Dimming starts only when mirroring really runs and the dark_screen
                            // preference is on.
                            if (ok && prefs().getBoolean("dark_screen", false)) {
                                DarkScreen.enable(HomeActivity.this);
                            }
                            // 镜像起来后再开系统声音，并按偏好设置电视出声还是静音
                            String audio = ok ? SystemAudioSender.start(HomeActivity.this, result, data) : "";
                            // System audio starts on the main thread only after mirroring is
                            // confirmed, reusing the same capture result and data.
                            if (ok) {
                                final boolean tvAudio = prefs().getBoolean("mirror_tv_audio", true);
                                // The TV address is read from the box on the main thread, and the
                                // network call runs on its own worker.
                                final String tvAddr = tvBase();
                                new Thread(new Runnable() { @Override public void run() {
                                    MirrorSender.setTvAudio(tvAddr, tvAudio);
                                }}, "audio-out").start();
                            }
                            if (ok && partnerOn) StatusOverlay.setState(1);
                            // The status line joins the mirror message with the audio summary, and
                            // adds a note when the TV is set to mute.
                            show(mirrorMsg, ok
                                    ? msg + "；系统声音：" + audioBrief(audio)
                                        + (!prefs().getBoolean("mirror_tv_audio", true) ? "（电视静音，声音在手机上）" : "")
                                    : msg, ok ? 0xFF20A464 : 0xFFD14B4B);
                        }});
                        return;
                    }
                    // A null err means handleResult gave nothing back. Otherwise its message is
                    // shown in red.
                    final String msgFail = (err == null) ? "系统没有接受录屏授权" : pickMsg(err);
                    ui.post(new Runnable() { @Override public void run() { show(mirrorMsg, msgFail, 0xFFD14B4B); }});
                }}, "app-mirror").start();
                return;
            }
            // 用户取消授权：把电视上可能残留的投屏会话收掉
            new Thread(new Runnable() { @Override public void run() {
                // Runs when the prompt is denied or returns no data. Screen and audio are stopped
                // in case a session was left open on the TV.
                String r = null;
                try { r = ScreenCast.stop(); }
                catch (Throwable t) { Log.w("KongCast", "取消授权后收尾失败：" + t); }
                try { SystemAudioSender.stop(); } catch (Throwable ignored) {}
                // A non-null stop result counts as proof that a leftover session was cleaned up,
                // and adds that note to the message.
                final boolean cleaned = r != null;
                ui.post(new Runnable() { @Override public void run() {
                    DarkScreen.disable(HomeActivity.this);
                    show(mirrorMsg, "你取消了录屏授权，镜像必须由你亲手点「立即开始」"
                            + (cleaned ? "（已把电视上残留的投屏会话清掉）" : ""), 0xFFD14B4B);
                }});
            }}, "app-mirror-cancel").start();
            return;
        }
        if (req == REQ_FILE) {
            // A cancelled picker, or one with no URI, leaves the earlier selection unchanged.
            if (result == RESULT_OK && data != null && data.getData() != null) {
                pendingUri = data.getData();
                readName(pendingUri);
            }
            return;
        }
        // 本机录屏的系统授权回来了：成功就开始录，取消就提示。
        if (req == REQ_LOCAL_RECORD) {
            // The recorder handles both the granted and the cancelled case. Green is used only for
            // RESULT_OK with a message starting "已开始".
            String r = ScreenRecorder.handleResult(this, result, data);
            show(recMsg, r, (result == RESULT_OK && r != null && r.startsWith("已开始"))
                    ? 0xFF20A464 : SUB);
            paintRecord();
            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
        // An empty grants array counts as denied.
        super.onRequestPermissionsResult(req, perms, grants);
        if (req == REQ_RECORD_AUDIO) {
            boolean granted = grants != null && grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                show(mirrorMsg, "没给录音权限，画面正常但抓不到手机声音，继续申请录屏授权", 0xFFC9781F);
            } else {
                show(mirrorMsg, "录音权限已给，正在申请录屏授权…", SUB);
            }
            // The capture prompt opens even after a denial, so mirroring can still run without
            // phone audio.
            startScreenCapture();
        } else if (req == REQ_CAMERA) {
            boolean granted = grants != null && grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED;
            // On grant toggleCamera runs again. It rechecks connection, mirror and running state
            // before starting.
            if (granted) {
                // 权限一发下来就直接开，省得用户还得回来点第二次。
                toggleCamera();
            } else {
                show(camMsg, "没给相机权限，摄像头投屏用不了（其它投屏功能不受影响）", 0xFFD14B4B);
            }
        } else if (req == MIC_REQ_RECORD_AUDIO) {
            boolean granted = grants != null && grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                // Calls toggleMic again, which still requires a running mirror before it starts.
                toggleMic();
            } else {
                show(micMsg, "没给麦克风权限，开会语音用不了（其它投屏功能不受影响）", 0xFFD14B4B);
            }
        }
    }

    // ================================================================== 网页 / 文件

    private void doCastUrl(String raw) {
        // Needs a connection because the request goes to base.
        if (base.length() == 0) { show(castMsg, "先在上面连一台电视", 0xFFD14B4B); return; }
        String s = (raw == null) ? "" : raw.trim();
        if (s.length() == 0) { show(castMsg, "请先填网址", 0xFFD14B4B); return; }
        final String url = (!s.startsWith("http://") && !s.startsWith("https://")) ? "http://" + s : s;
        show(castMsg, "正在投…", SUB);
        new Thread(new Runnable() { @Override public void run() {
            try {
                // JSONObject.quote escapes the URL, so quotes or backslashes in it cannot break
                // the request body.
                String resp = http(base + "/api/cast", "POST", "{\"url\":" + JSONObject.quote(url) + "}");
                // Parsed on the worker, and the result is read on the main thread. A body that is
                // not JSON lands in the catch as a failure.
                final JSONObject o = new JSONObject(resp);
                ui.post(new Runnable() { @Override public void run() {
                    boolean ok = o.optBoolean("ok", false);
                    show(castMsg, ok ? "已投到电视" : "投失败：" + o.optString("message", ""),
                            ok ? 0xFF20A464 : 0xFFD14B4B);
                }});
            } catch (final Throwable t) {
                ui.post(new Runnable() { @Override public void run() {
                    show(castMsg, "投失败：" + brief(t), 0xFFD14B4B);
                }});
            }
        }}, "app-cast").start();
    }

    private void doPick() {
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("*/*");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(i, "选择要传的文件"), REQ_FILE);
        } catch (Throwable t) {
            show(fileMsg, "打不开文件选择器：" + brief(t), 0xFFD14B4B);
        }
    }

    /** 读选中文件的名字和大小，读到后允许上传。 */
    private void readName(Uri uri) {
        // Name and size are reset first, so a failed query cannot leave values from an earlier
        // pick.
        pendingName = "";
        pendingSize = -1;
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                // These are the provider's display name and size columns. A missing column gives
                // index -1 and is skipped.
                int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int si = c.getColumnIndex(OpenableColumns.SIZE);
                if (ni >= 0) pendingName = c.getString(ni);
                // A null size column leaves pendingSize at -1, which doUpload later refuses.
                if (si >= 0 && !c.isNull(si)) pendingSize = c.getLong(si);
            }
        } catch (Throwable ignored) {
        } finally {
            if (c != null) c.close();
        }
        // Falls back to a fixed name, so the upload query string is never empty.
        if (pendingName == null || pendingName.length() == 0) pendingName = "上传文件";
        // Upload is enabled even when the size is unknown. doUpload then reports the problem.
        uploadBtn.setEnabled(true);
        // Size is shown in whole KB, so 2,500,000 bytes shows as 2441 KB. A size of 0 or unknown
        // hides the figure.
        show(fileMsg, "已选：" + pendingName + (pendingSize > 0 ? "（" + pendingSize / 1024 + " KB）" : ""), SUB);
    }

    private void doUpload() {
        if (base.length() == 0) { show(fileMsg, "先在上面连一台电视", 0xFFD14B4B); return; }
        if (pendingUri == null) { show(fileMsg, "请先选一个文件", 0xFFD14B4B); return; }
        // The request header needs Content-Length up front, so a file of unknown size cannot be
        // sent.
        if (pendingSize <= 0) { show(fileMsg, "读不到这个文件的大小，换个文件再试", 0xFFD14B4B); return; }
        bar.setVisibility(View.VISIBLE);
        bar.setProgress(0);
        uploadBtn.setEnabled(false);
        // The pending fields are copied to finals, so a new pick during an upload does not change
        // the transfer in progress.
        final Uri uri = pendingUri;
        final long size = pendingSize;
        final String name = pendingName;
        new Thread(new Runnable() { @Override public void run() {
            InputStream in = null;
            Socket socket = null;
            OutputStream out = null;
            try {
                in = getContentResolver().openInputStream(uri);
                if (in == null) throw new Exception("打不开这个文件");
                // The name is URL-encoded into the query string, so spaces and non-ASCII names
                // survive.
                String enc = URLEncoder.encode(name, "UTF-8");
                String host = hostOf(base);
                socket = new Socket();
                // Connects straight to the control port with a 6-second connect timeout. The
                // 120-second read timeout allows for slow writes and for the TV's reply.
                socket.connect(new InetSocketAddress(host, PORT), 6000);
                socket.setSoTimeout(120000);
                socket.setTcpNoDelay(true);
                out = socket.getOutputStream();
                // 直接写原始 HTTP 请求，文件边读边发
                out.write(("POST /api/upload?name=" + enc + " HTTP/1.0\r\nHost: " + host + ":" + PORT
                        + "\r\nConnection: close\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                        + size + "\r\n\r\n").getBytes("UTF-8"));
                // The file is streamed in 64 KB chunks, so large videos are never held in memory
                // as a whole.
                byte[] buf = new byte[65536];
                long sent = 0;
                int lastPct = -1;
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    sent += n;
                    // For example, with size 1000 and sent 650, pct is 65. The 100L keeps the
                    // product in long arithmetic.
                    final int pct = (int) (100L * sent / size);
                    // A progress update is posted only when the whole percentage changes, about
                    // 100 posts per upload. The bar is held at 99 until the TV confirms.
                    if (pct != lastPct) {
                        ui.post(new Runnable() { @Override public void run() { bar.setProgress(Math.min(99, pct)); } });
                        lastPct = pct;
                    }
                }
                out.flush();
                // Half-closing the output marks the end of the body while the socket can still
                // read the TV's reply.
                socket.shutdownOutput();
                // The request asked for Connection: close, so readAll reads until the TV closes
                // the socket.
                String resp = readAll(socket.getInputStream());
                // The body starts after the first blank line. A reply without one is reported as
                // incomplete.
                int idx = resp.indexOf("\r\n\r\n");
                if (idx < 0) throw new Exception("电视回了一个不完整的响应");
                // Only the body part is parsed, and a reply without "ok":true throws with the TV's
                // message.
                JSONObject j = new JSONObject(resp.substring(idx + 4));
                if (!j.optBoolean("ok", false)) throw new Exception(j.optString("message", "电视没收下这个文件"));
                // The url returned by the upload is passed to /api/push, so the TV plays the file
                // it just stored.
                String fileUrl = j.optString("url", "");
                // 传完后让电视播放
                String pushResp = http(base + "/api/push", "POST", "{\"url\":" + JSONObject.quote(fileUrl) + "}");
                JSONObject pj = new JSONObject(pushResp);
                // A failed push is not an error: the file is already on the TV, and the amber
                // message says so.
                final boolean played = pj.optBoolean("ok", false);
                final String pm = pj.optString("message", "");
                ui.post(new Runnable() { @Override public void run() {
                    // The bar is only set to 100 here, after both the upload and the push request
                    // have answered.
                    bar.setProgress(100);
                    if (played) {
                        show(fileMsg, "已传完并投到电视", 0xFF20A464);
                    } else {
                        show(fileMsg, "文件已传到电视，但没能自动播放" + (pm.length() > 0 ? "：" + pm : "")
                                + "。可以打开电视上的「文件」自己打开", 0xFFD08A00);
                    }
                }});
            } catch (final Throwable t) {
                ui.post(new Runnable() { @Override public void run() {
                    show(fileMsg, "上传失败：" + brief(t), 0xFFD14B4B);
                }});
            } finally {
                // Resources are closed in reverse order, each in its own guard.
                if (out != null) { try { out.close(); } catch (Throwable ignored) {} }
                if (socket != null) { try { socket.close(); } catch (Throwable ignored) {} }
                if (in != null) { try { in.close(); } catch (Throwable ignored) {} }
                // Posted from finally, so the button comes back after success and after failure.
                ui.post(new Runnable() { @Override public void run() { uploadBtn.setEnabled(true); } });
            }
        }}, "app-upload").start();
    }

    // ================================================================== 遥控器

    private void doRemote(String act) {
        // Without a connection the message goes to the remote status line, and nothing is sent.
        if (base.length() == 0) { showRemote("先在上面连一台电视", 0xFFD14B4B); return; }
        // The action string is JSON-quoted into {"act":"..."}, for example {"act":"volup"}.
        final String b = "{\"act\":" + JSONObject.quote(act) + "}";
        new Thread(new Runnable() { @Override public void run() {
            try {
                // Every remote key goes to the same play endpoint. The TV replies with ok and an
                // optional message.
                String resp = http(base + "/api/play", "POST", b);
                JSONObject j = new JSONObject(resp);
                final boolean ok = j.optBoolean("ok", false);
                final String m = j.optString("message", ok ? "已执行" : "电视没响应");
                ui.post(new Runnable() { @Override public void run() {
                    showRemote(m, ok ? 0xFF20A464 : 0xFFD14B4B);
                }});
            } catch (final Throwable t) {
                ui.post(new Runnable() { @Override public void run() {
                    showRemote("遥控指令没发出去：" + brief(t), 0xFFD14B4B);
                }});
            }
        }}, "app-remote").start();
    }

    /**
     * Looks up the line by its fixed id every time. A missing view or a bad cast is ignored.
     */
    private void showRemote(String s, int color) {
        try {
            TextView t = findViewById(1001);
            if (t != null) show(t, s, color);
        } catch (Throwable ignored) {}
    }

    // ================================================================== 剪贴板

    private void doClipSet() {
        if (base.length() == 0) { show(clipMsg, "先在上面连一台电视", 0xFFD14B4B); return; }
        // The clipboard is read on the main thread before the worker starts. Empty or null text
        // stops here with a hint.
        String text = PhoneClipboard.read(this);
        if (text == null || text.length() == 0) {
            show(clipMsg, "手机剪贴板是空的，请先在手机里复制一段文字", 0xFFD14B4B);
            return;
        }
        // The text is quoted into JSON, so newlines and quotes are escaped safely.
        final String body = "{\"text\":" + JSONObject.quote(text) + "}";
        show(clipMsg, "正在同步到电视…", SUB);
        new Thread(new Runnable() { @Override public void run() {
            try {
                // The action is chosen by the act query parameter on the shared clipboard
                // endpoint.
                String resp = http(base + "/api/f/clipboard?act=set", "POST", body);
                JSONObject j = new JSONObject(resp);
                final boolean ok = j.optBoolean("ok", false);
                final String m = ok ? "已复制到电视剪贴板"
                        : "同步失败：" + j.optString("message", "电视没接受");
                ui.post(new Runnable() { @Override public void run() {
                    // The result goes to both the status line and a toast.
                    show(clipMsg, m, ok ? 0xFF20A464 : 0xFFD14B4B);
                    toast(m);
                }});
            } catch (final Throwable t) {
                ui.post(new Runnable() { @Override public void run() {
                    String m = "同步失败：" + friendlyNet(t);
                    show(clipMsg, m, 0xFFD14B4B);
                    toast(m);
                }});
            }
        }}, "app-clip-set").start();
    }

    private void doClipGet() {
        if (base.length() == 0) { show(clipMsg, "先在上面连一台电视", 0xFFD14B4B); return; }
        show(clipMsg, "正在从电视取…", SUB);
        new Thread(new Runnable() { @Override public void run() {
            try {
                // A GET with no body, so httpOnce sends no Content-Type or Content-Length.
                String resp = http(base + "/api/f/clipboard?act=get", "GET", null);
                final JSONObject o = new JSONObject(resp);
                final boolean ok = o.optBoolean("ok", false);
                final String text = o.optString("text", "");
                ui.post(new Runnable() { @Override public void run() {
                    // A reply without ok stops before the phone clipboard is touched.
                    if (!ok) {
                        String m = "取剪贴板失败：" + o.optString("message", "电视没给内容");
                        show(clipMsg, m, 0xFFD14B4B);
                        toast(m);
                        return;
                    }
                    // An empty TV clipboard is reported and never overwrites the phone's
                    // clipboard.
                    if (text.length() == 0) {
                        show(clipMsg, "电视剪贴板是空的", 0xFFD08A00);
                        toast("电视剪贴板是空的");
                        return;
                    }
                    // Written on the main thread inside the posted runnable.
                    PhoneClipboard.write(HomeActivity.this, text);
                    show(clipMsg, "已取到电视剪贴板并写入手机", 0xFF20A464);
                    toast("已复制到手机剪贴板");
                }});
            } catch (final Throwable t) {
                ui.post(new Runnable() { @Override public void run() {
                    String m = "取剪贴板失败：" + friendlyNet(t);
                    show(clipMsg, m, 0xFFD14B4B);
                    toast(m);
                }});
            }
        }}, "app-clip-get").start();
    }

    // ================================================================== 工具

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /**
     * Opened on every call instead of cached. Each call returns the same private preference file.
     */
    private SharedPreferences prefs() { return getSharedPreferences(PREF, MODE_PRIVATE); }

    /** 当前版本号，给页脚显示。 */
    private String versionName() {
        // Any lookup failure falls back to "1.0", so the footer always shows something.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Throwable t) { return "1.0"; }
    }

    /** 规范 IP：去掉 http://、路径、端口。 */
    private static String normalize(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.length() == 0) return "";
        s = s.replace("http://", "").replace("https://", "");
        // The cuts only happen when the slash or colon is after position 0, so text starting with
        // one is left as it is.
        int slash = s.indexOf('/'); if (slash > 0) s = s.substring(0, slash);
        int colon = s.indexOf(':');   if (colon > 0) s = s.substring(0, colon);
        return s;
    }

    /** 从基址里取主机名。 */
    private static String hostOf(String ip) { return normalize(ip); }

    /** 把系统声音接口的返回值缩成一句给人看的话。 */
    private static String audioBrief(String j) {
        // Empty or null means audio never started. A reply without ok shows its message after
        // "失败：".
        if (j == null || j.length() == 0) return "未启动";
        try {
            JSONObject o = new JSONObject(j);
            if (!o.optBoolean("ok", false)) return "失败：" + o.optString("message", "未知原因");
            return o.optString("message", "已开启");
        } catch (Throwable ignored) { return "状态未知"; }
    }

    /**
     * Returns message when present, otherwise the whole JSON text. Unparsable or null input is
     * returned as it is.
     */
    private static String pickMsg(String json) {
        try { return new JSONObject(json).optString("message", json); } catch (Throwable ignored) { return json; }
    }

    /**
     * Messages are cut to 120 characters. A missing message falls back to the exception's simple
     * class name.
     */
    private static String brief(Throwable t) {
        if (t == null) return "";
        String m = t.getMessage();
        if (m == null || m.length() == 0) return t.getClass().getSimpleName();
        return m.length() > 120 ? m.substring(0, 120) : m;
    }

    /** 把网络异常翻成人能懂的中文。 */
    private static String friendlyNet(Throwable t) {
        if (t == null) return "原因不明";
        String m = (t.getMessage() == null) ? "" : t.getMessage();
        // Exception types are checked before message text, so a timeout is always explained as a
        // timeout.
        if (t instanceof SocketTimeoutException) return "电视一直没有回应（等超时了）";
        if (t instanceof ConnectException) return "电视这个地址没有服务在应答";
        if (t instanceof UnknownHostException) return "这个地址解析不出来，检查一下 IP 有没有写错";
        if (m.indexOf("\u6570\u636e\u4e0d\u5b8c\u6574") >= 0)
            return "电视回的数据不完整（已自动重试 3 次），可能是 Wi-Fi 不稳定，再点一次连接试试";
        // JSON 没读完整就解析失败
        if (m.indexOf("Unterminated object") >= 0 || m.indexOf("End of input") >= 0)
            return "电视回的数据不完整（已自动重试 3 次），可能是 Wi-Fi 不稳定，再点一次连接试试";
        // 电视明确回了 4xx/5xx：原样给出
        if (m.indexOf("\u7535\u89c6\u8fd4\u56de ") >= 0) return m;
        // Anything not matched above falls back to the shortened message or the class name.
        return brief(t);
    }

    /**
     * Reads until end of stream and decodes everything as UTF-8. A null stream gives an empty
     * string.
     */
    private static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        // The whole reply is decoded at once, so multi-byte characters split between reads are
        // still decoded correctly.
        return new String(bos.toByteArray(), "UTF-8");
    }

    /**
     * 通用 HTTP 请求：直接走 Socket，HTTP/1.0 + Connection: close，按 Content-Length 读体；
     * 失败最多试 3 次。
     */
    static String callTv(String base, String method, String path, String jsonBody) throws Exception {
        // A package-visible wrapper that joins base and path and reuses the same retrying client.
        return http(base + path, method, jsonBody);
    }

    /**
     * Makes up to three attempts and sleeps 120 ms after each failure. The last exception is
     * rethrown, so callers see the final cause.
     */
    private static String http(String url, String method, String jsonBody) throws Exception {
        Exception last = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            // Any Exception retries. A status of 400 or higher from httpOnce is also retried
            // before it reaches the caller.
            try { return httpOnce(url, method, jsonBody); }
            catch (Exception e) { last = e;
                Log.w("KongCastHttp", "第 " + (attempt + 1) + " 次失败：" + e); }
            // 失败后稍等再试
            try { Thread.sleep(120); } catch (InterruptedException ignored) {}
        }
        // last is always set once a loop attempt has thrown, so the fallback IOException only
        // covers an impossible zero-attempt case.
        throw (last != null) ? last : new IOException("连不上电视");
    }

    /**
     * One HTTP/1.0 exchange over a plain socket. It returns the body for a status below 400 and
     * throws otherwise.
     */
    private static String httpOnce(String url, String method, String jsonBody) throws Exception {
        URL u = new URL(url);
        String host = u.getHost();
        // A URL without a port uses 80. Addresses built by doConnect and tvBase always carry
        // :8099.
        int port = (u.getPort() > 0) ? u.getPort() : 80;
        // getFile keeps the query string, so "/api/f/clipboard?act=set" reaches the TV unchanged.
        String path = u.getFile();
        if (path == null || path.length() == 0) path = "/";
        byte[] bodyBytes = (jsonBody == null) ? null : jsonBody.getBytes("UTF-8");

        Socket socket = new Socket();
        try {
            // The connect timeout is 6 seconds and each read may wait 20 seconds, so one stalled
            // attempt can take about 26 seconds.
            socket.connect(new InetSocketAddress(host, port), 6000);
            socket.setSoTimeout(20000);
            socket.setTcpNoDelay(true);
            StringBuilder hb = new StringBuilder(160);
            // The request line and headers go in one write. Content-Type and Content-Length are
            // only added when there is a body.
            hb.append(method).append(' ').append(path).append(" HTTP/1.0\r\n");
            hb.append("Host: ").append(host).append(':').append(port).append("\r\n");
            hb.append("Connection: close\r\n");
            hb.append("Accept: */*\r\n");
            if (bodyBytes != null) {
                hb.append("Content-Type: application/json; charset=utf-8\r\n");
                hb.append("Content-Length: ").append(bodyBytes.length).append("\r\n");
            }
            hb.append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(hb.toString().getBytes("UTF-8"));
            if (bodyBytes != null) out.write(bodyBytes);
            out.flush();

            InputStream in = socket.getInputStream();
            // 读到 header 结束且体长够 Content-Length 就停，不必等对方关连接
            int bodyLen = -1;
            // bodyStart stays -1 until the blank line after the headers has arrived. bodyLen stays
            // -1 when there is no Content-Length.
            int bodyStart = -1;
            byte[] bufAll = new byte[8192];
            ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
            // Stops at end of stream, or as soon as a declared body has fully arrived, so a server
            // that keeps the socket open does not cause a wait.
            while (true) {
                int r = in.read(bufAll);
                if (r <= 0) break;
                bufStream.write(bufAll, 0, r);
                // Copies everything read so far on every pass, which keeps the offsets simple for
                // the small JSON replies used here.
                byte[] cur = bufStream.toByteArray();
                if (bodyStart < 0) {
                    // The header end and length are parsed once, on the first read that contains
                    // the blank line.
                    bodyStart = findHeadEnd(cur);
                    if (bodyStart >= 0) bodyLen = declaredLength(cur, bodyStart);
                }
                // For example, if the headers end at offset 120 with Content-Length 42, reading
                // stops once 162 bytes have arrived.
                if (bodyStart >= 0 && bodyLen >= 0 && cur.length - bodyStart >= bodyLen) break;
            }
            byte[] all = bufStream.toByteArray();
            Log.d("KongCastHttp", method + " " + path + " -> byte " + all.length + " headEnd " + bodyStart + " bodyLen " + bodyLen);
            String raw = new String(all, "UTF-8");
            // 连接已断但体还没收够 Content-Length
            int headEnd = (bodyStart >= 0) ? bodyStart : raw.indexOf("\r\n\r\n");
            // A short body after the connection closed throws an "incomplete" error. friendlyNet
            // recognizes it, and http retries it.
            if (headEnd > 0 && bodyLen >= 0 && all.length - headEnd < bodyLen)
                throw new IOException("电视回的数据不完整（" + (all.length - headEnd) + "/" + bodyLen + " 字节）");
            // Searched again in the decoded text. The body split below uses character offsets, not
            // byte offsets.
            int headerEnd = raw.indexOf("\r\n\r\n");
            if (headerEnd < 0) throw new IOException("电视回了一个不完整的响应");
            String headerText = raw.substring(0, headerEnd);
            String bodyText = raw.substring(headerEnd + 4);

            // 解析状态行："HTTP/1.x 200 OK"
            int statusCode = 0;
            // "HTTP/1.0 404 Not Found" gives the text between the first two spaces, here 404. A
            // status that does not parse leaves 0 and counts as success.
            int firstSpace = headerText.indexOf(' ');
            if (firstSpace > 0) {
                int secondSpace = headerText.indexOf(' ', firstSpace + 1);
                String code = (secondSpace > firstSpace)
                        ? headerText.substring(firstSpace + 1, secondSpace)
                        : headerText.substring(firstSpace + 1);
                try { statusCode = Integer.parseInt(code.trim()); } catch (Throwable ignored) {}
            }
            // Error statuses become an IOException that includes the body, which friendlyNet
            // passes through unchanged.
            if (statusCode >= 400) {
                throw new IOException("电视返回 " + statusCode
                        + (bodyText.length() > 0 ? "：" + bodyText : ""));
            }
            // The body is returned as text, without checking that it is JSON. Callers parse it and
            // treat failures as errors.
            return bodyText;
        } finally {
            try { socket.close(); } catch (Throwable ignored) {}
        }
    }

    /** 找 header 结尾的空行，返回体的起始偏移；没有返回 -1。 */
    private static int findHeadEnd(byte[] buf) {
        // Returns the offset just after the CRLFCRLF. A header that ends at byte 116 gives 120.
        for (int i = 0; i + 3 < buf.length; i++) {
            if (buf[i] == '\r' && buf[i+1] == '\n' && buf[i+2] == '\r' && buf[i+3] == '\n') return i + 4;
        }
        return -1;
    }

    /** 从 header 里读 Content-Length；没有或读不出返回 -1。 */
    private static int declaredLength(byte[] buf, int bodyStart) {
        try {
            // ISO-8859-1 maps one byte to one character, so string offsets match byte offsets.
            // Lowercasing makes the header name match regardless of case.
            String head = new String(buf, 0, bodyStart, "ISO-8859-1").toLowerCase();
            int idx = head.indexOf("content-length:");
            if (idx < 0) return -1;
            int eol = head.indexOf('\r', idx);
            // 15 is the length of "content-length:". "Content-Length: 42\r\n" gives " 42", which
            // trims to 42. A value that does not parse gives -1.
            String val = (eol > 0 ? head.substring(idx + 15, eol) : head.substring(idx + 15)).trim();
            return Integer.parseInt(val);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Converts dp to pixels, rounding to nearest. At density 2.75, dp(16) is 16 × 2.75 + 0.5 =
     * 44.5, which truncates to 44.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
