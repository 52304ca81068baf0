/*
 * Streams the phone camera to a TV as H.264 video. start() clamps the requested size, frame rate
 * and bitrate, asks MirrorSender to open a TV session and connect, and sends a JSON description of
 * the stream as message type 4. It then builds the camera-to-encoder pipeline in Api21. The camera
 * renders into the encoder's input surface, and a separate drain thread pulls encoded buffers,
 * forwards them through MirrorSender, and counts frames and bytes for status(). start(), stop()
 * and pipeline failures all change running under LOCK, and every public result is a small
 * hand-built JSON string with ok and message fields.
 */
package cc.mimetix.cast.phone;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class CameraCast {

    /**
     * Message type codes passed to MirrorSender.send: encoder configuration buffers use
     * TYPE_CONFIG and ordinary encoded buffers use TYPE_VIDEO.
     */
    private static final int TYPE_CONFIG = 2;
    private static final int TYPE_VIDEO = 0;

    /**
     * Writes to running happen under LOCK. All of these fields are volatile so status() can read
     * them without taking the lock. frames and bytes are incremented only inside drainLoop.
     */
    private static volatile boolean running = false;
    private static volatile String lastMessage = "摄像头未开启";
    private static volatile long startedAt = 0L;
    private static volatile long frames = 0L;
    private static volatile long bytes = 0L;

    private CameraCast() {}

    /**
     * Camera2 and encoder surface input both need API 21, so every Api21 call is gated on this
     * check.
     */
    public static boolean supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Returns ok JSON only after the TV session, the connection, the stream description and the
     * local pipeline have all succeeded. Any earlier failure returns error JSON and leaves running
     * false.
     */
    public static String start(Context context, String host, int port,
                               int width, int height, int fps, int kbps) {
        if (!supported()) {
            return jerr("这台手机是 Android " + Build.VERSION.SDK_INT
                    + "，摄像头投屏要 5.0（API 21）以上。可以用拍照后传文件的方式投");
        }
        if (!hasPermission(context)) {
            return jerr("还没给相机权限，先在手机上允许，然后再点一次");
        }
        // The lock is held for the whole setup so a concurrent start() or stop() cannot interleave
        // with half-built state.
        synchronized (LOCK) {
            if (running) return jerr("摄像头已经在投了，先停下来再改参数");
            if (host == null || host.trim().isEmpty()) return jerr("先连一台电视再开摄像头");
            // A zero or negative value means use the default; anything else is forced into range.
            // For example, width 0 becomes 1280, width 4000 becomes 1920, and height 100 becomes
            // 240.
            width = clamp(width, 320, 1920, 1280);
            height = clamp(height, 240, 1080, 720);
            fps = clamp(fps, 10, 60, 30);
            kbps = clamp(kbps, 500, 20000, 4000);
            // Odd sizes are rounded down to even, because 4:2:0 video subsamples chroma by two.
            // For example, width 1281 passes the clamp and then becomes 1280.
            if (width % 2 != 0) width--;
            if (height % 2 != 0) height--;

            // Success is detected by the substring "ok":true in the reply. On failure, human()
            // pulls the reply's message text into the error shown to the user.
            String sessionReply = MirrorSender.openTvSession(host, port, width, height, fps, kbps);
            if (sessionReply.indexOf("\"ok\":true") < 0) {
                return jerr("电视没准备好接收：" + human(sessionReply));
            }
            String connectReply = MirrorSender.connect(host, port);
            if (connectReply.indexOf("\"ok\":true") < 0) {
                return jerr("连不上电视：" + human(connectReply));
            }
            // This is the first stream description, sent as message type 4 with the current
            // session id. drainLoop resends the same fields every two seconds. Any exception,
            // including from getBytes, becomes an error reply.
            try {
                JSONObject conf = new JSONObject();
                conf.put("session", MirrorSender.currentSession());
                conf.put("width", width);
                conf.put("height", height);
                conf.put("fps", fps);
                conf.put("codec", "h264");
                conf.put("ts", System.currentTimeMillis());
                conf.put("ts8", 1);
                String err = MirrorSender.send(4,
                        conf.toString().getBytes("UTF-8"));
                if (err != null) {
                    MirrorSender.close();
                    return jerr("告诉电视会话信息失败：" + err);
                }
            } catch (Throwable t) {
                MirrorSender.close();
                return jerr("告诉电视会话信息失败：" + brief(t));
            }

            // Api21.start returns jok or jerr JSON. On failure it has already released its own
            // resources, so only the connection is closed here and the error JSON is returned
            // unchanged.
            String err = Api21.start(context.getApplicationContext(), width, height, fps, kbps);
            if (err.indexOf("\"ok\":true") < 0) {
                MirrorSender.close();
                return err;
            }
            // Marks the stream live and restarts the statistics clock that status() divides by.
            running = true;
            startedAt = System.currentTimeMillis();
            frames = 0;
            bytes = 0;
            lastMessage = "摄像头画面正在投屏";
            return jok("摄像头已开始投屏，电视上现在应该能看到画面了");
        }
    }

    /**
     * running is cleared first, so a late pipelineFailed from a callback or the drain thread
     * returns early. The local pipeline is torn down before the TV is notified and the connection
     * is closed.
     */
    public static String stop() {
        synchronized (LOCK) {
            if (!running) return jok("摄像头本来就没开");
            running = false;
            if (supported()) Api21.release();
            MirrorSender.notifyStopped();
            MirrorSender.close();
            lastMessage = "摄像头已停止";
            return jok("摄像头已停止，电视会回到上一个画面");
        }
    }

    /**
     * Api21.failed calls this after releasing the pipeline, from camera callbacks or the drain
     * thread. The running check makes it a no-op after stop() or an earlier failure, so the TV is
     * notified only once. The message stays visible through status().
     */
    private static void pipelineFailed(String msg) {
        synchronized (LOCK) {
            if (!running) return;
            running = false;
            lastMessage = msg;
            MirrorSender.notifyStopped();
            MirrorSender.close();
        }
    }

    /**
     * Rates are averaged over whole elapsed seconds, and the elapsed time is kept at least 1 so
     * nothing divides by zero. For example, 900 frames and 7,500,000 bytes after 30 s give avg_fps
     * 30 and kbps 7,500,000*8/30/1000 = 2000.
     */
    public static String status() {
        StringBuilder out = new StringBuilder();
        out.append("{\"ok\":true");
        out.append(",\"supported\":").append(supported());
        out.append(",\"running\":").append(running);
        out.append(",\"frames\":").append(frames);
        out.append(",\"bytes\":").append(bytes);
        out.append(",\"message\":\"").append(esc(lastMessage)).append("\"");
        if (running && startedAt > 0) {
            long elapsed = Math.max(1, (System.currentTimeMillis() - startedAt) / 1000);
            out.append(",\"seconds\":").append(elapsed);
            long avgFps = frames / elapsed;
            out.append(",\"avg_fps\":").append(avgFps);
            out.append(",\"kbps\":").append(bytes * 8 / elapsed / 1000);
        }
        out.append(",\"min_api\":21");
        out.append(",\"note\":\"投的是摄像头画面，不含声音；锁屏后仍在推，要在手机上点停止才会结束\"");
        out.append("}");
        return out.toString();
    }

    /**
     * Before API 23 the camera permission is granted at install time. The runtime check lives in
     * Api23, and any throwable counts as not granted.
     */
    public static boolean hasPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        try {
            return Api23.hasCamera(context);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Android delivers the user's answer to the activity's onRequestPermissionsResult with request
     * code REQ_CAMERA.
     */
    public static void requestPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity == null) return;
        try {
            Api23.request(activity);
        } catch (Throwable ignored) {
        }
    }

    public static final int REQ_CAMERA = 2001;


    /**
     * Keeps the API 23 permission calls in their own class, and callers reach it only after
     * checking SDK_INT.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static final class Api23 {
        static boolean hasCamera(Context context) {
            return context.checkSelfPermission(android.Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED;
        }

        static void request(Activity activity) {
            activity.requestPermissions(new String[]{android.Manifest.permission.CAMERA}, REQ_CAMERA);
        }
    }

    /**
     * Holds the whole pipeline in static fields. The handler's identity works as a run marker:
     * release() nulls it and the next start creates a new one. A camera callback captured under an
     * old handler therefore sees handler != myHandler, closes whatever it was handed, and does
     * nothing else.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static final class Api21 {


        private static volatile HandlerThread thread;
        private static volatile Handler handler;

        private static volatile boolean alive = false;
        private static volatile CameraDevice device;
        private static volatile CameraCaptureSession session;
        private static volatile MediaCodec codec;

        /**
         * The encoder and its input surface are created before the camera opens, because the
         * capture session needs that surface as its output. The drain thread starts before the
         * camera so buffers are pulled as soon as frames arrive. Any failure releases everything
         * built so far.
         */
        static String start(Context context, int width, int height, int fps, int kbps) {
            targetWidth = width;
            targetHeight = height;
            targetFps = fps;

            try {
                MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                // Stored at once, so release() frees it even when configure or
                // createInputSurface throws.
                Api21.codec = codec;
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                // COLOR_FormatSurface makes the encoder take frames from createInputSurface
                // instead of byte buffers. The bitrate is given in bits per second, so 4000 kbps
                // becomes 4,000,000. A key frame is requested every second.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                format.setInteger(MediaFormat.KEY_BIT_RATE, kbps * 1000);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                Surface surface = codec.createInputSurface();
                codec.start();
                inputSurface = surface;

                alive = true;
                thread = new HandlerThread("cam2");
                thread.start();
                handler = new Handler(thread.getLooper());
                Thread drainThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        drainLoop();
                    }
                }, "cam-drain");
                drainThread.start();
                Api21.drain = drainThread;

                // openCamera only starts the asynchronous open, and null means the request was
                // accepted. Later failures arrive through failed() on the camera thread.
                String err = openCamera(context, surface, fps);
                if (err != null) {
                    release();
                    return jerr(err);
                }
                return jok("摄像头流水线已启动");
            } catch (Throwable t) {
                release();
                return jerr("开摄像头失败：" + brief(t));
            }
        }


        /**
         * The permission lint warning is suppressed because start() already returned early without
         * the camera permission.
         */
        @SuppressLint("MissingPermission")
        private static String openCamera(Context context, final Surface surface, final int fps) {
            final Handler myHandler = handler;
            try {
                CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                String cameraId = pickCamera(manager);
                if (cameraId == null) throw new Exception("这台手机没有可用的摄像头");
                manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(CameraDevice camera) {
                        if (handler != myHandler) {
                            try {
                                camera.close();
                            } catch (Throwable ignored) {
                            }
                            return;
                        }
                        device = camera;
                        createSession(fps, surface);
                    }

                    @Override
                    public void onDisconnected(CameraDevice camera) {
                        if (handler != myHandler) return;
                        failed("摄像头被别的应用抢走了");
                    }

                    @Override
                    public void onError(CameraDevice camera, int error) {
                        if (handler != myHandler) return;
                        failed("摄像头出错，错误码 " + error);
                    }
                }, myHandler);
                return null;
            } catch (Throwable t) {
                return "打不开摄像头：" + brief(t);
            }
        }

        /**
         * Returns the first back-facing camera. If there is none, it returns the first
         * front-facing one, and failing that the first id listed. It returns null when the list is
         * empty or a query throws. For example, a list of a front camera "1" followed by an
         * external camera "2" yields "1".
         */
        private static String pickCamera(CameraManager manager) {
            try {
                String[] ids = manager.getCameraIdList();
                String front = null, first = null;
                for (int i = 0; i < ids.length; i++) {
                    if (first == null) first = ids[i];
                    CameraCharacteristics ch = manager.getCameraCharacteristics(ids[i]);
                    Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                        return ids[i];
                    }
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT && front == null) {
                        front = ids[i];
                    }
                }
                return front != null ? front : first;
            } catch (Throwable t) {
                return null;
            }
        }

        /**
         * The session has a single output, the encoder's input surface, so every captured frame
         * goes straight to the encoder.
         */
        private static void createSession(final int fps, final Surface surface) {
            final Handler myHandler = handler;
            try {
                List<Surface> outputs = new ArrayList<Surface>();
                outputs.add(surface);
                device.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession cameraSession) {
                        if (handler != myHandler) {
                            try {
                                cameraSession.close();
                            } catch (Throwable ignored) {
                            }
                            return;
                        }
                        session = cameraSession;
                        try {
                            CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                            request.addTarget(surface);
                            request.set(CaptureRequest.CONTROL_MODE,
                                    CaptureRequest.CONTROL_MODE_AUTO);
                            request.set(CaptureRequest.CONTROL_AF_MODE,
                                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                            request.set(CaptureRequest.CONTROL_AE_MODE,
                                    CaptureRequest.CONTROL_AE_MODE_ON);
                            // Auto-exposure is pinned to a fixed 30-30 range when fps is above 24,
                            // and 24-24 otherwise. For example, fps 60 asks the camera for 30 and
                            // fps 20 asks for 24, while the encoder format and the stream
                            // description keep the requested fps.
                            request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                                    new Range<Integer>(fps > 24 ? 30 : 24, fps > 24 ? 30 : 24));
                            // No capture callback is registered. The repeating request keeps
                            // filling the surface until the session is closed.
                            cameraSession.setRepeatingRequest(request.build(), null, myHandler);
                            alive = true;
                        } catch (Throwable t) {
                            failed("相机参数设置失败：" + brief(t));
                        }
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession cameraSession) {
                        if (handler != myHandler) return;
                        failed("相机不接受这个分辨率，换一档画质再试");
                    }
                }, myHandler);
            } catch (Throwable t) {
                failed("建相机会话失败：" + brief(t));
            }
        }

        /**
         * Written by start() and read by drainLoop when it resends the stream description.
         */
        private static int targetWidth = 1280;
        private static int targetHeight = 720;
        private static int targetFps = 30;

        /**
         * Runs on the cam-drain thread until alive goes false or codec is cleared. Each dequeue
         * waits at most 10 ms (10000 microseconds). The handler captured at entry tells whether a
         * later exception belongs to this run or to a pipeline that was already released.
         */
        private static void drainLoop() {
            final Handler handler = Api21.handler;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long pingAt = System.currentTimeMillis();
            long configSentAt = System.currentTimeMillis();
            while (alive && codec != null) {
                try {
                    long now = System.currentTimeMillis();
                    // Re-announce the stream settings to the TV every two seconds
                    if (now - configSentAt >= 2000) {
                        try {
                            JSONObject conf = new JSONObject();
                            conf.put("session", MirrorSender.currentSession());
                            conf.put("width", targetWidth);
                            conf.put("height", targetHeight);
                            conf.put("fps", targetFps);
                            conf.put("codec", "h264");
                            conf.put("ts", now);
                            conf.put("ts8", 1);
                            MirrorSender.send(4,
                                    conf.toString().getBytes("UTF-8"));
                        } catch (Throwable ignored) {
                        }
                        configSentAt = now;
                    }
                    // Every negative index, including try-again-later and format-changed codes, is
                    // treated as nothing to send.
                    int index = codec.dequeueOutputBuffer(info, 10000);
                    if (index < 0) {
                        // While the encoder has nothing, send an empty type-3 message at most once a second
                        long later = System.currentTimeMillis();
                        if (later - pingAt >= 1000) {
                            MirrorSender.send(3, new byte[0]);
                            pingAt = later;
                        }
                        continue;
                    }
                    // The encoded bytes are copied into a new array before releaseOutputBuffer
                    // hands the buffer back to the encoder for reuse.
                    ByteBuffer buf = codec.getOutputBuffer(index);
                    if (buf != null && info.size > 0) {
                        byte[] data = new byte[info.size];
                        ((Buffer) buf).position(info.offset);
                        buf.get(data, 0, info.size);

                        // For H.264, codec-config buffers carry the stream's parameter sets. They
                        // are sent as TYPE_CONFIG and left out of the frame and byte statistics.
                        boolean isConfig = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                        MirrorSender.send(isConfig ? TYPE_CONFIG : TYPE_VIDEO, data);
                        if (!isConfig) {
                            frames++;
                            bytes += data.length;
                        }
                    }
                    codec.releaseOutputBuffer(index, false);
                } catch (Throwable t) {
                    // A failure is reported only if the pipeline is still the same run. After
                    // release(), codec calls throw and the thread simply exits.
                    if (Api21.handler == handler) failed("编码器异常：" + brief(t));
                    return;
                }
            }
        }

        /**
         * Releases the local pipeline first, so pipelineFailed only has to notify the TV and close
         * the connection.
         */
        private static void failed(String msg) {
            release();
            pipelineFailed(msg);
        }


        /**
         * Can be called repeatedly, because each field is null-checked and then cleared. Setting
         * alive to false ends drainLoop. Closing the session and device before the encoder stops
         * the camera from writing into a released surface. quitSafely ends the camera looper after
         * already-queued callbacks run. Nulling handler marks any pending callbacks as stale.
         */
        static void release() {
            alive = false;
            try { if (session != null) session.close(); } catch (Throwable ignored) {}
            session = null;
            try { if (device != null) device.close(); } catch (Throwable ignored) {}
            device = null;
            try { if (codec != null) codec.stop(); } catch (Throwable ignored) {}
            try { if (codec != null) codec.release(); } catch (Throwable ignored) {}
            codec = null;
            try { if (inputSurface != null) inputSurface.release(); } catch (Throwable ignored) {}
            inputSurface = null;
            try { if (thread != null) thread.quitSafely(); } catch (Throwable ignored) {}
            thread = null;
            handler = null;
            drain = null;
        }

        private static volatile Surface inputSurface;
        private static volatile Thread drain;
    }


    private static final Object LOCK = new Object();

    /**
     * A non-positive value yields the default; anything else is bounded. For example, clamp(5, 10,
     * 60, 30) gives 10 and clamp(0, 10, 60, 30) gives 30.
     */
    private static int clamp(int value, int min, int max, int def) {
        if (value <= 0) return def;
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    /**
     * Extracts the message value from a JSON reply by scanning up to the next quote, so
     * {"ok":false,"message":"busy"} gives busy. A reply without that key is shown as its first 80
     * characters, and an empty message falls back to the unknown-reason text.
     */
    private static String human(String rs) {
        if (rs == null) return "未知原因";
        String key = "\"message\":\"";
        int s = rs.indexOf(key);
        if (s < 0) return rs.length() > 80 ? rs.substring(0, 80) : rs;
        s += key.length();
        int e = rs.indexOf('"', s);
        if (e <= s) return "未知原因";
        return rs.substring(s, e);
    }

    private static String jok(String msg) {
        return "{\"ok\":true,\"message\":\"" + esc(msg) + "\"}";
    }

    private static String jerr(String msg) {
        return "{\"ok\":false,\"message\":\"" + esc(msg) + "\"}";
    }

    /**
     * Backslashes are escaped first, so the backslashes added for quotes and newlines are not
     * doubled.
     */
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Cuts long exception messages to 120 characters. An empty message falls back to the
     * throwable's toString, which includes its class name.
     */
    private static String brief(Throwable t) {
        String m = t == null || t.getMessage() == null ? "" : t.getMessage();
        if (m.length() > 120) m = m.substring(0, 120);
        return m.length() == 0 ? String.valueOf(t) : m;
    }
}
