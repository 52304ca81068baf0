/*
 * Captures audio that other apps play, using Android 10's AudioPlaybackCapture, and streams it as
 * 16-bit PCM frames through MirrorSender on protocol type 1. start runs under the shared lock and
 * refuses if MicSender is running. It reuses the screen-cast MediaProjection or creates one from
 * the permission result (and stops the one it created when capture stops), then tries each
 * candidate format until an AudioRecord initializes and starts. A daemon thread runs pump, which
 * reads and sends one 20 ms frame at a time and ends on stop, a read exception or 20 consecutive
 * unproductive reads, finishing with stopLocked under the lock unless stop already took its place.
 * Every public entry point returns a JSON string instead of throwing.
 */
package cc.mimetix.cast.phone;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.json.JSONObject;

/** 用 AudioPlaybackCapture 抓其它 App 的外放声音，经镜像通道发到电视端。 */
public final class SystemAudioSender {
    private static final int CHANNELS = 2;
    /**
     * One frame at the preferred format: 48000 × 20 / 1000 = 960 samples, × 2 channels × 2 bytes =
     * 3840.
     */
    private static final int FRAME_BYTES = 3840;
    private static final int FRAME_MS = 20;
    private static final int RATE = 48000;

    /**
     * LOCK is this same object, so any code that synchronizes on AUDIO_SOURCE_LOCK is mutually
     * exclusive with start, stopLocked and the worker's final cleanup.
     */
    public static final Object AUDIO_SOURCE_LOCK = new Object();
    private static final Object LOCK = AUDIO_SOURCE_LOCK;

    private static volatile boolean running;
    /**
     * Defaults to true; when it is false, start returns ok without capturing anything.
     */
    private static volatile boolean preferred = true;
    private static volatile String lastError = "";

    /**
     * rec, projection and worker are written only while LOCK is held; pump reads rec again on each
     * iteration and stops once it becomes null or once it is no longer the worker. projection is
     * set only when start created it from the permission result, and stopLocked stops it.
     */
    private static AudioRecord rec;
    private static MediaProjection projection;
    private static Thread worker;

    /**
     * Volatile so status can read them; start resets them under LOCK, and after that only the
     * worker thread increments them.
     */
    private static volatile long frames;
    private static volatile long bytes;
    private static volatile long dropped;
    private static volatile long startMs;

    // 候选采样参数：先要 48k/立体声，不行再降采样率，再降单声道。
    private static final int[][] FORMATS = new int[][]{
            {48000, 2}, {44100, 2}, {48000, 1}, {16000, 1}
    };
    /**
     * Overwritten by the format that actually started, so sampleRate and channels report the live
     * capture rather than the preferred 48 kHz stereo.
     */
    private static volatile int actualRate = RATE;
    private static volatile int actualChannels = CHANNELS;
    private static volatile int actualFrameBytes = FRAME_BYTES;

    private SystemAudioSender() {}

