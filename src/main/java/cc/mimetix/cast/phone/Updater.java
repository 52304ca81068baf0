/*
 * Checks for a newer phone app on the TV box the phone last connected to (HomeActivity's last_ip,
 * else the first host of MainActivity's recent list, both in kongcast_phone) with
 * GET http://<host>:8099/api/f/phone/update, which gives ok, version_code, version_name and the url
 * of the APK. A version_code above the installed one asks the user; on yes the APK is streamed into
 * a PackageInstaller session whose status PendingIntent goes to InstallResultReceiver, which shows
 * the installer's prompt or the result. A manual check always says something; a silent one speaks
 * only when there is an update. Network and download run on named worker threads and post back to
 * the main thread.
 */
package cc.mimetix.cast.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** 检查更新：从连过的电视取新版手机端，经系统安装器装上。 */
public final class Updater {
    /**
     * tvHost reads last_ip and recent from this preferences file, so the name must match the one
     * the connecting screens write to.
     */
    private static final String PREF = "kongcast_phone";
    /**
     * Toast and AlertDialog need the main thread, so the worker threads hand every toast and the
     * update dialog to this Handler.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * Every member is static, so the class is never instantiated.
     */
    private Updater() {}

    /** manual=true 时总会给一句结果；false 时只在有新版时弹窗。 */
    public static void check(final Context ctx, final boolean manual) {
        // The host is looked up on the caller's thread before the worker starts; an empty string
        // means neither last_ip nor recent gave one.
        final String host = tvHost(ctx);
        if (host.length() == 0) {
            // A silent check with no known TV returns without a word.
            if (manual) toast(ctx, "还没连过电视：先连一台电视，更新包由电视端提供");
            return;
        }
        // Every path through the try sets msg before the final toast, except the update case,
        // which returns early.
        new Thread(new Runnable() { @Override public void run() {
            String msg;
            try {
                String base = "http://" + host + ":" + WifiDirectCast.WEB_PORT;
                // A request failure or a reply that is not a JSON object throws here and ends in
                // the catch below.
                JSONObject o = new JSONObject(MirrorSender.httpRaw(base + "/api/f/phone/update", "GET", null, 5000));
                // A reply with no ok field counts as a failure.
                if (!o.optBoolean("ok", false)) {
                    msg = "检查更新失败：" + o.optString("message", "电视没给更新信息");
                } else {
                    // A missing version_code reads as 0.
                    long code = o.optLong("version_code", 0);
                    final String name = o.optString("version_name", "");
                    final String url = new URL(new URL(base + "/"), o.optString("url", "")).toString();
                    if (code > installedCode(ctx)) {
                        // On a newer version, only the dialog is shown, for manual and silent
                        // checks alike, because the return skips the toast.
                        UI.post(new Runnable() { @Override public void run() { ask(ctx, name, url); } });
                        return;
                    }
                    msg = "已是最新版本（V" + installedName(ctx) + "）";
                }
            } catch (Throwable t) {
                // Any Throwable, including a JSON or URL error, gets this message, which names the
                // host.
                msg = "检查更新失败：连不上电视 " + host + "（" + t.getMessage() + "）";
            }
            // A silent check drops both the failure and the up-to-date message.
            if (manual) toast(ctx, msg);
        }}, "update-check").start();
    }

    /** 连过的电视：先 last_ip，再 recent 列表的第一台。 */
    private static String tvHost(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String last = sp.getString("last_ip", "");
        if (last.length() > 0) return last;
        try {
            // recent must be a JSON array of objects with a host field; "[]" gives null at index
            // 0, and malformed JSON is caught, so both cases yield "".
            JSONObject first = new JSONArray(sp.getString("recent", "[]")).optJSONObject(0);
            return first == null ? "" : first.optString("host", "");
        } catch (Throwable t) {
            return "";
        }
    }

    private static void ask(final Context ctx, String name, final String url) {
        // The dialog needs a live Activity window, so a check started from an application context,
        // or a screen already finishing, never asks.
        if (!(ctx instanceof Activity) || ((Activity) ctx).isFinishing()) return;
        new AlertDialog.Builder(ctx)
                .setTitle("发现新版本")
                .setMessage("电视端带来了新版手机端 V" + name + "，现在更新吗？")
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    // The application context is passed on so the download does not hold the
                    // dialog's activity.
                    @Override public void onClick(DialogInterface d, int w) { install(ctx.getApplicationContext(), url); }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }

    /** 下载 APK 直接写进安装会话，提交后结果交给 InstallResultReceiver。 */
    private static void install(final Context app, final String url) {
        // The toast is posted before the thread starts, so it appears even if the download fails
        // at once.
        toast(app, "正在下载更新…");
        new Thread(new Runnable() { @Override public void run() {
            // session and c are declared outside the try so the catch can abandon the session and
            // finally can disconnect.
            PackageInstaller.Session session = null;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(60000);
                // A non-200 reply throws before any session exists, so nothing needs to be
                // abandoned.
                if (c.getResponseCode() != 200) throw new Exception("电视回了 " + c.getResponseCode());
                PackageInstaller pi = app.getPackageManager().getPackageInstaller();
                // The session id is reused below as the PendingIntent request code, so each
                // session gets its own broadcast.
                int id = pi.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
                session = pi.openSession(id);
                InputStream in = c.getInputStream();
                // getContentLengthLong is -1 when the server sends no Content-Length, which the
                // installer takes as an unknown size.
                OutputStream out = session.openWrite("kongcast-phone.apk", 0, c.getContentLengthLong());
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // fsync makes the written bytes durable before the stream is closed and the
                // session committed.
                session.fsync(out);
                out.close();
                in.close();
                // From Android 12 on, a mutability flag is required; it is mutable so the
                // installer can add its status extras to the broadcast.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                PendingIntent done = PendingIntent.getBroadcast(app, id, new Intent(app, InstallResultReceiver.class), flags);
                // The result arrives later as a broadcast to InstallResultReceiver, not here.
                session.commit(done.getIntentSender());
                session.close();
            } catch (Throwable t) {
                // Abandoning drops any partly written APK, so a failed download leaves no open
                // session.
                if (session != null) session.abandon();
                toast(app, "更新下载失败：" + t.getMessage());
            } finally {
                // Runs on success and failure alike, releasing the HTTP connection.
                if (c != null) c.disconnect();
            }
        }}, "update-download").start();
    }

    /**
     * Throws if the package lookup fails; from Android P the long version code is used, and before
     * that the int versionCode.
     */
    private static long installedCode(Context ctx) throws Exception {
        PackageInfo p = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode;
    }

    /**
     * Any failure falls back to "1.0" so the up-to-date message always has a name.
     */
    static String installedName(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Throwable t) { return "1.0"; }
    }

    /**
     * Callable from any thread, since the Toast is built and shown on the main thread.
     */
    private static void toast(final Context ctx, final String text) {
        UI.post(new Runnable() { @Override public void run() { Toast.makeText(ctx, text, Toast.LENGTH_LONG).show(); } });
    }
}
