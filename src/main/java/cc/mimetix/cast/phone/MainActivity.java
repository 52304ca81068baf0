/*
 * Hosts a bundled HTML page in a full-screen WebView and acts as its native side for controlling a
 * TV over HTTP on port 8099. The page calls into JsBridge. Each call either runs on a new
 * background thread or is posted to the main thread, and results reach the page only through js(),
 * which invokes window.Kong or window.KongStream callbacks. A successful connect stores base,
 * which later requests, uploads and mirroring reuse. A file pick fills the pending file fields
 * that upload consumes, and a screen-capture grant is kept for system-audio retries.
 */
package cc.mimetix.cast.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final int PORT = 8099;
    /**
     * Request codes that let onActivityResult tell a file-picker result from a screen-capture
     * grant.
     */
    private static final int REQ_FILE = 1001;
    private static final int REQ_PROJ = 1002;
    private static final String PREF = "kongcast_phone";
    private static final String KEY_RECENT = "recent";

    private WebView web;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Empty until a connect succeeds, and every API call checks it first. It is volatile because
     * the connect thread writes it while bridge and worker threads read it.
     */
    private volatile String base = "";
    /**
     * In-memory copy of the stored recent list, refreshed from preferences by pushRecent and
     * rewritten by addRecent.
     */
    private String recent = "[]";
    /**
     * Filled by the latest file-picker result and read by doUpload; a new pick replaces them, and
     * a size of -1 means unknown.
     */
    private Uri pendingUri;
    private String pendingName = "";
    private long pendingSize = -1L;
    /**
     * Mirror settings captured by screenStart and read once the capture grant arrives; the initial
     * values match the defaults screenStart applies to non-positive input.
     */
    private String pendingMirrorHost = "";
    private int pendingMirrorPort = WifiDirectCast.VIDEO_TCP_PORT;
    private int pendingMirrorW = 1280;
    private int pendingMirrorH = 720;
    private int pendingMirrorFps = 30;
    private int pendingMirrorKbps = 4000;
    /**
     * The last accepted capture grant, kept so sysAudioRetry can restart system audio without
     * asking again; screenStop clears both.
     */
    private volatile int lastResultCode = 0;
    private volatile Intent lastGrant = null;

    /**
     * Builds the layout and registers the bridge before loading the bundled page, so
     * window.KongCast exists when the page's scripts run, then runs an update check.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        FrameLayout root = new FrameLayout(this);
        web = new WebView(this); root.addView(web, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setContentView(root);
        setupWeb();
        web.loadUrl("file:///android_asset/web/phone.html");
        Updater.check(this, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWeb() {
        WebSettings st = web.getSettings();
        st.setJavaScriptEnabled(true);
        st.setDomStorageEnabled(true);
        st.setUseWideViewPort(true);
        st.setLoadWithOverviewMode(true);
        st.setSupportZoom(false);
        st.setBuiltInZoomControls(false);
        st.setCacheMode(WebSettings.LOAD_NO_CACHE);
        st.setAllowFileAccess(true);
        web.setBackgroundColor(0xFFF3F7FC);
        // Exposes JsBridge to the page as window.KongCast.
        web.addJavascriptInterface(new JsBridge(), "KongCast");
        web.setWebViewClient(new WebViewClient() {
            // Every finished page load re-reads the stored recent list and pushes it, so the list
            // appears on first load and again after reloads.
            @Override public void onPageFinished(WebView v, String u) { pushRecent(); }
            // http and https links open in PageActivity instead of navigating this WebView away
            // from the local page; returning false keeps other schemes, such as file URLs, in this
            // WebView.
            @Override public boolean shouldOverrideUrlLoading(WebView v, String u) {
                if (u != null && (u.startsWith("http://") || u.startsWith("https://"))) {
                    PageActivity.open(MainActivity.this, u, "电视端页面");
                    return true;
                }
                return false;
            }
        });
    }

    // ============ 连接（配对码 + 设备名）============
    private void doConnect(final String inputHost, final String pin) {
        new Thread(new Runnable() { public void run() {
            String host = normalizeHost(inputHost);
            if (host.length() == 0) { failConnect("请先填电视的 IP 地址（电视屏幕上有显示）"); return; }
            String b = "http://" + host + ":" + PORT;
            try {
                // Because the PIN is digits only, concatenating it into the JSON body always
                // yields valid JSON.
                if (pin != null && pin.length() == 6 && isDigits(pin)) {
                    String cj = http(b + "/api/pin", "POST", "{\"act\":\"check\",\"pin\":\"" + pin + "\"}");
                    JSONObject o = new JSONObject(cj);
                    if (!o.optBoolean("ok", false)) {
                        failConnect(o.optString("message", "配对码不对"));
                        return;
                    }
                }
                String data = http(b + "/api/status", "GET", null);
                JSONObject ds = new JSONObject(data);
                String dname = ds.optString("device_name", "");
                // The display name falls back from device_name to cast_name and finally to the
                // host itself.
                if (dname.length() == 0) dname = ds.optString("cast_name", host);
                base = b;
                addRecent(host, dname);
                js("window.Kong&&window.Kong.onConnect(true," + JSONObject.quote(data) + "," + JSONObject.quote(b) + ")");
                pushRecent();
            } catch (Throwable e) {
                failConnect("连不上 " + host + "：电视端可能没打开，或手机与电视不在同一网络（" + brief(e) + "）");
            }
        }}, "kc-connect").start();
    }
    private void failConnect(String reason) {
        js("window.Kong&&window.Kong.onConnect(false," + JSONObject.quote(reason) + ",\"\")");
    }

    // ============ 通用 API 中转 ============
    private void doRequest(final String method, final String path, final String body) {
        // Forwards a page request to the connected TV and passes back the raw response text,
        // unparsed, through onResult keyed by path. Without a connection it answers at once with
        // an error string.
        if (base.length() == 0) {
            js("window.Kong&&window.Kong.onResult(" + JSONObject.quote(path) + "," + JSONObject.quote("还没连接电视，请先连一台") + ")");
            return;
        }
        final String url = base + path;
        new Thread(new Runnable() { public void run() {
            String resp;
            try {
                // GET never sends a body; other methods send the given body, or "{}" when it is
                // null.
                resp = http(url, method, "GET".equals(method) ? null : (body == null ? "{}" : body));
            } catch (Throwable e) {
                // Network errors become readable text under the same path, so the page receives
                // exactly one onResult per call.
                resp = "连不上电视：" + brief(e);
            }
            js("window.Kong&&window.Kong.onResult(" + JSONObject.quote(path) + "," + JSONObject.quote(resp) + ")");
        }}, "kc-request").start();
    }

    // ============ 录屏授权 / 文件选择结果 ============
    @Override protected void onActivityResult(int req, int code, Intent data) {
        // Handles two request codes. For a capture grant, it stores the grant, snapshots the
        // mirror settings and, on a worker thread, hands the grant to ScreenCast, starts mirroring
        // and checks its status. System audio starts only if that status reports running. For a
        // file pick, it reads the name and size and reports them through onFile.
        super.onActivityResult(req, code, data);
        if (req == REQ_PROJ) {
            if (code == RESULT_OK && data != null) {
                lastResultCode = code;
                lastGrant = data;
                // Copied into finals so that a later screenStart call cannot change the values
                // this start uses.
                final String mirrorHost = pendingMirrorHost;
                final int mirrorPort = pendingMirrorPort;
                final int mirrorW = pendingMirrorW;
                final int mirrorH = pendingMirrorH;
                final int fps = pendingMirrorFps;
                final int kbps = pendingMirrorKbps;
                new Thread(new Runnable() { public void run() {
                    String h = ScreenCast.handleResult(code, data);
                    // The result is matched as text, so it must contain exactly "ok":true with no
                    // space after the colon.
                    if (h != null && h.indexOf("\"ok\":true") >= 0) {
                        String s = ScreenCast.start(MainActivity.this, mirrorHost, mirrorPort, mirrorW, mirrorH, fps, kbps);
                        String st = ScreenCast.status();
                        boolean running = st != null && st.indexOf("\"running\":true") >= 0;
                        if (running) {
                            // System audio is started on the main thread, unlike the mirror start
                            // on this worker.
                            ui.post(new Runnable() { public void run() { SystemAudioSender.start(MainActivity.this, code, data); } });
                            streamOk("screen", s == null ? "已开始投屏" : s);
                        } else streamFail("screen", s == null ? "投屏没能启动" : s);
                    } else streamRaw("screen", h == null ? "{\"ok\":false,\"message\":\"系统没有接受录屏授权\"}" : h);
                }}, "proj-start").start();
                return;
            }
            // Reached when the user declines or the result carries no data.
            streamFail("screen", "你取消了录屏授权。整屏镜像必须由你亲手点「立即开始」才能开始");
            return;
        }
        // Anything else must be a successful file pick with a URI; other results are dropped
        // without notifying the page.
        if (req != REQ_FILE || code != RESULT_OK || data == null || data.getData() == null) return;
        pendingUri = data.getData();
        pendingName = ""; pendingSize = -1;
        Cursor c = null;
        try {
            // Name and size come from the provider's OpenableColumns. A missing column or a null
            // size keeps the defaults, and query errors are swallowed.
            c = getContentResolver().query(pendingUri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (ni >= 0) pendingName = c.getString(ni);
                int si = c.getColumnIndex(OpenableColumns.SIZE);
                if (si >= 0 && !c.isNull(si)) pendingSize = c.getLong(si);
            }
        } catch (Throwable ignore) {} finally { try { if (c != null) c.close(); } catch (Throwable t) {} }
        // Fallback when the provider gave no size. The descriptor length can also be unknown,
        // which leaves the size negative so that doUpload refuses the file.
        if (pendingSize < 0) {
            try {
                AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(pendingUri, "r");
                if (afd != null) { pendingSize = afd.getLength(); afd.close(); }
            } catch (Throwable ignore) {}
        }
        // Providers without a display name get a timestamp-based name.
        if (pendingName.length() == 0) pendingName = "file_" + System.currentTimeMillis();
        js("window.Kong&&window.Kong.onFile(" + JSONObject.quote(pendingName) + "," + pendingSize + ")");
    }

    /**
     * Streams the picked file to /api/upload as raw bytes, then asks the TV to play it by posting
     * the returned url to /api/push. A non-empty name from the page overrides the picked name. URI
     * and size are captured here, so picking another file mid-upload does not affect this
     * transfer. Every path ends in exactly one uploadDone.
     */
    private void doUpload(String nameHint) {
        if (base.length() == 0) { uploadDone(false, "还没连接电视", ""); return; }
        final Uri uri = pendingUri;
        if (uri == null) { uploadDone(false, "请先选一个文件", ""); return; }
        final long size = pendingSize;
        final String fname = (nameHint == null || nameHint.length() == 0) ? pendingName : nameHint;
        new Thread(new Runnable() { public void run() {
            InputStream in = null; HttpURLConnection conn = null; OutputStream os = null;
            try {
                // A zero or unknown size stops here, because the fixed-length mode and the
                // percentage below both need a positive size.
                if (size <= 0) { uploadDone(false, "读不到这个文件的大小，换个文件再试", ""); return; }
                in = getContentResolver().openInputStream(uri);
                if (in == null) throw new Exception("打不开这个文件");
                String enc; try { enc = URLEncoder.encode(fname, "UTF-8"); } catch (Throwable t) { enc = fname; }
                conn = (HttpURLConnection) new URL(base + "/api/upload?name=" + enc).openConnection();
                // The read timeout is much longer than in http(), since the TV answers only after
                // receiving the whole file.
                conn.setConnectTimeout(5000); conn.setReadTimeout(120000);
                conn.setRequestMethod("POST"); conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                // The long overload exists only from API 19; older devices use the int version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) conn.setFixedLengthStreamingMode(size);
                else conn.setFixedLengthStreamingMode((int) size);
                os = conn.getOutputStream();
                byte[] buf = new byte[65536]; int n; long sent = 0; int lastPct = -1;
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n); sent += n;
                    // For example, 3 MB sent of a 10 MB file gives 30. A value is sent only when
                    // the percentage changes and is capped at 99, which keeps 100 for after the TV
                    // accepts the file.
                    int pct = (int) (sent * 100 / size);
                    if (pct != lastPct) { lastPct = pct; pushProgress(Math.min(99, pct)); }
                }
                os.flush(); os.close(); os = null;
                int code = conn.getResponseCode();
                // Error responses are read from the error stream; a body that is not JSON throws
                // and is reported as a broken upload.
                InputStream rs = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                JSONObject ur = new JSONObject(readAll(rs));
                if (code < 200 || code >= 300 || !ur.optBoolean("ok", false)) {
                    uploadDone(false, ur.optString("message", "电视没收下这个文件"), "");
                    return;
                }
                String url = ur.optString("url", "");
                pushProgress(100);
                // A failed push still reports the url, since the file is already on the TV.
                String push = http(base + "/api/push", "POST", "{\"url\":" + JSONObject.quote(url) + "}");
                JSONObject pj = new JSONObject(push);
                boolean ok = pj.optBoolean("ok", false);
                uploadDone(ok, ok ? "已传完并投到电视" : "文件已传到电视，但自动播放没成功：" + pj.optString("message", ""), url);
            } catch (Throwable e) {
                uploadDone(false, "上传断了：" + brief(e), "");
            } finally {
                try { if (os != null) os.close(); } catch (Throwable ig) {}
                try { if (in != null) in.close(); } catch (Throwable ig) {}
                try { if (conn != null) conn.disconnect(); } catch (Throwable ig) {}
            }
        }}, "kc-upload").start();
    }
    private void pushProgress(int pct) { js("window.Kong&&window.Kong.onProgress(" + pct + ")"); }
    /**
     * Reason and url are quoted as JS strings, while ok is written as a bare boolean.
     */
    private void uploadDone(boolean ok, String reason, String url) {
        js("window.Kong&&window.Kong.onUpload(" + ok + "," + JSONObject.quote(reason) + "," + JSONObject.quote(url) + ")");
    }

    // ============ 最近连过的电视 ============
    private void addRecent(String host, String name) {
        // Puts this TV first, then copies older entries except those with the same host, stopping
        // at 8. For example, with [A, B, C] stored, connecting to B gives [B, A, C], with B's new
        // name and time. It starts from the in-memory list that pushRecent loads on page load.
        // commit writes synchronously on the calling connect thread, and errors are swallowed.
        try {
            JSONArray old = new JSONArray(recent);
            JSONArray na = new JSONArray();
            JSONObject me = new JSONObject();
            me.put("host", host); me.put("name", name); me.put("time", System.currentTimeMillis());
            na.put(me);
            for (int i = 0; i < old.length() && na.length() < 8; i++) {
                JSONObject o = old.optJSONObject(i);
                if (o == null) continue;
                if (!host.equals(o.optString("host", ""))) na.put(o);
            }
            recent = na.toString();
            getSharedPreferences(PREF, MODE_PRIVATE).edit().putString(KEY_RECENT, recent).commit();
        } catch (Throwable ignore) {}
    }
    /**
     * Reloads the stored list, defaulting to "[]", and passes it to onRecent as a quoted string
     * for the page to parse.
     */
    private void pushRecent() {
        try {
            String s = getSharedPreferences(PREF, MODE_PRIVATE).getString(KEY_RECENT, "[]");
            recent = s == null ? "[]" : s;
        } catch (Throwable t) { recent = "[]"; }
        js("window.Kong&&window.Kong.onRecent(" + JSONObject.quote(recent) + ")");
    }

    // ============ HTTP（同步；调用方自己放后台线程）============
    private static String http(String url, String method, String body) throws Exception {
        // Blocking request with a 4 s connect timeout and an 8 s read timeout. A non-null body is
        // sent as UTF-8 JSON of fixed length. For status 400 and above the error stream is read,
        // so callers get the TV's error body rather than an exception; the status code itself is
        // not returned.
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(4000); c.setReadTimeout(8000);
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] b = body.getBytes("UTF-8");
                c.setFixedLengthStreamingMode(b.length);
                OutputStream os = c.getOutputStream(); os.write(b); os.flush(); os.close();
            }
            int code = c.getResponseCode();
            InputStream is = (code >= 400) ? c.getErrorStream() : c.getInputStream();
            return readAll(is);
        } finally { try { if (c != null) c.disconnect(); } catch (Throwable ignore) {} }
    }
    /**
     * Reads to the end and decodes as UTF-8. A null stream, which getErrorStream can return, gives
     * an empty string, and the JSON-parsing callers then throw on it.
     */
    private static String readAll(InputStream is) throws Exception {
        if (is == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[4096]; int n;
        while ((n = is.read(b)) > 0) bo.write(b, 0, n);
        is.close();
        return new String(bo.toByteArray(), "UTF-8");
    }

    // ============ 工具 ============
    private static String localIpv4() {
        // Returns the first site-local IPv4 address (10/8, 172.16/12 or 192.168/16) on an
        // interface that is up and not loopback, in enumeration order. It returns an empty string
        // when there is none or on error.
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            if (ifs == null) return "";
            while (ifs.hasMoreElements()) {
                NetworkInterface ni = ifs.nextElement();
                if (ni == null || !ni.isUp() || ni.isLoopback()) continue;
                Enumeration<InetAddress> as = ni.getInetAddresses();
                while (as.hasMoreElements()) {
                    InetAddress a = as.nextElement();
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) {
                        String ip = a.getHostAddress();
                        if (ip != null && ip.length() > 0) return ip;
                    }
                }
            }
        } catch (Throwable ignore) {}
        return "";
    }
    private static String normalizeHost(String s) {
        if (s == null) return "";
        s = s.trim();
        if (s.startsWith("http://")) s = s.substring(7);
        else if (s.startsWith("https://")) s = s.substring(8);
        int slash = s.indexOf('/'); if (slash >= 0) s = s.substring(0, slash);
        int colon = s.indexOf(':'); if (colon >= 0) s = s.substring(0, colon);
        return s.trim();
    }
    /**
     * Accepts ASCII digits only; null or empty counts as not digits.
     */
    private static boolean isDigits(String s) {
        if (s == null || s.length() == 0) return false;
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (c < '0' || c > '9') return false; }
        return true;
    }
    /**
     * Uses the message, or the exception's simple class name when the message is absent, cut to 80
     * characters to keep the page's error text short.
     */
    private static String brief(Throwable e) {
        String m = e.getMessage();
        if (m == null || m.length() == 0) m = e.getClass().getSimpleName();
        return m.length() > 80 ? m.substring(0, 80) : m;
    }
    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        // Only the first entry of the results decides; an empty array counts as denied, and other
        // request codes are ignored.
        super.onRequestPermissionsResult(req, perms, res);
        boolean ok = res != null && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
        if (req == MicSender.REQ_RECORD_AUDIO) {
            if (ok) streamOk("mic", "麦克风权限已允许，现在可以开语音了");
            else streamFail("mic", "没有麦克风权限就发不出声音。请到系统设置里给本应用开麦克风权限");
        } else if (req == CameraCast.REQ_CAMERA) {
            if (ok) streamOk("camera", "相机权限已允许，现在可以开摄像头了");
            else streamFail("camera", "没有相机权限就取不到画面。请到系统设置里给本应用开相机权限");
        }
    }

    // ============ 流程回执（喂给网页 window.KongStream.onResult）============
    private void streamOk(String kind, String message) { streamJson(kind, true, message); }
    private void streamFail(String kind, String message) { streamJson(kind, false, message); }
    /**
     * Builds the receipt with JSONObject so the message is escaped, and passes it to
     * KongStream.onResult as an object literal. A null message becomes an empty string.
     */
    private void streamJson(String kind, boolean ok, String message) {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", ok); o.put("kind", kind); o.put("message", message == null ? "" : message);
            js("window.KongStream&&KongStream.onResult(" + o.toString() + ")");
        } catch (Throwable ignore) {}
    }
    /**
     * Passes already formatted JSON through unchanged as an object literal, so the text must be
     * valid JSON. Null or empty input becomes a failure receipt for the same kind. Unlike
     * streamJson, no kind field is added.
     */
    private void streamRaw(String kind, String json) {
        if (json == null || json.length() == 0) { streamFail(kind, "没有回任何结果"); return; }
        js("window.KongStream&&KongStream.onResult(" + json + ")");
    }

    /**
     * Every callback to the page goes through here. Posting to the main looper lets worker threads
     * call it, because the WebView must be used on its own thread. evaluateJavascript exists from
     * API 19; older devices run the code as a javascript: URL.
     */
    private void js(final String code) {
        ui.post(new Runnable() { public void run() {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) web.evaluateJavascript(code, null);
                else web.loadUrl("javascript:" + code);
            } catch (Throwable ignore) {}
        }});
    }

    // ============ 桥接（网页 js 可调用）============
    public class JsBridge {
        /**
         * Methods the page reaches as window.KongCast. WebView calls them on its own background
         * thread rather than the main thread, so work that touches activities or views is posted
         * to ui, and blocking work runs on new threads.
         */
        @JavascriptInterface public void connect(String host, String pin) { doConnect(host, pin); }

        /**
         * Tells the page the scan has started before running it, then reports the list as a quoted
         * JSON string. A failed, null or empty scan becomes "[]".
         */
        @JavascriptInterface public void discover() {
            js("window.Kong&&window.Kong.onScanStart&&window.Kong.onScanStart()");
            new Thread(new Runnable() { public void run() {
                String list = "[]";
                try { list = Discovery.scan(); } catch (Throwable t) { list = "[]"; }
                if (list == null || list.length() == 0) list = "[]";
                js("window.Kong&&window.Kong.onDevices&&window.Kong.onDevices(" + JSONObject.quote(list) + ")");
            }}, "kc-discover").start();
        }

        @JavascriptInterface public void request(String method, String path, String body) { doRequest(method, path, body); }

        @JavascriptInterface public void checkUpdate() { Updater.check(MainActivity.this, true); }

        /**
         * The chooser must be started on the main thread, and its result arrives in
         * onActivityResult under REQ_FILE. If no picker exists, nothing is reported.
         */
        @JavascriptInterface public void pickFile() {
            ui.post(new Runnable() { public void run() {
                try {
                    Intent it = new Intent(Intent.ACTION_GET_CONTENT);
                    it.setType("*/*");
                    it.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(Intent.createChooser(it, "选择要传的文件"), REQ_FILE);
                } catch (Throwable t) { /* 无选择器 */ }
            }});
        }

        @JavascriptInterface public void upload(String name) { doUpload(name); }

        @JavascriptInterface public String getLocalIp() { return localIpv4(); }

        /**
         * Stores the mirror settings, replacing non-positive values with port 9010, 1280x720, 30
         * fps and 4000 kbps, and uses the host of base when none is given. With neither a host nor
         * a connection it fails at once. Otherwise it only asks for capture permission; mirroring
         * starts in onActivityResult.
         */
        @JavascriptInterface public void screenStart(String host, int port, int w, int h, int fps, int kbps) {
            pendingMirrorHost = (host == null || host.trim().length() == 0) ? normalizeHost(base) : host.trim();
            pendingMirrorPort = port <= 0 ? WifiDirectCast.VIDEO_TCP_PORT : port;
            pendingMirrorW = w <= 0 ? 1280 : w;
            pendingMirrorH = h <= 0 ? 720 : h;
            pendingMirrorFps = fps <= 0 ? 30 : fps;
            pendingMirrorKbps = kbps <= 0 ? 4000 : kbps;
            if (pendingMirrorHost.length() == 0) { streamFail("screen", "先连一台电视，再点开始镜像"); return; }
            ui.post(new Runnable() { public void run() {
                try {
                    Intent intent = ScreenCast.createPermissionIntent(MainActivity.this);
                    // A null intent from ScreenCast is reported to the page as an unsupported
                    // device.
                    if (intent == null) { streamFail("screen", "这台手机不支持整屏镜像，需要 Android 5.0 以上"); return; }
                    startActivityForResult(intent, REQ_PROJ);
                } catch (Throwable t) { streamFail("screen", "申请录屏授权失败：" + brief(t)); }
            }});
        }

        /**
         * Stops mirroring and system audio together and drops the stored grant, so a later
         * sysAudioRetry asks the user to start mirroring again.
         */
        @JavascriptInterface public void screenStop() {
            String s = ScreenCast.stop();
            SystemAudioSender.stop();
            lastGrant = null; lastResultCode = 0;
            streamOk("screen", s == null ? "已停止" : s);
        }

        /**
         * Answers the page synchronously; an exception becomes a fixed reply saying audio is
         * neither supported nor running.
         */
        @JavascriptInterface public String sysAudioStatus() {
            try { return SystemAudioSender.status(); }
            catch (Throwable t) { return "{\"ok\":false,\"supported\":false,\"running\":false,\"message\":\"查系统声音状态失败\"}"; }
        }

        @JavascriptInterface public void sysAudioEnable(boolean on) { SystemAudioSender.setEnabled(on); }

        /**
         * Reuses the grant saved in onActivityResult, reading it on the main thread where the
         * start also runs. It enables system audio before starting and relays the start's JSON
         * under kind sysaudio.
         */
        @JavascriptInterface public void sysAudioRetry() {
            ui.post(new Runnable() { public void run() {
                final int code = lastResultCode; final Intent data = lastGrant;
                if (data == null) { streamFail("screen", "这次投屏的授权已经失效，请停止镜像后重新点「开始整屏镜像」"); return; }
                SystemAudioSender.setEnabled(true);
                streamRaw("sysaudio", SystemAudioSender.start(MainActivity.this, code, data));
            }});
        }

        /**
         * When ScreenCast gives no status, the page is told nothing is running.
         */
        @JavascriptInterface public String screenStatus() {
            String s = ScreenCast.status();
            return s == null ? "{\"ok\":true,\"running\":false}" : s;
        }

        /**
         * Needs a host, taken from the argument or from the host of base, and the camera permission
         * before starting. Only a non-positive port is defaulted, to 9010; size, fps and bitrate pass
         * through unchanged. The start runs on a worker thread and its JSON reply is relayed
         * as-is.
         */
        @JavascriptInterface public void cameraStart(String host, int port, int w, int h, int fps, int kbps) {
            final String ph = (host == null || host.trim().length() == 0) ? normalizeHost(base) : host.trim();
            final int pp = port <= 0 ? WifiDirectCast.VIDEO_TCP_PORT : port;
            if (ph.length() == 0) { streamFail("camera", "先连一台电视，再开摄像头"); return; }
            if (!CameraCast.hasPermission(MainActivity.this)) {
                streamFail("camera", "还没给相机权限，点下面「允许相机」再试一次");
                return;
            }
            new Thread(new Runnable() { public void run() {
                String r = CameraCast.start(MainActivity.this, ph, pp, w, h, fps, kbps);
                streamRaw("camera", r);
            }}, "cam-start").start();
        }

        @JavascriptInterface public void cameraStop() {
            new Thread(new Runnable() { public void run() { streamRaw("camera", CameraCast.stop()); } }, "cam-stop").start();
        }

        @JavascriptInterface public String cameraStatus() { return CameraCast.status(); }

        /**
         * The permission request runs on the main thread, and the answer comes back through
         * onRequestPermissionsResult.
         */
        @JavascriptInterface public void cameraPerm() {
            ui.post(new Runnable() { public void run() { CameraCast.requestPermission(MainActivity.this); } });
        }

        /**
         * Start and stop results go through micResult, so the page sees kind mic on them.
         */
        @JavascriptInterface public void micStart() {
            new Thread(new Runnable() { public void run() { micResult(MicSender.start(MainActivity.this)); } }, "mic-start").start();
        }

        @JavascriptInterface public void micStop() {
            new Thread(new Runnable() { public void run() { micResult(MicSender.stop()); } }, "mic-stop").start();
        }

        @JavascriptInterface public void micMute(boolean mute) { MicSender.setMuted(mute); }

        @JavascriptInterface public String micStatus() {
            try { return MicSender.status(); }
            catch (Throwable t) { return "{\"ok\":false,\"running\":false,\"message\":\"查语音状态失败\"}"; }
        }

        @JavascriptInterface public void micPerm() {
            ui.post(new Runnable() { public void run() { MicSender.requestPermission(MainActivity.this); } });
        }

        /**
         * Replaces a null or empty result with a fixed failure JSON, then adds a kind field by
         * replacing the final brace. For example, {"ok":true} becomes {"ok":true,"kind":"mic"};
         * text that does not end in } passes through unchanged.
         */
        private void micResult(String r) {
            if (r == null || r.length() == 0) r = "{\"ok\":false,\"message\":\"没有结果\"}";
            if (r.endsWith("}")) r = r.substring(0, r.length() - 1) + ",\"kind\":\"mic\"}";
            streamRaw("mic", r);
        }
    }
}
