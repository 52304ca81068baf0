/*
 * Mirrors the whole phone screen to a TV. The user grants screen capture, and the grant is
 * exchanged for a MediaProjection. start then sizes the encode resolution from the real screen,
 * reports it to the TV through MirrorSender, connects the stream port and builds a hardware
 * encoder whose input Surface is fed by a virtual display. A background loop then drains encoded
 * buffers and sends them. Session state lives in static fields shared by the caller, the encode
 * thread, a rotation-watcher thread, a sensor callback and a dedicated projection thread; LOCK
 * serialises start, stop and teardown. Calls must run createPermissionIntent, handleResult, start,
 * then stop, while status can be read at any time.
 */
package cc.mimetix.cast.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * 整屏镜像的发起方。
 *
 * <p>一次投屏由四件事串起来：</p>
 * <ol>
 *   <li>{@link #createPermissionIntent(Context)}：生成系统录屏授权请求；</li>
 *   <li>用户在系统弹窗里确认后，结果交给 {@link #handleResult(int, Intent)}；</li>
 *   <li>{@link #start}：通知电视、连推流端口，建编码器、输入 Surface 与虚拟屏；</li>
 *   <li>后台线程取编码好的帧，经 {@link MirrorSender} 推给电视。</li>
 * </ol>
 *
 * <p>API &lt; 21 时各公开方法只返回中文提示，不抛异常。</p>
 */
public final class ScreenCast {
    /**
     * The class holds only static state and methods, so construction is blocked.
     */
    private ScreenCast() {
    }

    private static final String TAG = "ScreenCast";

    /** 投屏互斥锁——start/stop 串行，避免两条线程同时建/拆编码器与虚拟屏。 */
    private static final Object LOCK = new Object();

    /** 已发送帧数，供状态查询与 stop 的结果文案使用。 */
    private static final AtomicLong FRAMES = new AtomicLong(0);

    /** 耗时累计（纳秒）——从取出一帧到发完这一帧。 */
    private static final AtomicLong COST_SUM_NS = new AtomicLong(0);

    /** 耗时样本数——与耗时累计配合求平均。 */
    private static final AtomicLong COST_COUNT = new AtomicLong(0);

    /** 推流循环是否仍在跑。 */
    private static volatile boolean running = false;

    /** 最近一次结果文案，由 status() 透出。 */
    private static volatile String lastMessage = "尚未开始投屏";

    /** 当前连的电视 IP——仅供 status() 透出。 */
    private static volatile String host = "";

    /** 当前连的推流端口——仅供 status() 透出。 */
    private static volatile int port = WifiDirectCast.VIDEO_TCP_PORT;

    /** 实际编码分辨率（按画质上限缩放后）——发 metadata 与建格式共用。 */
    private static volatile int outW = 0;

    /**
     * Paired with outW. Both are written only after a successful start or rebuild, and the encode
     * loop reads them for every periodic metadata resend.
     */
    private static volatile int outH = 0;

    /** 目标帧率——建格式用，也写进 metadata 报给电视。 */
    private static volatile int fps = 30;

    /** 目标码率（用户选的）——自适应码率不会超过它。 */
    private static volatile int targetBr = 0;

    /** 当前实际码率；bitrateNote 是透出给状态的调节说明。 */
    private static volatile int curBr = 0;

    /**
     * Stays empty until tuneBitrate changes the rate or fails to change it, and status emits it
     * only when it is non-empty.
     */
    private static volatile String bitrateNote = "";

    /** 画质上限（长边像素）——横竖屏切换重建时沿用。 */
    private static volatile int capLongEdge = 1080;

    /** 正在重建编码器（横竖屏切换中）——置位时发帧线程不动 codec。 */
    private static volatile boolean rebuilding = false;

    /** 发帧线程已让出 codec——重建线程等它退下再动手。 */
    private static volatile boolean loopIdle = false;

    /** 单应用录屏时系统回调的画面内容尺寸。 */
    private static volatile int contentW = 0;

    /**
     * Paired with contentW. Both are reset to 0 at every start and become non-zero only after
     * onCapturedContentResize reports a positive size. From then on targetSize prefers them over
     * the real screen size.
     */
    private static volatile int contentH = 0;

    /** 当前屏幕方向（Surface.ROTATION_0~ROTATION_270，即 0~3）。 */
    private static volatile int rotationDir = 0;

    /** 当前编码器 MIME（video/hevc 或 video/avc）。 */
    private static volatile String curMime = Api18.MIME_AVC;

    /**
     * Looked up lazily by startOrientationSensor and cleared by stopOrientationSensor, so every
     * session fetches it again.
     */
    private static SensorManager sensorMgr;

    /**
     * Built once per sensor session. The same instance must be passed to unregisterListener, so it
     * is replaced only after stopOrientationSensor has nulled it.
     */
    private static SensorEventListener sensorListener;

    /** 上次打方向日志时间戳，限流不刷屏。 */
    private static volatile long orientationLogAt = 0;

    /** 上次重建失败时间戳——失败后冷却再试，避免紧循环刷日志。 */
    private static volatile long rebuildFailedAt = 0;

    /** 已探测过 HEVC 能力的电视地址与结论——同一台电视只探一次。 */
    private static volatile String hevcProbedHost = "";

    /**
     * Valid only for the host stored in hevcProbedHost. It caches decode && vps from the last
     * probe, including a false left by failed requests.
     */
    private static volatile boolean hevcSupported = false;

    /** 授权失败时留下的真实原因，供结果文案透出。 */
    private static volatile Throwable lastError;

    /** 缓存的全局上下文。 */
    public static Context appContext() {
        // Null until createPermissionIntent has received a non-null Context. handleResult refuses
        // to run while it is null.
        return appCtx;
    }

    /**
     * 为用户造一个系统录屏授权请求 Intent（API ≥ 21）。
     *
     * <p>传进来的 Context 同时缓存成全局上下文（优先 applicationContext），
     * 后面 handleResult / start 都用它。</p>
     *
     * @param context 任意 Context
     * @return 系统授权 Intent；API &lt; 21 或系统不给此 Intent 时返回 null（status 可读原因）
     */
    public static Intent createPermissionIntent(Context context) {
        // The context is cached before the API-level check, so appContext() works even on devices
        // that then get a null Intent. The application context is preferred because it is not tied
        // to one Activity's lifetime.
        if (context != null) {
            appCtx = context.getApplicationContext();
            if (appCtx == null) {
                appCtx = context;
            }
        }
        // Below API 21 nothing is thrown; the caller gets null and the reason is left in
        // lastMessage for status to report.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            lastMessage = "当前系统是 API " + Build.VERSION.SDK_INT
                    + "，整屏镜像需要 Android 5.0（API 21）以上的 MediaProjection，无法投屏";
            Log.w(TAG, lastMessage);
            return null;
        }
        if (appCtx == null) {
            lastMessage = "缺少 Context，拿不到系统的录屏服务";
            return null;
        }
        // Api21 keeps every MediaProjectionManager call off the pre-21 path. A null here means the
        // system service or its capture Intent was unavailable.
        Intent intent = Api21.createIntent(appCtx);
        if (intent == null) {
            lastMessage = "系统没有提供录屏授权界面，无法投屏";
            return null;
        }
        lastMessage = "已生成录屏授权请求，等待用户确认";
        return intent;
    }

    /**
     * 接住系统录屏授权的结果——在 Activity.onActivityResult 里调用。
     *
     * @param resultCode Activity 收到的回调码；RESULT_OK = 用户确认了授权
     * @param data       回调自带的授权数据
     * @return JSON 结果（ok + message）
     */
    public static String handleResult(int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            lastMessage = "当前系统低于 API 21，不存在 MediaProjection，无法接收授权结果";
            return jerr(lastMessage);
        }
        if (appCtx == null) {
            lastMessage = "还没调用 createPermissionIntent，取不到系统的录屏服务";
            return jerr(lastMessage);
        }
        // 先停掉上一份录屏授权，再接这次的新授权。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Any projection held from an earlier grant is stopped before this result is looked
            // at. A cancelled or failed new grant therefore leaves hasProjection() false, and
            // start will refuse to run.
            Api21.release();
        }
        // Cancel or missing data returns before the foreground service is started, so nothing
        // needs undoing here.
        if (resultCode != Activity.RESULT_OK || data == null) {
            lastMessage = "用户取消了录屏授权；投屏必须由用户手动确认，不能跳过";
            return jerr(lastMessage);
        }
        // 先把前台服务起来，再兑换授权。
        String err = ScreenCastService.ensure(appCtx);
        // ensure returns null on success or a ready-made error text. On error the result data is
        // never exchanged.
        if (err != null) {
            lastMessage = err;
            return jerr(lastMessage);
        }
        try {
            // accept tries twice and leaves the cause in lastError. On failure the foreground
            // service is stopped so it does not outlive a missing projection. A SecurityException
            // cause gets an extra hint appended to the message.
            if (!Api21.accept(appCtx, resultCode, data)) {
                ScreenCastService.stop(appCtx);
                String why = "";
                Throwable cause = lastError;
                if (cause != null) {
                    why = "；系统原话：" + brief(cause);
                    if (cause instanceof SecurityException) {
                        why += "（多为系统没认可这次录屏前台服务：请把本应用切到前台再点一次）";
                    }
                }
                lastMessage = "系统没有接受这次录屏授权" + why
                        + "；授权数据只能用一次，请重新点「开始镜像」";
                return jerr(lastMessage);
            }
            lastMessage = "已获得录屏授权，可以调用 start";
            return jok(lastMessage);
        } catch (Throwable e) {
            // Any throw during the exchange also stops the service, and the first 120 characters
            // of the cause go into the message.
            ScreenCastService.stop(appCtx);
            lastMessage = "解析录屏授权失败：" + brief(e)
                    + "（若提示缺少前台服务，请让本应用保持在前台再点一次）";
            return jerr(lastMessage);
        }
    }

    /** 等比缩放系数：长边缩到 cap，不放大。 */
    private static float scaleOf(int w, int h, int cap) {
        // Worked example: a 2400x1080 screen with cap 1280 gives 1280/2400 ≈ 0.5333. Cap 2560
        // would give 1.067, which is clamped to 1. A non-positive size or cap yields 1, meaning no
        // scaling.
        int longEdge = Math.max(w, h);
        if (longEdge <= 0 || cap <= 0) {
            return 1f;
        }
        float s = (float) cap / longEdge;
        if (s > 1f) {
            s = 1f; // 不放大：画质上限只做降采样。
        }
        return s;
    }

    private static int[] encodeSize(int sw, int sh, int cap) {
        // Returns {width, height} or null when any input is non-positive. Example: 2400x1080 with
        // cap 1280 gives 1280x576. Each side is raised to at least 320 on its own, so small caps
        // can change the aspect ratio: cap 400 gives 400x180, then 400x320.
        if (sw <= 0 || sh <= 0 || cap <= 0) {
            return null;
        }
        float s = scaleOf(sw, sh, cap);
        // 偶数化 + 最小 320。
        int w = ((int) (sw * s)) & ~1;
        int h = ((int) (sh * s)) & ~1;
        if (w < 320) w = 320;
        if (h < 320) h = 320;
        return new int[]{w, h};
    }

    /** 读真实屏幕尺寸 + dpi。 */
    private static int[] realSize(Context ctx) {
        // Returns {widthPixels, heightPixels, densityDpi}, or null when the service is missing,
        // either size is non-positive or anything throws. getRealMetrics reports the full display
        // area; getMetrics is only a fallback.
        if (ctx == null) {
            return null;
        }
        try {
            DisplayMetrics m = new DisplayMetrics();
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                return null;
            }
            // getRealMetrics 不可用时退回 getMetrics。
            try {
                wm.getDefaultDisplay().getRealMetrics(m);
            } catch (Throwable realErr) {
                wm.getDefaultDisplay().getMetrics(m);
            }
            if (m.widthPixels <= 0 || m.heightPixels <= 0) {
                return null;
            }
            return new int[]{m.widthPixels, m.heightPixels, m.densityDpi};
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * 取投屏目标尺寸——优先用系统回调的画面内容尺寸（单应用录屏），否则退整屏真实尺寸。
     */
    private static int[] targetSize(Context ctx) {
        // The content size is read once into locals. When it is set, width and height come from
        // the captured content but dpi still comes from the real display, or 160 when that cannot
        // be read. Without a content size the real-screen triple is returned as is, possibly null.
        int cw = contentW;
        int ch = contentH;
        int[] real = realSize(ctx);
        if (cw > 0 && ch > 0) {
            return new int[]{cw, ch, real != null ? real[2] : 160};
        }
        return real;
    }

    /** 当前是否在投屏。 */
    public static boolean isRunning() {
        return running;
    }

    /**
     * MediaProjection 句柄——供系统音采集使用。API &lt; 21 返回 null。
     */
    public static Object projectionForAudio() {
        // The handle is typed as Object, so callers cast it themselves. It is also null when no
        // grant is currently held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        return Api21.projection;
    }

    /**
     * 起一次整屏镜像。
     *
     * <p>顺序：</p>
     * <ol>
     *   <li>环境与参数检查，不满足时返回中文提示</li>
     *   <li>向电视报编码尺寸；回包 {@code ok:false} 则中止</li>
     *   <li>连推流端口</li>
     *   <li>建编码器（电视与本机都支持时用 H.265，否则 H.264）+ 取输入 Surface + 起编码器</li>
     *   <li>确保前台服务 → createVirtualDisplay 把屏幕画面导向编码器 Surface</li>
     *   <li>推一次 metadata → 起后台线程推帧，起横竖屏监听与方向传感器</li>
     * </ol>
     *
     * <p>任何一步失败：释放已占用资源并停前台服务，返回中文原因，状态里也能读。</p>
     *
     * @param context 任意 Context（取真实屏幕尺寸）
     * @param host    电视 IP
     * @param port    电视端口（1~65535）
     * @param width   画质上限，与 height 取较大者作长边上限
     * @param height  画质上限，与 width 取较大者作长边上限
     * @param fps     目标帧率
     * @param kbps    目标码率（kbps）
     * @return 中文结果
     */
    public static String start(final Context context,
                               String host, int port, int width, int height, int fps, int kbps) {
        // All argument checks return a message without touching any state, so a rejected call
        // needs no cleanup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return "当前系统是 API " + Build.VERSION.SDK_INT
                    + "，整屏镜像需要 Android 5.0（API 21）以上的 MediaProjection，无法启动";
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return "编码器的输入 Surface 需要 API 18，当前系统过低，无法启动";
        }
        if (context == null) {
            return "缺少 Context，读不到真实屏幕尺寸";
        }
        if (host == null || host.trim().length() == 0) {
            return "请填电视的 IP 地址";
        }
        if (port <= 0 || port > 65535) {
            return "端口不合法（应为 1~65535，默认 9010）";
        }
        if (width <= 0 || height <= 0 || fps <= 0 || kbps <= 0) {
            return "目标宽高、帧率、码率都必须是正数";
        }
        // The HEVC probe runs before LOCK is taken. Its HTTP requests, each with 1500 ms connect
        // and read timeouts, therefore never block stop or releaseAll. The result is cached per
        // host.
        final boolean hostHevc = tvSupportsHevc(host.trim());
        synchronized (LOCK) {
            // Checked under LOCK, so two concurrent start calls cannot both build encoders.
            if (running) {
                return "已经在投屏中，请先调用 stop";
            }
            if (!Api21.hasProjection()) {
                return "还没有录屏授权：先用 createPermissionIntent 弹出系统授权框，"
                        + "再在 onActivityResult 里把结果交给 handleResult";
            }
            // Content size from a previous session is dropped, so only a fresh
            // onCapturedContentResize during this session can narrow the capture.
            contentW = 0;
            contentH = 0;
            int[] sz = targetSize(context);
            if (sz == null) {
                return "读不到真实屏幕尺寸，没法做等比缩放";
            }
            int sw = sz[0];
            int sh = sz[1];
            // 长边上限取两者较大值（不放大）。
            int capL = Math.max(width, height);
            int[] enc = encodeSize(sw, sh, capL);
            if (enc == null) {
                return "读不到真实屏幕尺寸，没法做等比缩放";
            }
            int ew = enc[0];
            int eh = enc[1];
            // dpi shrinks by the same factor as the pixels. For example, 440 dpi at scale 0.5333
            // becomes 234. It is clamped to at least 1 for extreme scales.
            int dpi = (int) (sz[2] * scaleOf(sw, sh, capL));
            if (dpi < 1) {
                dpi = 1;
            }
            // 1) 上报编码尺寸；回包里 render_page=blocked 表示电视没能自动切到镜像页。
            String reportReply = MirrorSender.openTvSession(host.trim(), port, ew, eh, fps, kbps);
            boolean reportOk = false;
            boolean renderBlocked = false;
            String reportMessage = reportReply;
            try {
                // If the reply cannot be parsed, reportOk stays false and the raw reply becomes
                // the failure message.
                JSONObject r = new JSONObject(reportReply);
                reportOk = r.optBoolean("ok", false);
                reportMessage = r.optString("message", reportReply);
                renderBlocked = "blocked".equals(r.optString("render_page", ""));
                if (renderBlocked) {
                    reportMessage += "；注意：电视没能自动切到镜像画面，请在电视上手动打开「镜像」页";
                }
            } catch (Throwable e) {
                // 回包解析失败按失败处理。
            }
            if (!reportOk) {
                // failStart tears down anything built so far, tells the TV the session stopped,
                // closes the socket and stops the foreground service.
                return failStart("电视没准备好：" + reportMessage);
            }
            // 2) 连推流端口。
            String connectReply = MirrorSender.connect(host.trim(), port);
            boolean connectOk = false;
            try {
                JSONObject c = new JSONObject(connectReply);
                connectOk = c.optBoolean("ok", false);
                connectReply = c.optString("message", connectReply);
            } catch (Throwable e) {
                // 解析失败按失败处理。
            }
            if (!connectOk) {
                return failStart("连不上电视：" + connectReply);
            }
            // 3) 编码器：优先 H.265，起不来回退 H.264。
            String mime = Api18.pickEncoderMime(hostHevc);
            try {
                // The encoder is stored in the static field at once, so a later failStart's
                // releaseAll frees it even though start never finished.
                codec = MediaCodec.createEncoderByType(mime);
                codec.configure(Api18.createFormat(ew, eh, fps, kbps, mime), null, null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Throwable e) {
                // Only an HEVC failure gets a second try with H.264. An H.264 failure is reported
                // as rejected parameters, with the exact size, fps and rate in the message.
                if (Api18.MIME_HEVC.equals(mime)) {
                    try {
                        // The HEVC encoder that refused the parameters is released first.
                        try { if (codec != null) codec.release(); } catch (Throwable ignored) {}
                        mime = Api18.MIME_AVC;
                        codec = MediaCodec.createEncoderByType(mime);
                        codec.configure(Api18.createFormat(ew, eh, fps, kbps, mime), null, null,
                                MediaCodec.CONFIGURE_FLAG_ENCODE);
                    } catch (Throwable e2) {
                        return failStart("本机没有可用的视频硬编码器（H.264 也失败）"
                                + "，无法投屏：" + brief(e2));
                    }
                } else {
                    return failStart("编码器不接受这套参数（" + ew + "x" + eh + "@" + fps
                            + "，" + kbps + "kbps）：" + brief(e)
                            + "；可试着把分辨率或码率调低");
                }
            }
            // Recorded only after configure succeeds. sendMeta derives the reported codec name
            // from it, and rebuildForSize reuses it.
            curMime = mime;
            // 4) 输入 Surface + 起编码器。
            try {
                // MediaCodec requires createInputSurface after configure and before start, which
                // is why both happen here in that order.
                inputSurface = Api18.createInputSurface(codec);
                codec.start();
            } catch (Throwable e) {
                return failStart("创建编码器输入 Surface 或启动编码失败：" + brief(e));
            }
            // 5) 前台服务。
            String fgError = ScreenCastService.ensure(appCtx);
            if (fgError != null) {
                return failStart(fgError);
            }
            // 6) 虚拟屏：屏幕画面 → 编码器 Surface。
            virtualDisplay = Api21.createDisplay("kongcast-mirror", ew, eh, dpi, inputSurface);
            if (virtualDisplay == null) {
                return failStart("系统拒绝创建虚拟屏幕：录屏授权可能已失效，"
                        + "每次投屏都要重新让用户确认授权");
            }
            // 7) metadata 先于第一帧；之后编码线程还会周期重发。
            sendMeta(ew, eh, fps);
            // Session fields are published only after every resource is up, so status never shows
            // a half-started session as running.
            ScreenCast.host = host.trim();
            ScreenCast.port = port;
            outW = ew;
            outH = eh;
            ScreenCast.fps = fps;
            capLongEdge = capL;
            // Clearing the failure time lets the first rotation in this session rebuild without
            // waiting out a cooldown left from an earlier one.
            rebuildFailedAt = 0;
            targetBr = kbps;
            curBr = kbps;
            bitrateNote = "";
            FRAMES.set(0);
            COST_SUM_NS.set(0);
            COST_COUNT.set(0);
            lastMessage = "正在投屏到 " + host.trim() + ":" + port;
            // running must be true before the encode thread starts, because encodeLoop exits at
            // once when it reads false. The rebuild handshake flags also start cleared.
            running = true;
            rebuilding = false;
            loopIdle = false;
            // A non-daemon worker. stop interrupts it and joins it for up to 500 ms.
            encodeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    encodeLoop();
                }
            }, "kc-mirror-encode");
            encodeThread.start();
            // The watcher captures outW and outH as its baseline when it starts, so it must start
            // after they hold this session's size.
            startRotationWatcher();
            // 方向传感器：辅助判断屏幕朝向。
            startOrientationSensor();
            // The returned text includes the final encode size, which can differ from the
            // requested cap because of aspect scaling, evenness and the 320 minimum.
            return "已开始投屏：" + ew + "x" + eh + "@" + fps + "，" + kbps + "kbps，"
                    + "目标 " + host.trim() + ":" + port
                    + "；画面尺寸由真实屏幕按比例缩放得到（转屏幕会自动跟随）"
                    + (renderBlocked ? "。注意：电视没能自动切到镜像画面，请在电视上手动打开「镜像」页"
                    + "，或退回去再点一次电视上的孔爱投屏" : "");
        }
    }

    /**
     * 发帧后台循环：取出编码好的帧，经 MirrorSender 推给电视；出错或停投后释放资源。
     */
    private static void encodeLoop() {
        // The finally block always clears running and calls releaseAll. A send error, a codec
        // error or end of stream therefore frees the codec, display and projection just as stop
        // does.
        try {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // lastMeta starts at 0, so the first pass sends metadata at once; the ping and tune
            // timers start at the current time.
            long lastPing = System.currentTimeMillis();
            long lastMeta = 0;
            long lastTune = System.currentTimeMillis();
            // A window of per-frame send times used only for bitrate tuning, reset every tune. The
            // global COST_ counters keep running for the whole session.
            int costCount = 0;
            long costSumMs = 0;
            while (running) {
                // 每 2 秒重发一次 metadata（含方向与内容尺寸）。
                long nowMeta = System.currentTimeMillis();
                // Resending every 2000 ms means the TV gets metadata even without a new stream or
                // after a rotation-only change.
                if (nowMeta - lastMeta >= 2000) {
                    sendMeta(outW, outH, fps);
                    lastMeta = nowMeta;
                }
                // Handshake with rebuildForSize. While rebuilding is set, the loop reports
                // loopIdle and polls every 20 ms without touching any MediaCodec. The rebuild
                // thread waits for loopIdle before swapping codec.
                if (rebuilding) {
                    loopIdle = true;
                    try {
                        Thread.sleep(20);
                    } catch (Throwable sleepIgnore) {
                        // 重建期间不动 MediaCodec，醒来再看状态。
                    }
                    continue;
                }
                loopIdle = false;
                // The field is read once per pass, so a swap by rebuildForSize cannot mix two
                // encoders within one dequeue and release. A null means releaseAll ran and the
                // loop ends.
                MediaCodec enc = codec;
                if (enc == null) {
                    break;
                }
                int outIdx;
                try {
                    // The timeout is in microseconds, so each wait is at most 10 ms. The loop
                    // therefore rechecks running and rebuilding roughly every 10 ms when idle.
                    outIdx = enc.dequeueOutputBuffer(info, 10000);
                } catch (Throwable e) {
                    // A throw while a rebuild is under way is treated as the old encoder being
                    // swapped out, and the loop retries with the new one.
                    if (rebuilding) {
                        continue;
                    }
                    lastMessage = "编码器取帧出错，已停止：" + brief(e);
                    break;
                }
                if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // 没有新帧时每秒发一个空包保活。
                    long now = System.currentTimeMillis();
                    // With a static screen no frames come out, so an empty type-3 packet is sent
                    // at most once per 1000 ms.
                    if (now - lastPing >= 1000) {
                        MirrorSender.send(3, new byte[0]);
                        lastPing = now;
                    }
                    continue;
                }
                // The format change carries csd-0/csd-1, which are sent once as a type-2 frame
                // before any picture data.
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // 输出格式确定后补发一份配置帧。
                    sendCodecConfig(enc);
                    continue;
                }
                // Any other negative index has no buffer to read and is skipped.
                if (outIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED || outIdx < 0) {
                    continue;
                }
                long t0 = System.nanoTime();
                byte[] raw = null;
                try {
                    ByteBuffer buf = enc.getOutputBuffer(outIdx);
                    if (buf == null) {
                        lastMessage = "编码器没有给出可读缓冲区，已停止";
                        break;
                    }
                    // Limiting the view to offset..offset+size copies only the valid payload. With
                    // offset 0 and size 5120, exactly 5120 bytes are copied.
                    buf.position(info.offset);
                    buf.limit(info.offset + info.size);
                    raw = new byte[info.size];
                    buf.get(raw);
                } catch (Throwable e) {
                    lastMessage = "读取编码后的数据失败：" + brief(e);
                }
                try {
                    // The buffer is returned to the codec whether or not the copy worked, so the
                    // encoder never runs out of output buffers.
                    enc.releaseOutputBuffer(outIdx, false);
                } catch (Throwable e) {
                    // 释放失败不影响已读出的数据。
                }
                // A failed copy ends the session; the catch above has already set lastMessage.
                if (raw == null) {
                    break;
                }
                // 配置帧用类型 2 发，其余帧用 0。
                int type = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 ? 2 : 0;
                long sendBegin = System.nanoTime();
                // send returns null on success or an error text. The timing around it measures
                // only the socket write, in whole milliseconds, so writes under 1 ms count as 0.
                String err = MirrorSender.send(type, raw);
                costSumMs += (System.nanoTime() - sendBegin) / 1000000L;
                costCount += 1;
                if (err != null) {
                    lastMessage = "推流失败（已自动重连仍不通），已停止：" + err;
                    break;
                }
                // FRAMES counts only successful sends. Every 60th frame logs the average write
                // time of the current tuning window.
                long sent = FRAMES.incrementAndGet();
                if (sent % 60 == 0) {
                    Log.i(TAG, "已编码 " + sent + " 帧，单帧写 socket 均耗时 "
                            + (costCount > 0 ? costSumMs / costCount : 0) + "ms");
                }
                // This total runs from just after dequeue through the send, so the status average
                // includes the copy and the release as well as the write.
                COST_SUM_NS.addAndGet(System.nanoTime() - t0);
                COST_COUNT.incrementAndGet();
                // 每 1.5 秒按写 socket 均耗时调码率：≥60ms 降到 3/4（不低于 800kbps）；
                // ≤8ms 且低于目标时回升。
                long nowMs = System.currentTimeMillis();
                // Example with target 4000 kbps: a window averaging 75 ms gives 3000, then 2250,
                // and so on down to the 800 floor. A later window at 5 ms adds max(200, 400)=400
                // kbps per step, capped at 4000. Averages between 9 and 59 ms leave the rate
                // alone.
                if (nowMs - lastTune >= 1500 && costCount > 0) {
                    long avgSendMs = costSumMs / costCount;
                    if (avgSendMs >= 60 && curBr > 800) {
                        tuneBitrate(Math.max(800, curBr * 3 / 4));
                    } else if (avgSendMs <= 8 && curBr < targetBr) {
                        int inc = Math.max(200, targetBr / 10);
                        tuneBitrate(Math.min(targetBr, curBr + inc));
                    }
                    // The window resets even when the rate did not change, so each decision uses
                    // only the latest 1.5 s.
                    lastTune = nowMs;
                    costSumMs = 0;
                    costCount = 0;
                }
                // End of stream only comes from the encoder itself, and then the loop ends like
                // any other exit.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        } finally {
            running = false;
            releaseAll();
        }
    }

    /**
     * 运行时调编码器目标码率（API 19+）。低于 19 的机器不调。
     */
    private static void tuneBitrate(int target) {
        // The codec is read once. A target equal to the current rate is a no-op, and curBr changes
        // only when setParameters accepts the value.
        MediaCodec c = codec;
        if (c == null) {
            return;
        }
        if (target == curBr) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        try {
            Bundle b = new Bundle();
            // The bitrate is converted from kbps to bits per second; 3000 becomes 3000000.
            b.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, target * 1000);
            c.setParameters(b);
            curBr = target;
            // The wording is chosen by comparing to the user's target, so a step back up that is
            // still below target still reads as a reduction.
            bitrateNote = target < targetBr
                    ? "网络吃不下 " + targetBr + "kbps，已自动降到 " + target + "kbps"
                    : "链路恢复了，码率已回到 " + target + "kbps";
            Log.i(TAG, bitrateNote);
        } catch (Throwable e) {
            // 编码器不接受运行时调码率——保持原码率。
            bitrateNote = "这台设备的编码器不支持运行时改码率，已保持 " + curBr + "kbps";
        }
    }

    /**
     * 请求编码器立刻出一帧关键帧（API 19+）；低于 19 或失败时返回 false。
     */
    public static boolean requestKeyFrame() {
        // Called after a rebuild so the first picture from the new encoder can be decoded without
        // earlier frames. It returns false with no codec, below API 19 or when setParameters
        // throws.
        MediaCodec c = codec;
        if (c == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        try {
            Bundle keyFrameParams = new Bundle();
            keyFrameParams.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            c.setParameters(keyFrameParams);
            Log.i(TAG, "已请求编码器立刻出关键帧（重连后重建解码器用）");
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "请求关键帧失败（继续按原节奏出帧）：" + e);
            return false;
        }
    }

    /** 把编码器 OutputFormat 里的 csd-0/csd-1 组成 Annex-B 配置帧单独发出去。 */
    private static void sendCodecConfig(MediaCodec enc) {
        // The frame is sent as type 2, the same type the loop uses for codec-config buffers. A
        // send failure only updates lastMessage and does not stop the loop.
        if (enc == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        byte[] cfg = Api18.configFrame(enc);
        if (cfg == null || cfg.length == 0) {
            return;
        }
        String err = MirrorSender.send(2, cfg);
        if (err != null) {
            lastMessage = "配置帧发送失败：" + err;
        } else {
            Log.i(TAG, "已发出 SPS/PPS 配置帧 " + cfg.length + " 字节");
        }
    }

    /**
     * 推一次 metadata——电视端建解码器要用。宽大于高记为横向。
     */
    private static void sendMeta(int w, int h, int framesPerSecond) {
        // Errors are swallowed because the encode loop calls this every 2 s anyway. After each
        // metadata packet MirrorSender.resendConfig is also invoked, so config data is repeated on
        // the same schedule.
        try {
            JSONObject meta = new JSONObject();
            meta.put("session", MirrorSender.currentSession());
            meta.put("width", w);
            meta.put("height", h);
            meta.put("fps", framesPerSecond);
            meta.put("codec", Api18.MIME_HEVC.equals(curMime) ? "h265" : "h264");
            meta.put("rotation", rotationDir);
            // Only the encode size decides this: 1280x576 is landscape, while 576x1280 and a
            // square size are portrait.
            meta.put("orientation", w > h ? "landscape" : "portrait");
            // 单应用录屏时附上画面内容尺寸。
            if (contentW > 0 && contentH > 0) {
                meta.put("content_width", contentW);
                meta.put("content_height", contentH);
            }
            meta.put("ts", System.currentTimeMillis());
            meta.put("ts8", 1);
            // 系统音采集在跑时报实际采样参数，否则报 16kHz 单声道。
            if (SystemAudioSender.isRunning()) {
                meta.put("sample_rate", SystemAudioSender.sampleRate());
                meta.put("channels", SystemAudioSender.channels());
            } else {
                meta.put("sample_rate", 16000);
                meta.put("channels", 1);
            }
            MirrorSender.send(4, meta.toString().getBytes("UTF-8"));
            MirrorSender.resendConfig();
        } catch (Throwable e) {
            // metadata 发不出不致命，下一轮还会重发。
        }
    }

    /** 横竖屏监听线程。 */
    private static Thread rotationThread;

    /**
     * 横竖屏监听：每 400ms 读一次屏幕尺寸，编码尺寸变了就重建编码器与虚拟屏
     * （编码线程由 rebuilding 位停住）；只有方向变了则只重发 metadata。
     */
    private static void startRotationWatcher() {
        // The loop polls every 400 ms and exits within about 400 ms of running turning false. Its
        // baselines advance only after a successful rebuild, so a failed size change is retried on
        // later polls.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The baseline is the size and rotation that start just published.
                int lastEw = outW;
                int lastEh = outH;
                int lastDir = rotationDir;
                while (running) {
                    try {
                        Thread.sleep(400);
                    } catch (Throwable ignore) {
                        // 醒来后按 running 决定是否退出。
                    }
                    if (!running) {
                        break;
                    }
                    int[] sz = targetSize(appCtx);
                    if (sz == null) {
                        continue;
                    }
                    int[] enc = encodeSize(sz[0], sz[1], capLongEdge);
                    if (enc == null) {
                        continue;
                    }
                    // A direction change counts only when the size is unchanged. For example,
                    // going from 0 to 2 keeps 576x1280, so only metadata is sent. Going from 0 to
                    // 1 swaps the dimensions and forces a rebuild.
                    boolean sizeChanged = enc[0] != lastEw || enc[1] != lastEh;
                    boolean dirChanged = rotationDir != lastDir && !sizeChanged;
                    if (!sizeChanged && !dirChanged) {
                        continue;
                    }
                    if (!sizeChanged) {
                        // 同尺寸只转方向：电视侧换朝向即可，不重建编码器。
                        lastDir = rotationDir;
                        Log.i(TAG, "屏幕朝向翻转 → " + dirName(rotationDir));
                        sendMeta(outW, outH, fps);
                        continue;
                    }
                    // 重建失败后冷却 1200ms 再试；冷却期内 lastEw/lastEh 不推进。
                    if (rebuildFailedAt > 0
                            && System.currentTimeMillis() - rebuildFailedAt < 1200) {
                        continue;
                    }
                    // The raw size and dpi are passed in, and rebuildForSize recomputes the encode
                    // size with the same cap. This equals enc here unless capLongEdge changed in
                    // between.
                    boolean rebuilt = rebuildForSize(sz[0], sz[1], sz[2]);
                    if (!rebuilt) {
                        Log.w(TAG, "换尺寸没成功，先按 " + lastEw + "x" + lastEh + " 继续投，稍后重试");
                    } else {
                        lastEw = enc[0];
                        lastEh = enc[1];
                        lastDir = rotationDir;
                    }
                }
            }
        }, "kc-mirror-rotate");
        // As a daemon, the watcher does not keep the process alive if running is never cleared.
        t.setDaemon(true);
        rotationThread = t;
        t.start();
    }

    /** 方向名（用于日志）。 */
    private static String dirName(int dir) {
        // Values outside 1 to 3, including -1, are named as portrait.
        switch (dir) {
            case Surface.ROTATION_90: return "左横（90°）";
            case Surface.ROTATION_180: return "倒竖屏（180°）";
            case Surface.ROTATION_270: return "右横（270°）";
            default: return "竖屏（0°）";
        }
    }

    /**
     * 方向传感器——由加速度计判手机朝向。
     *
     * <p>只在传感器方向与系统 rotation 一致时采信，否则以系统为准。
     * 缺加速度计或注册失败时只按系统 rotation 判，不影响投屏。</p>
     */
    private static void startOrientationSensor() {
        // The direction is seeded from the system rotation, and an unreadable rotation (-1) is
        // treated as 0. The sensor only refines it afterwards.
        rotationDir = displayRotation();
        if (rotationDir < 0) {
            rotationDir = 0;
        }
        try {
            Context c = appCtx;
            if (c == null) {
                return;
            }
            // The manager is kept across calls, but stopOrientationSensor clears it at each stop.
            if (sensorMgr == null) {
                sensorMgr = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
            }
            if (sensorMgr == null) {
                return;
            }
            Sensor accel = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accel == null) {
                Log.w(TAG, "本机没有加速度计，只按系统 rotation 判方向");
                return;
            }
            if (sensorListener == null) {
                sensorListener = new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent ev) {
                        try {
                            // values[0] and values[1] are accelerations along the device x and y
                            // axes. If both are under 3 the phone is taken as lying flat and the
                            // last direction is kept.
                            float x = ev.values[0];
                            float y = ev.values[1];
                            if (Math.abs(x) < 3f && Math.abs(y) < 3f) {
                                return; // 平放/不确定
                            }
                            int dir;
                            // Examples: x=9.5, y=1 gives 3; x=-9.5 gives 1; y=9.8 gives 0; y=-9.8
                            // gives 2.
                            if (Math.abs(x) > Math.abs(y)) {
                                dir = x > 0 ? Surface.ROTATION_270 : Surface.ROTATION_90;
                            } else {
                                dir = y > 0 ? Surface.ROTATION_0 : Surface.ROTATION_180;
                            }
                            // 与系统 rotation 不一致时按系统。
                            int sys = displayRotation();
                            // Whenever the system rotation is readable, rotationDir ends up equal
                            // to it. The sensor's own value is used only when displayRotation
                            // returns -1. Mismatch logs are limited to one every 8000 ms.
                            if (sys >= 0 && sys != dir) {
                                long now = System.currentTimeMillis();
                                if (now - orientationLogAt > 8000) {
                                    orientationLogAt = now;
                                    Log.i(TAG, "传感器判 " + dirName(dir)
                                            + "，系统报 " + dirName(sys) + "，以系统为准");
                                }
                                dir = sys;
                            }
                            rotationDir = dir;
                        } catch (Throwable ignore) {
                            // 传感器回调保持静默。
                        }
                    }

                    @Override
                    public void onAccuracyChanged(Sensor s, int a) {
                    }
                };
            }
            // Registered on every start. The listener instance is reused within a session and
            // cleared at stop.
            sensorMgr.registerListener(sensorListener, accel, SensorManager.SENSOR_DELAY_NORMAL);
            Log.i(TAG, "方向传感器已启动，当前 " + dirName(rotationDir));
        } catch (Throwable t) {
            Log.w(TAG, "方向传感器起不来，只按系统 rotation 判方向：" + brief(t));
        }
    }

    /**
     * Both references are dropped, so the next session fetches a fresh manager and builds a new
     * listener.
     */
    private static void stopOrientationSensor() {
        try {
            if (sensorMgr != null && sensorListener != null) {
                sensorMgr.unregisterListener(sensorListener);
            }
        } catch (Throwable ignore) {
            // 取消注册失败不致命。
        }
        sensorListener = null;
        sensorMgr = null;
    }

    /** 系统报的当前屏幕旋转（Surface.ROTATION_*）；取不到返回 -1。 */
    private static int displayRotation() {
        // Returns 0 to 3 from the default display, or -1 when there is no context, no window
        // service or any throw.
        try {
            Context c = appCtx;
            if (c == null) {
                return -1;
            }
            WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null || wm.getDefaultDisplay() == null) {
                return -1;
            }
            return wm.getDefaultDisplay().getRotation();
        } catch (Throwable ignore) {
            return -1;
        }
    }

    /**
     * 横竖屏时换编码尺寸：重建编码器，虚拟屏优先 resize + 换 Surface，不行再新建。
     *
     * <p>先置 rebuilding 位并等发帧线程让出 codec（最多 2 秒）再动手。</p>
     *
     * @return true=换尺寸成功；false=失败，按旧尺寸继续投
     */
    private static boolean rebuildForSize(int newSw, int newSh, int newDpi) {
        // Refused when no session is running or another rebuild is already under way, so two
        // watcher passes cannot overlap.
        if (!running || rebuilding) {
            return false;
        }
        // Once the flag is set the encode loop stops dequeuing. The wait lasts up to 2000 ms in 10
        // ms steps for it to report idle, and the rebuild continues even if that deadline passes.
        rebuilding = true;
        long waitDeadline = System.currentTimeMillis() + 2000;
        while (running && !loopIdle && System.currentTimeMillis() < waitDeadline) {
            try {
                Thread.sleep(10);
            } catch (Throwable ignore) {
                // 继续等到超时。
            }
        }
        // Ownership rule: newCodec and newSurf belong to this method until switched is set. They
        // are then nulled so the finally block cannot release what the session now uses. The old
        // pair is released only after a successful switch.
        MediaCodec newCodec = null;
        Surface newSurf = null;
        MediaCodec oldCodec = null;
        Surface oldSurf = null;
        boolean switched = false;
        try {
            int[] enc = encodeSize(newSw, newSh, capLongEdge);
            if (enc == null) {
                throw new RuntimeException("算不出编码尺寸");
            }
            int ew = enc[0];
            int eh = enc[1];
            int dpi = (int) (newDpi * scaleOf(newSw, newSh, capLongEdge));
            if (dpi < 1) {
                dpi = 1;
            }
            // The current MIME is kept. If that encoder cannot be created, H.264 is used and
            // curMime is updated, so later metadata reports the new codec.
            String mime = curMime;
            try {
                newCodec = MediaCodec.createEncoderByType(mime);
            } catch (Throwable hevcErr) {
                mime = Api18.MIME_AVC;
                newCodec = MediaCodec.createEncoderByType(mime);
                curMime = mime;
            }
            // The adapted rate carries over, so a link already throttled to 2250 kbps is not
            // pushed back to the full target by a rotation.
            int br = curBr > 0 ? curBr : targetBr;
            newCodec.configure(Api18.createFormat(ew, eh, fps, br, mime),
                    null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // As in start, the input Surface must be created between configure and start.
            newSurf = Api18.createInputSurface(newCodec);
            newCodec.start();
            // 编码器启动后再把虚拟屏接到新 Surface 上。
            if (virtualDisplay == null
                    || !Api21.attach(virtualDisplay, newSurf, ew, eh, dpi, outW, outH)) {
                // resize 不成功：新建虚拟屏，建好后再替换并释放旧的。
                VirtualDisplay next = Api21.createDisplay(
                        "kongcast-mirror", ew, eh, dpi, newSurf);
                // Reached when the existing display could not be resized and re-pointed. A fresh
                // display is created on the new Surface, and null is treated as the grant being
                // gone.
                if (next == null) {
                    throw new RuntimeException("虚拟屏不接受新尺寸（录屏授权可能已失效或系统限制）");
                }
                // The new display is installed before the old one is released, so virtualDisplay
                // never goes null while the session runs.
                VirtualDisplay oldDisplay = virtualDisplay;
                virtualDisplay = next;
                if (oldDisplay != null) {
                    try {
                        oldDisplay.release();
                    } catch (Throwable ignore) {
                        // 旧虚拟屏释放失败不影响新输出。
                    }
                }
            }
            // The swap happens only after the new encoder is running and the display feeds its
            // Surface, so the encode loop resumes straight onto a working codec.
            oldCodec = codec;
            oldSurf = inputSurface;
            codec = newCodec;
            inputSurface = newSurf;
            switched = true;
            newCodec = null;
            newSurf = null;
            outW = ew;
            outH = eh;
            // The frame counter restarts at each successful rebuild, so status and stop report
            // frames since the last size change.
            FRAMES.set(0);
            // Cached config is dropped and fresh metadata is sent before the keyframe request, so
            // the TV learns the new size before the new stream arrives.
            MirrorSender.forgetConfig();
            sendMeta(ew, eh, fps);
            requestKeyFrame();
            rebuildFailedAt = 0;
            lastMessage = "屏幕方向变了，已切到 " + ew + "x" + eh + "@" + fps;
            Log.i(TAG, lastMessage);
            return true;
        } catch (Throwable e) {
            // This time starts the 1200 ms cooldown the watcher applies before trying again.
            rebuildFailedAt = System.currentTimeMillis();
            lastMessage = "横竖屏切换这次没成功，先按 " + outW + "x" + outH
                    + " 继续投，稍后自动重试：" + brief(e);
            Log.w(TAG, lastMessage);
            return false;
        } finally {
            // 已切换：释放旧编码器与旧 Surface。
            if (switched && oldCodec != null) {
                try {
                    // The old encoder is stopped before release, and its Surface is released
                    // afterwards. Each step tolerates throws so the new session is unaffected.
                    oldCodec.stop();
                } catch (Throwable ignore) {
                    // 旧实例 stop 异常不影响已接管的新编码器。
                }
                try {
                    oldCodec.release();
                } catch (Throwable ignore) {
                    // 同上。
                }
                if (oldSurf != null) {
                    try {
                        oldSurf.release();
                    } catch (Throwable ignore) {
                        // 同上。
                    }
                }
            }
            // 未切换：收掉半成品编码器与 Surface。
            if (!switched && newCodec != null) {
                try {
                    // Here the encoder may never have started, so stop can throw. The release that
                    // follows still runs.
                    newCodec.stop();
                } catch (Throwable ignore) {
                    // 半成品 codec 不归 releaseAll 管，必须自己收干净。
                }
                try {
                    newCodec.release();
                } catch (Throwable ignore) {
                    // 释放失败不影响旧会话继续。
                }
                if (newSurf != null) {
                    try {
                        newSurf.release();
                    } catch (Throwable ignore) {
                        // 同上。
                    }
                }
            }
            // The flags are cleared on every path, success or failure, so the encode loop leaves
            // its idle wait and uses whatever codec is now current.
            rebuilding = false;
            loopIdle = false;
        }
    }

    /**
     * 停止投屏：收编码线程、停方向传感器、拆虚拟屏/编码器、停授权、
     * 通知电视并关连接、停前台服务。
     *
     * <p>非投屏状态下调用也只返回提示，不抛异常。</p>
     *
     * @return 中文结果
     */
    public static String stop() {
        // The count is taken before teardown. It is the number of frames since start or since the
        // last rebuild.
        long frames = FRAMES.get();
        Thread t;
        synchronized (LOCK) {
            // Clearing running ends both the encode loop and the rotation watcher. The interrupt
            // below wakes either one out of a sleep early.
            running = false;
            rebuilding = false;
            loopIdle = false;
            t = encodeThread;
            encodeThread = null;
            rotationThread = null;
            if (t != null) {
                try {
                    t.interrupt();
                } catch (Throwable ignore) {
                    // 中断失败不影响后续释放。
                }
            }
            // Everything is torn down inside LOCK, so a concurrent start waits and then finds
            // running false and no projection. releaseAll re-enters LOCK, which is allowed because
            // Java monitors are reentrant.
            stopOrientationSensor();
            releaseAll();
            // The TV is notified before the socket is closed, while the connection can still carry
            // the notice.
            MirrorSender.notifyStopped();
            MirrorSender.close();
            ScreenCastService.stop(appCtx);
        }
        // The join happens outside LOCK because the encode thread's finally calls releaseAll,
        // which needs LOCK. The currentThread check keeps a thread from joining itself.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(500); // 限时等发帧线程退出。
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (LOCK) {
            lastMessage = "已停止投屏";
        }
        // A session that sent nothing, or a stop with no session, gets the "not casting" text
        // instead of a frame count.
        if (frames == 0) {
            return "当前没有在投屏（没有发出过任何帧）";
        }
        return "已停止投屏，共发送 " + frames + " 帧";
    }

    /** start 失败统一收口：释放资源 + 返回中文原因。 */
    private static String failStart(String message) {
        // Every step is attempted even if an earlier one throws, and lastMessage is set last so
        // status shows the start failure and not a teardown message.
        releaseAll();
        try {
            MirrorSender.notifyStopped();
        } catch (Throwable ignore) {
            // 通知失败不影响本机释放。
        }
        try {
            MirrorSender.close();
        } catch (Throwable ignore) {
            // socket 清理失败不影响本机释放。
        }
        try {
            ScreenCastService.stop(appCtx);
        } catch (Throwable ignore) {
            // 停服务失败不影响返回原因。
        }
        running = false;
        lastMessage = message;
        return message;
    }

    /** 拆所有媒体资源（加锁，与 start 的创建段串行）。 */
    private static void releaseAll() {
        // Each field is nulled after release, so repeated calls from stop, failStart and the
        // encode loop's finally are harmless. Releasing the projection at the end means every new
        // session needs a fresh user grant before start will run.
        synchronized (LOCK) {
            // 先 stop 编码器，再收虚拟屏与 Surface，最后停授权。
            MediaCodec c = codec;
            if (c != null) {
                try {
                    c.stop();
                } catch (Throwable ignore) {
                    // stop 失败不致命。
                }
                try {
                    // The release goes through the field rather than the local c. Both refer to
                    // the same instance here because LOCK is held and rebuildForSize only swaps
                    // outside it.
                    codec.release();
                } catch (Throwable ignore) {
                    // release 失败不致命。
                }
                codec = null;
            }
            VirtualDisplay vd = virtualDisplay;
            if (vd != null) {
                try {
                    vd.release();
                } catch (Throwable ignore) {
                    // 同上。
                }
                virtualDisplay = null;
            }
            Surface surf = inputSurface;
            if (surf != null) {
                try {
                    surf.release();
                } catch (Throwable ignore) {
                    // 同上。
                }
                inputSurface = null;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Api21.release();
            }
        }
    }

    /**
     * 返回当前状态 JSON；任何阶段调用都不抛异常。
     *
     * <p>字段：running / host / port / width / height（实际编码）/ fps /
     * frames（累计发送帧数）/ avg_encode_ms（取出到发完一帧的平均耗时）/
     * bitrate_target / bitrate_now / quality_cap / bitrate_note（有时）/ message。</p>
     */
    public static String status() {
        // The average is computed from nanoseconds. For example, 330000000 ns over 10 frames gives
        // 33.0 ms; with no samples it is 0 and no division happens.
        long cnt = COST_COUNT.get();
        double avg = cnt == 0 ? 0 : (COST_SUM_NS.get() / 1000000.0) / cnt;
        try {
            JSONObject s = new JSONObject();
            s.put("running", running);
            s.put("host", host);
            s.put("port", port);
            s.put("width", outW);
            s.put("height", outH);
            s.put("fps", fps);
            s.put("frames", FRAMES.get());
            s.put("avg_encode_ms", avg);
            s.put("bitrate_target", targetBr);
            s.put("bitrate_now", curBr);
            s.put("quality_cap", capLongEdge);
            if (bitrateNote.length() > 0) {
                s.put("bitrate_note", bitrateNote);
            }
            s.put("message", lastMessage);
            return s.toString();
        } catch (Throwable e) {
            // The fallback text is hand-built with JSONObject.quote, so it is still valid JSON.
            return "{\"ok\":false,\"message\":" + JSONObject.quote("状态序列化失败："
                    + brief(e)) + "}";
        }
    }

    /**
     * 问电视能否解 HEVC：需要能解码且能收 VPS 参数集；结果按电视地址缓存。
     */
    private static boolean tvSupportsHevc(String tvHost) {
        // An empty host never probes. A host equal to the last probed one returns the cached
        // answer without any network call.
        if (tvHost == null || tvHost.length() == 0) {
            return false;
        }
        if (tvHost.equals(hevcProbedHost)) {
            return hevcSupported;
        }
        boolean decode = false;
        boolean vps = false;
        // Both decode support and VPS parameter-set support must be found for H.265. Decode can be
        // any of three flags; VPS can be any of three flags or the substring "vps" in either
        // string field, as in "vps,sps,pps".
        String caps = httpGetQuiet("http://" + tvHost + ":" + WifiDirectCast.WEB_PORT + "/api/f/mirror/capabilities");
        if (caps != null) {
            try {
                JSONObject c = new JSONObject(caps);
                decode = c.optBoolean("hevc", false) || c.optBoolean("hevc_decode", false)
                        || c.optBoolean("h265", false);
                vps = c.optBoolean("hevc_vps", false) || c.optBoolean("hevc_vps_channel", false)
                        || c.optBoolean("hevc_param_sets", false);
                if (!vps) {
                    vps = (c.optString("param_sets", "") + "," + c.optString("hevc_param_sets_str", ""))
                            .toLowerCase(Locale.US).indexOf("vps") >= 0;
                }
            } catch (Throwable e) {
                vps = false;
            }
        }
        // The second endpoint can only supply decode; it never sets vps, so on its own it cannot
        // enable H.265.
        if (!decode) {
            String quality = httpGetQuiet("http://" + tvHost + ":" + WifiDirectCast.WEB_PORT + "/api/f/quality/decode");
            if (quality != null) {
                try {
                    decode = new JSONObject(quality).optBoolean("hw_hevc", false);
                } catch (Throwable e) {
                    // 解析失败按不支持处理。
                }
            }
        }
        // The conclusion is cached even when both requests failed, so an unreachable TV stays on
        // H.264 until a different host is probed.
        hevcProbedHost = tvHost;
        hevcSupported = decode && vps;
        Log.i("KongCastScreenCast", "HEVC 协商 " + tvHost + "：decode=" + decode + " vps=" + vps
                + " → " + (hevcSupported ? "H.265" : "H.264"));
        return hevcSupported;
    }

    /** 短超时 GET，只收 200 的回包（约 64KB 为止）；任何失败返回 null。 */
    private static String httpGetQuiet(String url) {
        // Connect and read timeouts are 1500 ms each, and any status other than 200 returns null.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(1500);
            conn.setReadTimeout(1500);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() != 200) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int total = 0;
            // The reads use 4096-byte chunks, and the limit is checked after each write. A body
            // that reaches exactly 65536 bytes therefore allows one more chunk, for at most 69632
            // bytes.
            do {
                int read = in.read(buf);
                if (read <= 0) {
                    break;
                }
                body.write(buf, 0, read);
                total += read;
            } while (total <= 65536);
            try {
                in.close();
            } catch (Throwable ignore) {
                // 关闭失败不影响已读内容。
            }
            return new String(body.toByteArray(), "UTF-8");
        } catch (Throwable e) {
            return null;
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Throwable ignore) {
                    // 断开失败不致命。
                }
            }
        }
    }

    /**
     * Uses the exception message, or the simple class name when there is none, truncated to 120
     * characters.
     */
    private static String brief(Throwable e) {
        String message = e.getMessage();
        if (message == null || message.length() == 0) {
            message = e.getClass().getSimpleName();
        }
        return message.length() > 120 ? message.substring(0, 120) : message;
    }

    /**
     * JSONObject.quote adds the quotes and escapes, so any message yields valid JSON.
     */
    private static String jerr(String message) {
        return "{\"ok\":false,\"message\":" + JSONObject.quote(message) + "}";
    }

    private static String jok(String message) {
        return "{\"ok\":true,\"message\":" + JSONObject.quote(message) + "}";
    }

    /** 全局上下文与当前投屏的媒体资源。 */
    private static Context appCtx;
    /**
     * Owned under LOCK: assigned in start and swapped in rebuildForSize, and nulled only by
     * releaseAll. The encode loop and tuneBitrate read it without locking.
     */
    private static MediaCodec codec;
    private static Surface inputSurface;
    private static VirtualDisplay virtualDisplay;
    private static Thread encodeThread;

    // ─── API ≥ 18：编码器格式与起始码 ───
    private static final class Api18 {

        /**
         * Used both to probe the local encoder and as the MIME for configuring it.
         */
        private static final String MIME_HEVC = "video/hevc";

        /** H.264/AVC 兜底格式。 */
        private static final String MIME_AVC = "video/avc";

        /**
         * 选编码格式：电视能解 HEVC 且本机 HEVC 编码器支持 Surface 输入才用 H.265，否则 H.264。
         */
        static String pickEncoderMime(boolean tvHevc) {
            // The local probe runs only when the TV side qualified and API is 21 or higher; every
            // other path returns H.264 without creating a codec.
            if (!tvHevc) {
                return MIME_AVC;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return MIME_AVC;
            }
            MediaCodec probe = null;
            try {
                // A throwaway encoder is created only to read its capabilities. The finally block
                // releases it on every path.
                probe = MediaCodec.createEncoderByType(MIME_HEVC);
                android.media.MediaCodecInfo.CodecCapabilities caps =
                        probe.getCodecInfo().getCapabilitiesForType(MIME_HEVC);
                boolean surfaceOk = false;
                if (caps.colorFormats != null) {
                    for (int color : caps.colorFormats) {
                        // 虚拟屏直接往 Surface 画，编码器必须支持 COLOR_FormatSurface。
                        if (color == android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                            surfaceOk = true;
                            break;
                        }
                    }
                }
                // Without COLOR_FormatSurface the encoder cannot take the virtual display's
                // Surface, so H.264 is chosen instead.
                return surfaceOk ? MIME_HEVC : MIME_AVC;
            } catch (Throwable e) {
                return MIME_AVC;
            } finally {
                if (probe != null) { // 探测用的编码器用完即放
                    try {
                        probe.release();
                    } catch (Throwable ignore) {
                        // 释放失败不影响判定结果。
                    }
                }
            }
        }

        /**
         * 编码 MediaFormat（默认 H.264）。
         *
         * @param width  编码宽
         * @param height 编码高
         * @param fps    帧率
         * @param kbps   目标码率（kbps）
         */
        static MediaFormat createFormat(int width, int height, int fps, int kbps) {
            return createFormat(width, height, fps, kbps, MIME_AVC);
        }

        /**
         * 编码 MediaFormat（显式 MIME）。
         *
         * @param width  编码宽
         * @param height 编码高
         * @param fps    帧率
         * @param kbps   目标码率（kbps）
         * @param mime   视频编码 MIME
         */
        static MediaFormat createFormat(int width, int height, int fps, int kbps, String mime) {
            // The same COLOR_FormatSurface input is declared for both MIME types, matching the
            // Surface input the virtual display draws into.
            MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // The rate is converted from kbps to bits per second; 4000 kbps becomes 4000000.
            format.setInteger(MediaFormat.KEY_BIT_RATE, kbps * 1000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            // The value is in seconds, so roughly one keyframe per second, which limits how long a
            // late-joining decoder waits for a clean picture.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            // 固定码率（CBR）；码率模式键从 API 21 起才有。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    format.setInteger(
                            MediaFormat.KEY_BITRATE_MODE,
                            android.media.MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                } catch (Throwable ignore) {
                    // 设置失败就用编码器默认模式。
                }
            }
            return format;
        }

        /** 创建编码器输入 Surface。 */
        static Surface createInputSurface(MediaCodec encoder) {
            return encoder.createInputSurface();
        }

        /**
         * 取编码器 OutputFormat 里的 csd-0 + csd-1，组成一个 Annex-B 配置帧；都没有时返回 null。
         */
        static byte[] configFrame(MediaCodec encoder) {
            // Either csd entry may be missing. Only those present contribute, in csd-0 then csd-1
            // order, and any throw yields null so no config frame is sent.
            try {
                MediaFormat outputFormat = encoder.getOutputFormat();
                byte[] csd0 = csd(outputFormat, "csd-0");
                byte[] csd1 = csd(outputFormat, "csd-1");
                if (csd0 == null && csd1 == null) {
                    return null;
                }
                // csd-0/csd-1 各自转成带起始码的形式再拼接。
                byte[] nal0 = toAnnexBMulti(csd0);
                byte[] nal1 = toAnnexBMulti(csd1);
                if (nal0.length == 0 && nal1.length == 0) {
                    return null;
                }
                byte[] frame = new byte[nal0.length + nal1.length];
                System.arraycopy(nal0, 0, frame, 0, nal0.length);
                System.arraycopy(nal1, 0, frame, nal0.length, nal1.length);
                return frame;
            } catch (Throwable e) {
                return null;
            }
        }

        /** csd 转 Annex-B：已含起始码原样返回；4 字节长度前缀（AVCC）的多个 NAL 逐个换成起始码。 */
        static byte[] toAnnexBMulti(byte[] raw) {
            // Walk example: bytes 00 00 00 02 AA BB 00 00 00 01 CC give a NAL of length 2, then
            // one of length 1, ending exactly at length 11. The output is 00 00 00 01 AA BB 00 00
            // 00 01 CC.
            if (raw == null || raw.length == 0) {
                return new byte[0];
            }
            // 已含 4 字节起始码 / 3 字节起始码：原样
            if (raw.length >= 4 && raw[0] == 0x00 && raw[1] == 0x00 && raw[2] == 0x00 && raw[3] == 0x01) {
                return raw;
            }
            if (raw.length >= 3 && raw[0] == 0x00 && raw[1] == 0x00 && raw[2] == 0x01) {
                return raw;
            }
            // 尝试按 4 字节大端长度前缀解析为多个 NAL（AVCC）
            ArrayList<byte[]> nals = new ArrayList<byte[]>();
            int i = 0;
            // Fewer than five bytes cannot hold a 4-byte prefix plus one payload byte, so such
            // input always goes to withStartCode.
            boolean looksAvcc = raw.length >= 5;
            while (looksAvcc && i + 4 <= raw.length) {
                long len = ((long) (raw[i] & 0xFF) << 24)
                        | ((long) (raw[i + 1] & 0xFF) << 16)
                        | ((long) (raw[i + 2] & 0xFF) << 8)
                        | ((long) (raw[i + 3] & 0xFF));
                // A zero length or one that runs past the end marks the input as not
                // length-prefixed.
                if (len <= 0 || len > raw.length - i - 4) {
                    looksAvcc = false;
                    break;
                }
                int n = (int) len;
                nals.add(Arrays.copyOfRange(raw, i + 4, i + 4 + n));
                i += 4 + n;
            }
            // Leftover trailing bytes also reject the length-prefixed reading. The whole input is
            // then treated as one bare NAL with a start code in front.
            if (!looksAvcc || i != raw.length || nals.size() <= 0) {
                // 不是长度前缀格式：整段补起始码
                return withStartCode(raw);
            }
            int total = 0;
            for (int k = 0; k < nals.size(); k++) {
                total += 4 + nals.get(k).length;
            }
            byte[] out = new byte[total];
            int w = 0;
            for (int k = 0; k < nals.size(); k++) {
                byte[] nal = nals.get(k);
                out[w++] = 0;
                out[w++] = 0;
                out[w++] = 0;
                out[w++] = 1;
                System.arraycopy(nal, 0, out, w, nal.length);
                w += nal.length;
            }
            return out;
        }

        /** 读 OutputFormat 里一个 csd 的字节；没有返回 null。 */
        private static byte[] csd(MediaFormat format, String key) {
            try {
                ByteBuffer buffer = format.getByteBuffer(key);
                if (buffer == null) {
                    return null;
                }
                // A duplicate shares the bytes but has its own position, so reading it does not
                // move the buffer inside the format.
                ByteBuffer dup = buffer.duplicate();
                byte[] data = new byte[dup.remaining()];
                dup.get(data);
                return data;
            } catch (Throwable e) {
                return null;
            }
        }

        /** 给裸 NAL 补上 4 字节起始码；已带起始码的原样返回。 */
        private static byte[] withStartCode(byte[] nal) {
            // Empty or null input gives an empty array. Input that already starts with a 3- or
            // 4-byte start code is returned as the same array.
            if (nal == null || nal.length == 0) {
                return new byte[0];
            }
            if (nal.length >= 4 && nal[0] == 0x00 && nal[1] == 0x00 && nal[2] == 0x00 && nal[3] == 0x01) {
                return nal; // 已带起始码，不重复加
            }
            if (nal.length >= 3 && nal[0] == 0x00 && nal[1] == 0x00 && nal[2] == 0x01) {
                return nal;
            }
            byte[] out = new byte[nal.length + 4];
            out[0] = 0x00;
            out[1] = 0x00;
            out[2] = 0x00;
            out[3] = 0x01;
            System.arraycopy(nal, 0, out, 4, nal.length);
            return out;
        }
    }

    // ─── API ≥ 21：MediaProjection 与虚拟屏 ───
    /**
     * 录屏授权与虚拟屏。MediaProjection 相关调用都放在同一条专用线程（kc-projection）上执行。
     */
    private static final class Api21 {

        /** 专用线程——getMediaProjection/createVirtualDisplay 等都在这上面执行。 */
        private static HandlerThread mpThread;

        /**
         * Created together with mpThread on first use and never stopped. All later projection
         * calls share this one looper.
         */
        private static Handler mpHandler;

        /** 是否已注册 MediaProjection.Callback。 */
        private static boolean cbRegistered;

        /** 当前的录屏授权句柄。 */
        private static MediaProjection projection;

        /** 主线程 Handler——授权被收回时在主线程上停投。 */
        private static final Handler MAIN = new Handler(Looper.getMainLooper());

        /** 懒建专用线程及其 Handler。 */
        private static Handler mp() {
            synchronized (Api21.class) {
                if (mpHandler == null) {
                    mpThread = new HandlerThread("kc-projection");
                    mpThread.start();
                    mpHandler = new Handler(mpThread.getLooper());
                }
                return mpHandler;
            }
        }

        /**
         * 在专用线程上执行 job 并等它完成，最多等 15 秒；已在专用线程上则直接执行。
         */
        private static void runOnMp(final Runnable job) {
            // When the caller is already on the projection thread, the job runs directly, because
            // posting and then waiting from that thread would block until the 15 s timeout.
            Looper current = Looper.myLooper();
            if (current == mp().getLooper()) {
                job.run();
                return;
            }
            final CountDownLatch done = new CountDownLatch(1);
            mp().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        job.run();
                    } catch (Throwable e) {
                        lastMessage = "录屏接口调用失败：" + brief(e);
                    } finally {
                        done.countDown();
                    }
                }
            });
            try {
                // After a 15 s timeout the caller returns while the job may still be queued.
                // Result arrays then keep their initial values (false or null), which callers read
                // as failure.
                done.await(15, TimeUnit.SECONDS);
            } catch (Throwable ignore) {
                // 等待被打断就直接返回。
            }
        }

        /** 是否已持有录屏授权。 */
        static boolean hasProjection() {
            // A plain read of the field; release() clears it first, so this turns false as soon as
            // a release begins.
            return projection != null;
        }

        /** 造系统录屏授权请求 Intent。 */
        static Intent createIntent(Context context) {
            MediaProjectionManager manager = (MediaProjectionManager)
                    context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (manager == null) {
                return null;
            }
            return manager.createScreenCaptureIntent();
        }

        /**
         * 用授权结果换取 MediaProjection。首次失败时重新声明前台服务，等 400ms 再试一次；
         * 失败原因留在 lastError。
         *
         * @return 拿到句柄则 true
         */
        static boolean accept(Context context, int resultCode, Intent data) {
            // First attempt; if it yields no projection, the foreground service is re-announced
            // and a second try follows 400 ms later. lastError ends up holding the error from the
            // last attempt, or null on success.
            MediaProjectionManager manager = (MediaProjectionManager)
                    context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (manager == null) {
                lastError = new IllegalStateException("系统没有 MediaProjectionManager");
                return false;
            }
            lastError = null;
            boolean[] result = new boolean[]{false};
            Throwable[] error = new Throwable[]{null};
            grant(manager, resultCode, data, result, error);
            if (!result[0]) {
                if (error[0] != null) {
                    Log.e(TAG, "getMediaProjection 失败", error[0]);
                }
                ScreenCastService.repromote();
                try {
                    Thread.sleep(400);
                } catch (Throwable sleepDropped) {
                    // 被打断也照样重试。
                }
                grant(manager, resultCode, data, result, error);
                if (!result[0] && error[0] != null) {
                    Log.e(TAG, "重新声明前台服务后仍失败", error[0]);
                }
            }
            lastError = error[0];
            return result[0];
        }

        /** 在专用线程上释放旧授权并换取新的 MediaProjection。 */
        private static void grant(final MediaProjectionManager manager, final int resultCode,
                                  final Intent data, final boolean[] ok, final Throwable[] err) {
            runOnMp(new Runnable() {
                @Override
                public void run() {
                    try {
                        release();
                        // release() runs first on this same thread, where runOnMp executes it
                        // directly, so the old projection is stopped before the new one is stored.
                        projection = manager.getMediaProjection(resultCode, data);
                        ok[0] = projection != null;
                        if (!ok[0]) {
                            err[0] = new IllegalStateException(
                                    "getMediaProjection 返回 null（授权数据已被用掉或被系统收回）");
                        }
                    } catch (Throwable e) {
                        ok[0] = false;
                        err[0] = e;
                    }
                }
            });
        }

        /**
         * 建虚拟屏：屏幕画面 → 编码器输入 Surface（AUTO_MIRROR）。
         *
         * @return 创建成功则返回虚拟屏；失败 null
         */
        static VirtualDisplay createDisplay(final String name, final int w, final int h,
                                            final int dpi, final Surface surface) {
            // The projection is checked before posting and again on the thread, because a release
            // can clear it in between.
            if (projection == null) {
                return null;
            }
            final VirtualDisplay[] out = new VirtualDisplay[]{null};
            runOnMp(new Runnable() {
                @Override
                public void run() {
                    if (projection == null) {
                        return;
                    }
                    // The callback is registered before the first virtual display, so loss of the
                    // grant and content-size changes are caught for this projection.
                    ensureCallbackOnMp();
                    out[0] = projection.createVirtualDisplay(name, w, h, dpi,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
                }
            });
            return out[0];
        }

        /**
         * 把已有虚拟屏 resize 到新尺寸并换上新 Surface；换 Surface 失败时尝试把尺寸改回旧值。
         *
         * @param newW    编码宽
         * @param newH    编码高
         * @param dpi     目标 dpi
         * @param surface 新编码器输入 Surface
         * @param oldW    当前虚拟屏宽（回滚用）
         * @param oldH    当前虚拟屏高（回滚用）
         * @return true=resize + 换 Surface 都成功；false=调用方改为新建虚拟屏
         */
        static boolean attach(final VirtualDisplay vd, final Surface surface,
                              final int newW, final int newH, final int dpi,
                              final int oldW, final int oldH) {
            // Both steps must succeed for true. If the resize fails, nothing is changed. If the
            // Surface swap fails, the old size is restored with the new dpi, and false makes
            // rebuildForSize create a new display.
            if (vd == null || surface == null) {
                return false;
            }
            final boolean[] ok = new boolean[]{false};
            runOnMp(new Runnable() {
                @Override
                public void run() {
                    try {
                        vd.resize(newW, newH, dpi);
                    } catch (Throwable e) {
                        Log.w(TAG, "虚拟屏不接受新尺寸 " + newW + "x" + newH + "：" + brief(e));
                        return;
                    }
                    try {
                        vd.setSurface(surface);
                        ok[0] = true;
                    } catch (Throwable e) {
                        Log.w(TAG, "虚拟屏换 Surface 失败：" + brief(e));
                        // 回滚尺寸。
                        try {
                            if (oldW > 0 && oldH > 0) {
                                vd.resize(oldW, oldH, dpi);
                            }
                        } catch (Throwable ignore) {
                            // 回滚失败只静默，调用方走新建虚拟屏。
                        }
                    }
                }
            });
            return ok[0];
        }

        /** 注册 MediaProjection.Callback（每份授权只注册一次）。 */
        private static void ensureCallbackOnMp() {
            // cbRegistered is cleared by release(), so each new projection gets its own callback
            // exactly once.
            if (projection == null || cbRegistered) {
                return;
            }
            try {
                // Callbacks arrive on the projection thread. onStop hands stop() to the main
                // thread, since stop blocks on LOCK and a join, and must not run on the thread
                // that projection calls wait on.
                projection.registerCallback(new MediaProjection.Callback() {
                    @Override
                    public void onStop() {
                        // 录屏授权被系统收回时停投。
                        MAIN.post(new Runnable() {
                            @Override
                            public void run() {
                                lastMessage = "系统收回了录屏授权，投屏已停止";
                                stop();
                            }
                        });
                    }

                    @Override
                    public void onCapturedContentResize(int width, int height) {
                        // 单应用录屏时的画面内容尺寸。
                        if (width > 0 && height > 0 && (width != contentW || height != contentH)) {
                            contentW = width;
                            contentH = height;
                            Log.i(TAG, "被抓内容尺寸变为 " + width + "x" + height + "（单应用录屏）");
                        }
                    }

                    @Override
                    public void onCapturedContentVisibilityChanged(boolean visible) {
                        Log.i(TAG, visible ? "被抓内容回到前台" : "被抓内容切到后台，画面会暂停更新");
                    }
                }, mp());
                cbRegistered = true;
            } catch (Throwable e) {
                Log.w(TAG, "注册录屏回调失败：" + brief(e));
            }
        }

        /** 停掉当前录屏授权并清空句柄。 */
        static void release() {
            // The field and flag are cleared before the stop is queued, so hasProjection() turns
            // false at once and a later grant registers a fresh callback.
            final MediaProjection p = projection;
            if (p == null) {
                return;
            }
            projection = null;
            cbRegistered = false;
            runOnMp(new Runnable() {
                @Override
                public void run() {
                    try {
                        p.stop();
                    } catch (Throwable ignore) {
                        // stop 失败不影响调用方。
                    }
                }
            });
        }
    }
}
