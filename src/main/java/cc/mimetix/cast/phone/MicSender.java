/*
 * 开会语音: records the phone's microphone as 16-bit PCM at 16 kHz mono (the audio format that
 * ScreenCast's metadata declares while system audio is off) and sends it on the mirror's stream as
 * packet type 1, one 20 ms frame at a time, from its own thread until stopped or the link fails. It
 * borrows the mirror's connection, so it refuses without an open MirrorSender session. System audio
 * uses packet type 1 too: the start decision is taken under SystemAudioSender.AUDIO_SOURCE_LOCK,
 * where SystemAudioSender makes its own check, so the two sources exclude each other. While muted
 * nothing is sent and the capture keeps running. Every public result is a small JSON string.
 */
package cc.mimetix.cast.phone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import org.json.JSONObject;

/** 开会语音：手机麦克风 → 电视喇叭（借用镜像连接，协议类型 1）。 */
public final class MicSender {
    /** 录音权限请求码；两个界面的 onRequestPermissionsResult 都认它。 */
    public static final int REQ_RECORD_AUDIO = 19761;
    private static final int RATE = 16000;
    private static final int FRAME_MS = 20;
    /** 16000 × 20 / 1000 = 320 个样本 × 2 字节 = 640。 */
    private static final int FRAME_BYTES = RATE * FRAME_MS / 1000 * 2;

    private static volatile boolean running;
    private static volatile boolean muted;
    private static volatile long frames;
    private static volatile String lastMessage = "开会语音未开启";
    /** rec 与 worker 只在 AUDIO_SOURCE_LOCK 内改。 */
    private static AudioRecord rec;
    private static Thread worker;

    private MicSender() {}

    public static boolean hasPermission(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return ctx != null && ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity == null) return;
        activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQ_RECORD_AUDIO);
    }

    public static String start(Context ctx) {
        if (!hasPermission(ctx)) return jerr("还没给麦克风权限，先允许「录音」再开语音");
        if (MirrorSender.currentSession().length() == 0) {
            return jerr("开会语音要借用镜像那条连接，请先开始镜像，再开语音");
        }
        synchronized (SystemAudioSender.AUDIO_SOURCE_LOCK) {
            if (SystemAudioSender.isRunning()) {
                return jerr("系统内录正在运行，它和开会语音共用协议类型 1，同时开会变调；请先关掉系统声音再开语音");
            }
            if (running) return jok("开会语音已经开着");
            AudioRecord r = null;
            try {
                int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                r = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(min, FRAME_BYTES * 4));
                if (r.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("麦克风没能初始化");
                r.startRecording();
            } catch (Throwable t) {
                if (r != null) r.release();
                lastMessage = "打不开麦克风：" + t.getMessage();
                return jerr(lastMessage);
            }
            rec = r;
            frames = 0;
            muted = false;
            running = true;
            lastMessage = "开会语音已打开：手机麦克风的声音正送到电视（16kHz 单声道）";
            worker = new Thread(new Runnable() {
                @Override public void run() { pump(); }
            }, "mic-uplink");
            worker.setDaemon(true);
            worker.start();
            return jok(lastMessage);
        }
    }

    public static String stop() {
        Thread t;
        synchronized (SystemAudioSender.AUDIO_SOURCE_LOCK) {
            if (!running) return jok("开会语音本来就没开");
            t = stopLocked();
            lastMessage = "开会语音已关闭";
        }
        // Joined outside the lock, since the worker takes it when it ends on its own.
        if (t != null && t != Thread.currentThread()) {
            try { t.join(300); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        return jok("开会语音已关闭，共发出 " + frames + " 帧");
    }

    public static boolean isRunning() {
        return running;
    }

    public static void setMuted(boolean value) {
        muted = value;
    }

    public static String status() {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("running", running);
            o.put("muted", muted);
            o.put("frames", frames);
            o.put("rate", RATE);
            o.put("channels", 1);
            o.put("message", lastMessage);
            return o.toString();
        } catch (Throwable t) {
            return jerr("查语音状态失败");
        }
    }

    private static void pump() {
        byte[] buf = new byte[FRAME_BYTES];
        while (running) {
            AudioRecord r = rec;
            if (r == null) break;
            int n = r.read(buf, 0, buf.length);
            if (n <= 0) {
                try { Thread.sleep(FRAME_MS); } catch (InterruptedException e) { break; }
                continue;
            }
            // While muted the frame is read and dropped, so the capture keeps running.
            if (muted) continue;
            byte[] payload = new byte[n];
            System.arraycopy(buf, 0, payload, 0, n);
            String err = MirrorSender.send(1, payload);
            if (err != null) {
                lastMessage = "语音发不出去，已停止：" + err;
                synchronized (SystemAudioSender.AUDIO_SOURCE_LOCK) { stopLocked(); }
                return;
            }
            frames++;
        }
    }

    /** 清状态并返回 worker；持 AUDIO_SOURCE_LOCK 时调用。 */
    private static Thread stopLocked() {
        running = false;
        AudioRecord r = rec;
        rec = null;
        if (r != null) {
            try { r.stop(); } catch (Throwable ignored) {}
            try { r.release(); } catch (Throwable ignored) {}
        }
        Thread t = worker;
        worker = null;
        return t;
    }

    private static String jok(String message) {
        return "{\"ok\":true,\"message\":" + JSONObject.quote(message) + "}";
    }

    private static String jerr(String message) {
        return "{\"ok\":false,\"message\":" + JSONObject.quote(message) + "}";
    }
}
