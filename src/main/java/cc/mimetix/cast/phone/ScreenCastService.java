/*
 * The foreground service (type mediaProjection) that must run before the app may hold a screen
 * capture grant on Android 10 and later. ensure starts it and waits until onStartCommand has put it
 * in the foreground, so it must be called off the main thread, where the service's own callbacks
 * run; stop ends it and repromote calls startForeground again on the running service.
 */
package cc.mimetix.cast.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** 投屏 / 录屏期间的前台服务（通知栏常驻「正在投屏」）。 */
public final class ScreenCastService extends Service {
    private static final String CHANNEL = "kongcast_cast";
    private static final int NOTE_ID = 9010;
    private static final long WAIT_MS = 5000;

    /** 已进入前台的服务实例；null 表示没有在前台。 */
    private static volatile ScreenCastService current;
    private static volatile CountDownLatch promoted = new CountDownLatch(1);

    /** 起前台服务并等它进入前台；成功返回 null，否则返回原因。 */
    public static String ensure(Context ctx) {
        // Below Android 10 a capture grant needs no typed foreground service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
        if (current != null) return null;
        if (ctx == null) return "缺少 Context，起不了录屏前台服务";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return "录屏前台服务要在后台线程里等它起来，主线程上等不了";
        }
        CountDownLatch latch = new CountDownLatch(1);
        promoted = latch;
        try {
            ctx.startForegroundService(new Intent(ctx, ScreenCastService.class));
            if (latch.await(WAIT_MS, TimeUnit.MILLISECONDS) && current != null) return null;
        } catch (Throwable t) {
            return "起不了录屏前台服务：" + t;
        }
        return "录屏前台服务 5 秒内没有起来，请把本应用切到前台再点一次";
    }

    public static void stop(Context ctx) {
        ScreenCastService s = current;
        current = null;
        if (s != null) s.stopSelf();
        else if (ctx != null) ctx.stopService(new Intent(ctx, ScreenCastService.class));
    }

    /** 对正在运行的服务再声明一次前台（系统没认可上一次时用）。 */
    public static void repromote() {
        ScreenCastService s = current;
        if (s != null) s.promote();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        promote();
        current = this;
        promoted.countDown();
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    private void promote() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "投屏状态", NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_share)
                .setContentTitle("孔爱投屏")
                .setContentText("正在使用屏幕画面（投屏 / 录屏）")
                .setOngoing(true)
                .build();
        startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }
}
