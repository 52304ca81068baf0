/*
 * 本机录屏: records the whole phone screen at its real size into an MP4 file and adds it to the
 * media store as a video. The pipeline is ScreenCast's: a virtual display feeds an H.264 encoder's
 * input Surface under ScreenCastService's foreground; a drain thread hands the encoded samples to a
 * MediaMuxer instead of the TV. handleResult marks the recording as started at once and builds the
 * pipeline on the rec-start thread, because the foreground service it waits for runs its callbacks
 * on the main thread; a failed build clears the flag and leaves its reason for status(). stop
 * waits for that thread, ends the stream, closes the file and saves it; shareIntent then offers the
 * last saved recording. All state is static and guarded by LOCK.
 */
package cc.mimetix.cast.phone;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 本机录屏：整屏录成 MP4，存进媒体库，可分享。 */
public final class ScreenRecorder {
    private static final Object LOCK = new Object();
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;

    private static volatile boolean recording;
    private static volatile String lastMessage = "还没有录过屏";
    private static volatile long startedAt;
    private static volatile int width, height;
    /** 录好的最后一段在媒体库里的地址；null 表示没有可分享的。 */
    private static volatile Uri lastUri;

    private static Context appCtx;
    private static MediaProjection projection;
    private static VirtualDisplay display;
    private static MediaCodec codec;
    private static Surface surface;
    private static MediaMuxer muxer;
    private static File file;
    private static Thread starter, drainer;
    /** 写进文件的样本数；muxerStarted 在收到输出格式、加好轨道后才为 true。 */
    private static volatile long samples;
    private static volatile boolean muxerStarted;
    private static volatile boolean abortDrain;

    private ScreenRecorder() {}

    /** 系统录屏授权请求；本机录不了时返回 null，原因留给 status()。 */
    public static Intent createPermissionIntent(Context ctx) {
        appCtx = ctx.getApplicationContext();
        MediaProjectionManager m = (MediaProjectionManager) ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (m == null) {
            lastMessage = "系统没有录屏服务，这台手机录不了屏";
            return null;
        }
        return m.createScreenCaptureIntent();
    }