    /** 系统是否支持 AudioPlaybackCapture（Android 10+ 且能反射到相关 API）。 */
    public static boolean supported() {
        // Anything below Android 10 is rejected before any reflection happens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        try {
            // Any missing class or method throws and yields false, so this returns true only when
            // all three APIs resolve.
            Class<?> cfg = Class.forName("android.media.AudioPlaybackCaptureConfiguration");
            Class<?> b = Class.forName("android.media.AudioPlaybackCaptureConfiguration$Builder");
            Constructor<?> ctor = b.getConstructor(MediaProjection.class);
            Method add = Class.forName("android.media.AudioRecord$Builder")
                    .getMethod("setAudioPlaybackCaptureConfig", cfg);
            return cfg != null && ctor != null && add != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 用户开关。关掉会立刻停采。 */
    public static void setEnabled(boolean value) {
        preferred = value;
        // Disabling stops capture at once; enabling does not start it, so start must still be
        // called.
        if (!value) stop();
    }

    public static boolean isEnabled() {
        return preferred;
    }

    /**
     * 开始抓系统音频。优先复用屏幕共享的投影；取不到才用 resultCode+dataIntent 新建。
     * 麦克风正在运行时拒绝启动（两路共用协议类型 1）。
     */
    public static String start(Context context, int resultCode, Intent dataIntent) {
        // A disabled switch is reported as ok rather than as an error, so callers must not read ok
        // as meaning capture began.
        if (!preferred) return jok("用户已关闭「随镜像抓系统声音」");
        if (!supported()) {
            lastError = "Android 10 以下或系统没有 AudioPlaybackCapture，无法内录系统声音；可用下面「开会语音」走麦克风（会混环境声）";
            return jerr(lastError);
        }
        synchronized (LOCK) {
            // The mic check and the running check happen together under LOCK, so within this class
            // the start decision is atomic.
            if (MicSender.isRunning()) {
                lastError = "sysaudio_conflict_mic";
                return jerr("sysaudio_conflict_mic：开会语音（麦克风）正在运行，两路共用协议类型 1 会变调，请先关掉「开会语音」再开系统内录");
            }
            // A second start while capture is running does nothing and leaves the new permission
            // data unused.
            if (running) return jok("系统声音已经在采集");
            MediaProjection mp = null;
            MediaProjection created = null;
            AudioRecord record = null;
            try {
                // 优先复用屏幕共享那支投影。
                Object handle = ScreenCast.projectionForAudio();
                if (handle instanceof MediaProjection) mp = (MediaProjection) handle;
                // resultCode and dataIntent are used only on this path; when the screen-cast
                // projection is reused they are ignored.
                if (mp == null) {
                    MediaProjectionManager mpm = (MediaProjectionManager) context.getSystemService(
                            Context.MEDIA_PROJECTION_SERVICE);
                    if (mpm == null) throw new IllegalStateException("系统没有 MediaProjectionManager");
                    if (dataIntent == null) {
                        throw new IllegalStateException("没有录屏授权数据，无法创建音频采集用的投影");
                    }
                    mp = mpm.getMediaProjection(resultCode, dataIntent);
                    if (mp == null) throw new IllegalStateException("系统没返回 MediaProjection（授权数据只能用一次）");
                    created = mp;
                }

                Class<?> cfgCls = Class.forName("android.media.AudioPlaybackCaptureConfiguration");
                Class<?> cfgBuilderCls = Class.forName("android.media.AudioPlaybackCaptureConfiguration$Builder");
                // The capture configuration is built once and shared by every candidate format
                // below.
                Object builderObj = cfgBuilderCls.getConstructor(MediaProjection.class).newInstance(mp);
                // 只内录"媒体播放"和"游戏"。
                Method addUsage = cfgBuilderCls.getMethod("addMatchingUsage", int.class);
                addUsage.invoke(builderObj, AudioAttributes.USAGE_MEDIA);
                addUsage.invoke(builderObj, AudioAttributes.USAGE_GAME);
                Method buildCfg = cfgBuilderCls.getMethod("build");
                Object captureCfg = buildCfg.invoke(builderObj);

                Class<?> recBuilderCls = Class.forName("android.media.AudioRecord$Builder");

                Throwable lastErr = null;
                // Formats are tried in table order; the first one that initializes and starts
                // wins, and each failed candidate is released before the next try.
                for (int[] fmt : FORMATS) {
                    AudioRecord candidate = null;
                    try {
                        int channelMask = (fmt[1] == 2)
                                ? AudioFormat.CHANNEL_IN_STEREO
                                : AudioFormat.CHANNEL_IN_MONO;
                        Object format = new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(fmt[0])
                                .setChannelMask(channelMask)
                                .build();
                        Object recBuilder = recBuilderCls.getConstructor().newInstance();
                        recBuilderCls.getMethod("setAudioFormat", AudioFormat.class).invoke(recBuilder, format);
                        recBuilderCls.getMethod("setAudioPlaybackCaptureConfig", cfgCls)
                                .invoke(recBuilder, captureCfg);
                        candidate = (AudioRecord) recBuilderCls.getMethod("build").invoke(recBuilder);
                        // build can return a recorder that failed to initialize instead of
                        // throwing, so its state is checked explicitly.
                        if (candidate.getState() != AudioRecord.STATE_INITIALIZED) {
                            throw new IllegalStateException("AudioRecord 未初始化：" + fmt[0]
                                    + "Hz/" + fmt[1] + "声道不被系统接受");
                        }
                        candidate.startRecording();
                        // The actual* fields change only after startRecording succeeds, so a
                        // failed candidate never alters them.
                        actualRate = fmt[0];
                        actualChannels = fmt[1];
                        // 每帧 FRAME_MS 毫秒的 16bit PCM 字节数
                        actualFrameBytes = actualRate * FRAME_MS / 1000 * actualChannels * 2;
                        record = candidate;
                        break;
                    } catch (Throwable t) {
                        lastErr = t;
                        if (candidate != null) {
                            try {
                                candidate.release();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
                // lastErr holds only the final candidate's failure, and that is what the message
                // reports.
                if (record == null) {
                    throw new IllegalStateException("所有候选格式都建不起来（系统拒绝内录或没有可捕获的音频）："
                            + brief(lastErr));
                }
            } catch (Throwable error) {
                // 失败就提示改用麦克风「开会语音」兜底。
                if (record != null) {
                    try { record.release(); } catch (Throwable ignored) { }
                }
                if (created != null) {
                    try { created.stop(); } catch (Throwable ignored) { }
                }
                lastError = "系统声音采集失败：" + brief(error)
                        + "。可改用「开会语音」走麦克风（会混环境声、可能有回声）";
                return jerr(lastError);
            }

            // Shared state is published only after a recorder has started, so a failed start
            // leaves running false.
            rec = record;
            projection = created;
            running = true;
            lastError = "";
            frames = 0;
            bytes = 0;
            dropped = 0;
            // startMs is not cleared by stop, so elapsed_ms keeps counting from the last
            // successful start.
            startMs = System.currentTimeMillis();

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    pump();
                }
            }, "sys-audio-uplink");
            // A daemon thread, so the capture loop does not keep the process alive.
            t.setDaemon(true);
            worker = t;
            t.start();

            return jok("已开始抓取系统内放音频（" + actualRate + "Hz / "
                    + (actualChannels == 2 ? "立体声" : "单声道") + "），电视端会同步出声");
        }
    }

    public static String stop() {
        Thread pending;
        synchronized (LOCK) {
            pending = stopLocked();
        }
        // Joined outside LOCK because pump's closing stopLocked needs LOCK, and the current-thread
        // check avoids waiting on itself. The wait is capped at 300 ms, so stop can return while
        // the worker is still finishing a read.
        if (pending != null && pending != Thread.currentThread()) {
            try {
                pending.join(300);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        return jok("已停止系统声音采集");
    }

    /** 清状态并返回 worker 句柄（由调用方在释放 LOCK 之后再 join）。必须在持 LOCK 时调用。 */
    private static Thread stopLocked() {
        // running is cleared first so the worker loop exits at its next check, and rec is detached
        // before stop and release so pump sees null on its next pass.
        running = false;
        AudioRecord record = rec;
        rec = null;
        if (record != null) {
            try {
                record.stop();
            } catch (Throwable ignored) { }
            try {
                record.release();
            } catch (Throwable ignored) { }
        }
        if (projection != null) {
            try { projection.stop(); } catch (Throwable ignored) { }
        }
        projection = null;
        Thread pending = worker;
        worker = null;
        return pending;
    }

    private static void pump() {
        // Sized once from actualFrameBytes, which start sets before launching this thread.
        byte[] buffer = new byte[actualFrameBytes];
        int emptyReads = 0;
        while (running) {
            AudioRecord record;
            // A worker left behind by stop (still in a slow read or send past its join) must not
            // pick up the recorder of a later start.
            synchronized (LOCK) {
                record = worker == Thread.currentThread() ? rec : null;
            }
            if (record == null) break;
            int n;
            try {
                n = record.read(buffer, 0, buffer.length);
            } catch (Throwable error) {
                lastError = "读系统音频失败：" + brief(error);
                break;
            }
            if (n > 0) {
                // A short read is copied into an array of exactly n bytes, so the sender never
                // receives stale trailing bytes.
                byte[] payload = (n == buffer.length) ? buffer : new byte[n];
                if (payload != buffer) System.arraycopy(buffer, 0, payload, 0, n);
                // 与麦克风同走协议类型 1。
                String err = MirrorSender.send(1, payload);
                // 整帧缓冲已交给发送端，下一帧换一块新的
                if (payload == buffer) buffer = new byte[buffer.length];
                if (err != null) {
                    dropped++;
                    lastError = "系统音频发送失败：" + err;
                    // 发送失败也算一次
                    emptyReads = 1;
                } else {
                    frames++;
                    bytes += n;
                    emptyReads = 0;
                }
            } else {
                // Counts zero or negative reads in a row, and one successful send resets the
                // count; reaching 20 ends capture.
                if (++emptyReads >= 20) {
                    lastError = "系统音频连续 20 次读不到数据，已停止；多半是当前没有 App 在出声，"
                            + "或目标 App 禁止被捕获";
                    break;
                }
            }
        }
        // Cleanup runs however the loop ended, but only while this thread is still the worker; if
        // stop already ran, a later start's recorder belongs to that start's own worker.
        synchronized (LOCK) {
            if (worker == Thread.currentThread()) stopLocked();
        }
    }

    public static String status() {
        JSONObject json = new JSONObject();
        try {
            json.put("ok", true);
            json.put("supported", supported());
            json.put("enabled", preferred);
            json.put("running", running);
            json.put("source", "AudioPlaybackCapture(Android 10+)");
            json.put("rate", actualRate);
            json.put("channels", actualChannels);
            json.put("want_rate", RATE);
            json.put("want_channels", CHANNELS);
            json.put("format", "PCM 16bit little-endian "
                    + (actualChannels == 2 ? "stereo" : "mono"));
            json.put("frames", frames);
            json.put("bytes", bytes);
            json.put("dropped", dropped);
            // Reports 0 if capture has never started.
            json.put("elapsed_ms", startMs == 0 ? 0 : (System.currentTimeMillis() - startMs));
            json.put("last_error", lastError == null ? "" : lastError);
            // 与麦克风同时在跑即视为冲突（两路同时开会变调）。
            boolean conflict = running && MicSender.isRunning();
            json.put("conflict", conflict);
            json.put("conflict_with", "mic");
            json.put("note", "抓的是其它 App 的外放声音，不是麦克风；禁止被捕获的 App（含部分 DRM 视频）抓不到。"
                    + "不支持或失败时改用「开会语音」走麦克风，会混环境声并可能有回声。"
                    + "注意：本路和麦克风路共用协议类型 1，META 只能声明当前这一路的格式；"
                    + "两路同时开会变调（status.conflict=true 即已冲突），启动时已做互斥拦截，请只开其中一路。");
            return json.toString();
        } catch (Throwable error) {
            // Hand-built fallback JSON for the case where building the object fails.
            return "{\"ok\":false,\"running\":false,\"message\":\"" + brief(error) + "\"}";
        }
    }

    public static boolean isRunning() {
        return running;
    }

    public static int sampleRate() {
        return actualRate;
    }

    public static int channels() {
        return actualChannels;
    }

    private static String brief(Throwable error) {
        // A null error gives the unknown-error text, and an empty or missing message falls back to
        // the exception's simple class name; the result is cut to 160 characters.
        String message = error == null ? "" : error.getMessage();
        if (message == null || message.length() == 0) {
            message = error == null ? "未知错误" : error.getClass().getSimpleName();
        }
        return message.length() > 160 ? message.substring(0, 160) : message;
    }

    private static String jerr(String message) {
        // JSONObject.quote supplies the surrounding quotes and escapes the message.
        return "{\"ok\":false,\"message\":" + JSONObject.quote(message) + "}";
    }

    private static String jok(String message) {
        return "{\"ok\":true,\"message\":" + JSONObject.quote(message) + "}";
    }
}
