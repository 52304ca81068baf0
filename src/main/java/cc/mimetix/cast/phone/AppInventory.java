/*
 * Lists the phone's launcher apps as JSON, reports that list to the box, and starts apps by
 * package name on request. attach stores a Context and starts one background reporter thread.
 * Every three seconds that thread reads MirrorSender.tvHost() and calls reportNow when the host
 * changes or sixty seconds have passed. reportNow hands listJson's output to a short-lived POST
 * thread. A shared lock and the reporting flag allow only one POST at a time; launch and listJson
 * share the same Context lookup.
 */
package cc.mimetix.cast.phone;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 手机端应用清单 —— 枚举已安装应用 + 上报给盒子 + 按包名远程打开。
 *
 * <ol>
 *   <li>枚举：用 {@code PackageManager.queryIntentActivities(MAIN+LAUNCHER)}
 *      枚举所有"桌面入口"应用（不含无启动图标的包）。</li>
 *   <li>上报：后台线程轮询盒子 host，host 变化或每 60 秒重新枚举一次，POST 给盒子
 *      {@code POST http://<host>:8099/api/f/applist/report}。</li>
 *   <li>远程打开：用 {@code getLaunchIntentForPackage(pkg)} 拉起；包名严校验。</li>
 * </ol>
 *
 * <p>异常都被捕获只打 Log。上报失败后由上报线程重试。
 *
 * <p>Context 来源：{@link #attach(Context)} 存下的 Application Context，
 * 没有时回退到 {@link RemoteInputService#get()}。
 */
public final class AppInventory {

    private static final String TAG = "AppInventory";

    /** 上报间隔（毫秒）：每 60 秒重新枚举一次已安装应用并上报。 */
    private static final long REFRESH_MS = 60_000L;

    /** 上报线程轮询盒子 host 的间隔（毫秒）。 */
    private static final long POLL_MS = 3_000L;

    /** 单次枚举上报的应用条数上限。 */
    private static final int MAX_ITEMS = 300;

    /**
     * Static members only; never instantiated.
     */
    private AppInventory() {}

    /** Application Context（不抱 Activity，防泄漏）——优先用它枚举应用。 */
    private static volatile Context appCtx;
    /**
     * Guards the check-and-set of reporterStarted, and of reporting together with lastReportMs, so
     * concurrent callers cannot both pass.
     */
    private static final Object REPORT_LOCK = new Object();
    private static volatile boolean reporterStarted = false;
    /**
     * Set under the lock by reportNow but cleared without it in the POST thread's finally;
     * volatile makes that clear visible to the next check.
     */
    private static volatile boolean reporting = false;
    /**
     * Starts empty, so the first non-empty host always counts as a change and is reported at once.
     */
    private static volatile String lastHost = "";
    private static volatile long lastReportMs = 0;

    /** 挂入 Context（存其 applicationContext）并启动上报线程。可重复调用。 */
    public static void attach(Context context) {
        if (context == null) return;
        try {
            // If getApplicationContext throws, the context passed in is stored instead.
            appCtx = context.getApplicationContext();
        } catch (Throwable ignored) {
            appCtx = context; // 退路：直接存
        }
        // Safe to repeat because startReporter returns early once a thread exists.
        startReporter(); // 第一次 attach 就挂上后台上报线程
    }

    /** 枚举用的 Context：appCtx → 回退到 RemoteInputService.get()；都没拿到返回 null。 */
    private static Context ctx() {
        Context c = appCtx;
        if (c != null) return c;
        // May still be null; listJson and launch both handle that case.
        return RemoteInputService.get();
    }

    /** 起 daemon 上报线程（幂等）。轮询 host → 有就每 60 秒上报一次枚举结果。 */
    private static void startReporter() {
        synchronized (REPORT_LOCK) {
            if (reporterStarted) return;
            reporterStarted = true;
        }
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                while (true) {
                    try {
                        String host = MirrorSender.tvHost();
                        if (host.length() > 0) {
                            long now = System.currentTimeMillis();
                            // 盒子 IP 一变立刻上报，没变就每 60 秒重上报一次；有在途上报时等它结束再判断，
                            // 免得新地址被记成已报却被跳过
                            if (!reporting && (!host.equals(lastHost) || (now - lastReportMs) >= REFRESH_MS)) {
                                lastHost = host;
                                reportNow();
                            }
                        } else {
                            // Clearing it means a host that disappears and then returns is treated
                            // as new and reported immediately.
                            lastHost = "";
                        }
                        Thread.sleep(POLL_MS);
                    } catch (InterruptedException ie) {
                        // Interruption is the only way out of the loop.
                        break;
                    } catch (Throwable th) { // 其它异常不让线程退出
                        Log.w(TAG, "应用列表上报线程异常：" + th);
                        // The pause keeps a repeating error from spinning the loop.
                        try { Thread.sleep(POLL_MS); } catch (Throwable ignored) {}
                    }
                }
            }
        }, "app-inventory-report");
        // Daemon, so this thread alone never keeps the process alive.
        t.setDaemon(true);
        t.start();
    }

    /** 立即枚举已安装应用并异步 POST 给盒子。 */
    public static void reportNow() {
        final String host = MirrorSender.tvHost();
        if (host.length() == 0) return;
        synchronized (REPORT_LOCK) {
            // If a POST is still running, lastReportMs stays unchanged, so the reporter tries
            // again on its next poll.
            if (reporting) return; // 已有在途上报，跳过避免堆积
            reporting = true;
            // Stamped when the POST starts, not when it ends. A failed POST therefore also waits
            // the full interval before the next attempt.
            lastReportMs = System.currentTimeMillis();
        }
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    String json = listJson();
                    // listJson returns JSON even when it fails, so this parse normally succeeds; a
                    // report with ok=false is still sent.
                    JSONObject body = new JSONObject(json);
                    body.put("t", "report");
                    body.put("device", "手机");
                    body.put("ts", System.currentTimeMillis());
                    String url = "http://" + host + ":" + WifiDirectCast.WEB_PORT + "/api/f/applist/report";
                    String resp = MirrorSender.httpRaw(url, "POST", body.toString(), 8000);
                    Log.i(TAG, "已上报 " + body.optInt("count", 0)
                            + " 个应用到 " + host + "：" + cut(resp));
                } catch (Throwable t) { // 网络错只打印，由上报线程稍后重试
                    Log.w(TAG, "上报应用列表失败（60 秒后重试）：" + t);
                } finally {
                    // Always cleared, even after a failure, so later reports are never blocked.
                    reporting = false;
                }
            }
        }, "app-inventory-post");
        t.setDaemon(true);
        t.start();
    }

    /**
     * 枚举手机已安装应用，返回盒子要的 JSON：
     * {@code {"ok":true,"items":[{"name":"","package":"","versionName":""}],"count":N,"total":M,"truncated":false}}。
     * <p>异常时返回 {@code {"ok":false,"items":[],"count":0,"message":...}}。
     * 拿不到 Context 时返回 ok=false 并提示先打开主界面。
     */
    public static String listJson() {
        JSONObject data = new JSONObject();
        try {
            Context c = ctx();
            if (c == null) {
                data.put("ok", false);
                data.put("items", new JSONArray());
                data.put("count", 0);
                data.put("message", "拿不到应用上下文：请先打开一次「孔爱投屏」主界面");
                return data.toString();
            }
            PackageManager pm = c.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Only packages with a MAIN/LAUNCHER activity appear; packages without a launcher icon
            // are never listed.
            List<ResolveInfo> infos = pm.queryIntentActivities(mainIntent, 0);
            if (infos == null) infos = new ArrayList<ResolveInfo>();

            ArrayList<JSONObject> all = new ArrayList<JSONObject>();
            HashSet<String> seen = new HashSet<String>();
            int total = 0;
            for (int i = 0; i < infos.size(); i++) {
                ResolveInfo ri = infos.get(i);
                if (ri == null || ri.activityInfo == null) continue;
                String pkg = ri.activityInfo.packageName;
                // One package can have several launcher activities. The set keeps only its first
                // entry, so total counts distinct packages.
                if (pkg == null || pkg.length() == 0 || !seen.add(pkg)) continue; // 去重
                total++;
                // Packages past the cap are still counted. Example: 350 distinct packages give 300
                // items, total 350 and truncated true. The kept 300 are the first in query order,
                // because sorting happens afterwards.
                if (all.size() >= MAX_ITEMS) continue; // 超出上限只计数
                // 应用名
                String name = pkg;
                try {
                    ApplicationInfo app = ri.activityInfo.applicationInfo;
                    if (app != null) {
                        CharSequence label = pm.getApplicationLabel(app);
                        if (label != null && label.length() > 0) name = label.toString();
                    }
                } catch (Throwable ignored) {}
                // 版本号
                String versionName = "";
                try {
                    // A lookup failure, such as an unknown package, leaves the version empty
                    // instead of dropping the app.
                    PackageInfo pi = pm.getPackageInfo(pkg, 0);
                    if (pi != null && pi.versionName != null) versionName = pi.versionName;
                } catch (Throwable ignored) {}

                JSONObject item = new JSONObject();
                item.put("name", trim(name, 64));
                item.put("package", pkg);
                item.put("versionName", trim(versionName, 32));
                all.add(item);
            }

            // 按名字排序（中文按中国区域规则）
            final Collator coll = Collator.getInstance(Locale.CHINA);
            Collections.sort(all, new Comparator<JSONObject>() {
                @Override public int compare(JSONObject a, JSONObject b) {
                    return coll.compare(a.optString("name", ""), b.optString("name", ""));
                }
            });

            JSONArray items = new JSONArray();
            for (int i = 0; i < all.size(); i++) items.put(all.get(i));
            boolean truncated = total > items.length();

            data.put("ok", true);
            data.put("items", items);
            data.put("count", items.length());
            data.put("total", total);
            data.put("truncated", truncated);
            if (truncated) data.put("message", "应用太多，只上报前 " + items.length() + " 个");
        } catch (Throwable t) {
            Log.w(TAG, "枚举应用失败：" + t);
            try {
                data.put("ok", false);
                data.put("items", new JSONArray());
                data.put("count", 0);
                data.put("message", "枚举应用失败：" + t);
            } catch (Throwable ignored) {}
        }
        return data.toString();
    }

    /**
     * 按包名拉起应用。返回是否成功找到启动入口并 startActivity。
     * <p>用 {@link PackageManager#getLaunchIntentForPackage} 拿启动 Intent + FLAG_ACTIVITY_NEW_TASK
     * （从非 Activity Context 也能起新 task）。包名严校验。
     */
    public static boolean launch(String pkg) {
        if (pkg == null) return false;
        String p = pkg.trim();
        // Whitespace is trimmed before the checks, so " com.a.b " is accepted as "com.a.b".
        if (p.length() == 0 || p.length() > 128) return false;
        // 严校验：只放行合法包名字符集（字母/数字/下划线/点）
        if (!p.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+")) {
            Log.w(TAG, "包名不合法：" + p);
            return false;
        }
        Context c = ctx();
        if (c == null) {
            Log.w(TAG, "启动应用失败：拿不到 Context");
            return false;
        }
        try {
            PackageManager pm = c.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(p);
            if (launchIntent == null) {
                Log.w(TAG, "这个包没有启动入口：" + p);
                return false;
            }
            // Needed because the Context may be the application context, which cannot start an
            // activity without a new task.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(launchIntent);
            Log.i(TAG, "已启动 " + p);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "启动 " + p + " 失败：" + t);
            return false;
        }
    }

    /**
     * Strips surrounding whitespace, then keeps at most max chars. For example, a 70-char label
     * keeps its first 64.
     */
    private static String trim(String s, int max) {
        if (s == null) return "";
        String t = s.trim();
        return t.length() <= max ? t : t.substring(0, max);
    }

    /**
     * Shortens the server reply to 120 chars so the log line stays small.
     */
    private static String cut(String s) {
        if (s == null) return "";
        return s.length() > 120 ? s.substring(0, 120) : s;
    }
}