    /** 接住授权结果：同意就开始录（后台建编码器），返回以「已开始」开头的提示。 */
    public static String handleResult(Activity activity, int resultCode, final Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return "你取消了录屏授权，没有开始录屏";
        }
        synchronized (LOCK) {
            if (recording) return "已经在录屏了";
            if (appCtx == null) appCtx = activity.getApplicationContext();
            recording = true;
            startedAt = System.currentTimeMillis();
            samples = 0;
            muxerStarted = false;
            abortDrain = false;
            lastMessage = "正在准备录屏…";
            starter = new Thread(new Runnable() {
                @Override public void run() {
                    String err = begin(resultCode, data);
                    if (err != null) {
                        synchronized (LOCK) {
                            recording = false;
                            releaseLocked();
                            lastMessage = "录屏没能开始：" + err;
                        }
                    }
                }
            }, "rec-start");
            starter.start();
        }
        return "已开始录屏：画面录进手机里，录完点「停止并保存」";
    }

    public static boolean isRecording() {
        return recording;
    }

    /** 录制中给一行「已录 mm:ss」，否则是最后一次的结果。 */
    public static String status() {
        if (!recording) return lastMessage;
        long s = (System.currentTimeMillis() - startedAt) / 1000;
        return String.format(Locale.US, "正在录屏 %02d:%02d", s / 60, s % 60)
                + (width > 0 ? "（" + width + "x" + height + "）" : "");
    }

    /** 停止并保存：收尾文件，加进媒体库；文案以「录屏已保存」开头并说明位置。 */
    public static String stop() {
        Thread st = starter;
        if (st != null && st != Thread.currentThread()) {
            try { st.join(8000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        File f;
        Thread dt;
        synchronized (LOCK) {
            if (!recording) return lastMessage;
            recording = false;
            try { codec.signalEndOfInputStream(); } catch (Throwable ignored) {}
            dt = drainer;
        }
        // The drain thread writes the last samples and ends on end of stream; past the wait it is
        // told to stop as it is.
        if (dt != null) {
            try {
                dt.join(2000);
                abortDrain = true;
                dt.join(2000);
            } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        synchronized (LOCK) {
            f = file;
            releaseLocked();
        }
        if (f == null || samples == 0) {
            if (f != null) f.delete();
            lastMessage = "这段录屏没有录到画面，没有保存";
            return lastMessage;
        }
        lastMessage = save(f);
        return lastMessage;
    }

    /** 分享上一段录屏的 Intent；还没有录好的（或没能加入媒体库）时返回 null。 */
    public static Intent shareIntent(Context ctx) {
        Uri u = lastUri;
        if (u == null) return null;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("video/mp4");
        send.putExtra(Intent.EXTRA_STREAM, u);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(send, "分享录屏");
    }

    /** 在 rec-start 线程上建录屏流水线；成功返回 null。 */
    private static String begin(int resultCode, Intent data) {
        String err = ScreenCastService.ensure(appCtx);
        if (err != null) return err;
        try {
            synchronized (LOCK) {
                if (!recording) return "录屏已取消";
                MediaProjectionManager m = (MediaProjectionManager) appCtx.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                projection = m.getMediaProjection(resultCode, data);
                if (projection == null) return "系统没有接受这次录屏授权，请重新点「开始录屏」";
                // Android 14 wants a callback before the first virtual display; a grant taken back
                // by the system ends the recording and keeps what was recorded.
                projection.registerCallback(new MediaProjection.Callback() {
                    @Override public void onStop() {
                        if (recording) new Thread(new Runnable() {
                            @Override public void run() { stop(); }
                        }, "rec-stop-revoked").start();
                    }
                }, new Handler(Looper.getMainLooper()));

                DisplayMetrics dm = new DisplayMetrics();
                ((WindowManager) appCtx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
                width = dm.widthPixels & ~1;
                height = dm.heightPixels & ~1;
                MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                format.setInteger(MediaFormat.KEY_BIT_RATE, 6000 * 1000);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                codec = MediaCodec.createEncoderByType(MIME);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                surface = codec.createInputSurface();
                codec.start();

                File dir = appCtx.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
                if (dir == null) dir = appCtx.getFilesDir();
                dir.mkdirs();
                file = new File(dir, "kongcast_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4");
                muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                display = projection.createVirtualDisplay("kongcast-record", width, height, dm.densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
                if (display == null) return "系统拒绝创建虚拟屏幕，录屏授权可能已失效";
                drainer = new Thread(new Runnable() {
                    @Override public void run() { drain(); }
                }, "rec-drain");
                drainer.start();
                lastMessage = "正在录屏";
            }
            return null;
        } catch (Throwable t) {
            return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
        }
    }

    /** 取编码好的帧写进 MP4，直到流结束或被叫停。 */
    private static void drain() {
        MediaCodec c = codec;
        MediaMuxer mx = muxer;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int track = -1;
        try {
            while (!abortDrain) {
                int idx = c.dequeueOutputBuffer(info, 10000);
                if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = mx.addTrack(c.getOutputFormat());
                    mx.start();
                    muxerStarted = true;
                    continue;
                }
                if (idx < 0) continue;
                ByteBuffer buf = c.getOutputBuffer(idx);
                // Codec config travels in the track's format, so only picture data is written.
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (buf != null && info.size > 0 && !config && muxerStarted) {
                    buf.position(info.offset);
                    buf.limit(info.offset + info.size);
                    mx.writeSampleData(track, buf, info);
                    samples++;
                }
                c.releaseOutputBuffer(idx, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
        } catch (Throwable t) {
            lastMessage = "录屏编码出错：" + t.getMessage();
        }
    }

    /** 拆流水线、关文件、停授权与前台服务；持 LOCK 时调用。 */
    private static void releaseLocked() {
        if (display != null) { try { display.release(); } catch (Throwable ignored) {} }
        display = null;
        if (codec != null) {
            try { codec.stop(); } catch (Throwable ignored) {}
            try { codec.release(); } catch (Throwable ignored) {}
        }
        codec = null;
        if (surface != null) { try { surface.release(); } catch (Throwable ignored) {} }
        surface = null;
        if (muxer != null) {
            try { if (muxerStarted) muxer.stop(); } catch (Throwable ignored) {}
            try { muxer.release(); } catch (Throwable ignored) {}
        }
        muxer = null;
        if (projection != null) { try { projection.stop(); } catch (Throwable ignored) {} }
        projection = null;
        drainer = null;
        starter = null;
        ScreenCastService.stop(appCtx);
    }

    /** 把 MP4 加进系统媒体库（视频），返回给人看的结果。 */
    private static String save(File f) {
        ContentResolver cr = appCtx.getContentResolver();
        try {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Video.Media.DISPLAY_NAME, f.getName());
            v.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                v.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/KongCast");
            } else {
                v.put(MediaStore.Video.Media.DATA, f.getAbsolutePath());
            }
            Uri uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
            if (uri == null) throw new IllegalStateException("媒体库没有收下");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store owns the copy under Movies/KongCast.
                InputStream in = new FileInputStream(f);
                OutputStream out = cr.openOutputStream(uri);
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                out.close();
                in.close();
                f.delete();
                lastUri = uri;
                return "录屏已保存到相册：Movies/KongCast/" + f.getName();
            }
            lastUri = uri;
            return "录屏已保存：" + f.getAbsolutePath();
        } catch (Throwable t) {
            lastUri = null;
            return "录屏已保存：" + f.getAbsolutePath() + "（没能加入相册，暂时分享不了：" + t.getMessage() + "）";
        }
    }
}
