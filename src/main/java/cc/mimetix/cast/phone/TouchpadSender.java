/*
 * Holds one process-wide link to a computer on the local network and sends touchpad gestures to it
 * as small JSON events over HTTP. connect probes GET /ping and stores the base URL only when the
 * reply names the expected service; connected() and send() both read that URL. send POSTs each
 * event to /input and turns the reply text into null or an error message. The base URL, last
 * status and pairing token are volatile statics shared between the UI thread and the worker, and
 * connect and close are serialized on LOCK. Every request carries the normalized token whenever
 * one is set.
 */
package cc.mimetix.cast.phone;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * 手机变触控板的局域网发送端：仅用 HttpURLConnection 直连电脑端
 * （GET /ping、POST /input；同一 WiFi）。
 *
 * <p>事件为归一化坐标（0~1）。连接给短超时。
 */
public final class TouchpadSender {

    /**
     * Short timeouts make a wrong address fail within seconds instead of stalling the single
     * worker thread that all events share.
     */
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int READ_TIMEOUT_MS = 2000;

    private static final Object LOCK = new Object();
    private static volatile String baseUrl;        // "http://host:port"，null=未连接
    private static volatile String lastStatus = "未连接";
    private static volatile String token = "";     // 配对码，每次请求带上

    private TouchpadSender() {
    }

    /**
     * 连接：ping 校验对方是孔爱电脑端后保存 base。
     * 返回中文状态（阻塞网络，不要在主线程调用）。
     */
    public static String connect(String host, int port) {
        // These input checks return a message without touching baseUrl, so a bad entry leaves any
        // existing connection in place.
        if (host == null || host.trim().length() == 0) return "请填电脑 IP";
        if (port <= 0 || port > 65535) return "端口不合法";
        synchronized (LOCK) {
            // Cleared first, so senders see the link as disconnected until the new host has
            // answered the ping.
            baseUrl = null;
            String base = "http://" + host.trim() + ":" + port;
            try {
                String pong = httpGet(base + "/ping");
                if (pong == null) {
                    lastStatus = "连不上 " + host.trim() + ":" + port
                            + "（确认电脑端已启动、同一 WiFi、防火墙放行 9410）";
                    return lastStatus;
                }
                // The other side is identified by a substring search in the ping reply, not by
                // parsing it.
                if (pong.indexOf("kongai-pc-cast") < 0) {
                    // 对方是别的服务（如 kongai-remote-agent）——端口对了但不是本服务。
                    if (pong.indexOf("kongai-remote-agent") >= 0) {
                        lastStatus = "端口 " + port + " 上是「电脑遥控代理」，不是孔爱电脑端。"
                                + "手机触控板请连电脑端的 9410 端口（默认端口）。";
                    } else {
                        lastStatus = "端口 " + port + " 上不是孔爱电脑端：" + brief(pong);
                    }
                    return lastStatus;
                }
                baseUrl = base;
                // The connection is kept even with no token; the status only warns that a pairing
                // code is still needed.
                lastStatus = token.length() > 0
                        ? ("已连接 " + host.trim() + ":" + port)
                        : ("已连上，但还缺配对码：到电脑端「工具 ▾ → 手机：触控板配对码」"
                                + "抄 8 位码填到下面");
                return lastStatus;
            } catch (Throwable t) {
                lastStatus = "连接失败：" + brief(t.getMessage());
                return lastStatus;
            }
        }
    }

    /**
     * 发送一条事件 JSON。成功返回 null，错误在返回串里（调用方决定是否回显），不抛；
     * 仅连接级错误才清 baseUrl。必须在后台线程调用。
     */
    public static String send(String json) {
        // baseUrl is read once into a local, so a concurrent close cannot change the target
        // partway through the request.
        if (json == null || json.length() == 0) return "空事件";
        String base = baseUrl;
        if (base == null) return "未连接";
        try {
            String resp = httpPost(base + "/input", json);
            if (resp == null) return "无响应";
            // Success is recognized only by the literal text "ok":true in the reply; any other
            // reply counts as an error.
            if (resp.indexOf("\"ok\":true") >= 0) return null;
            // 响应提到令牌即视为配对码错误。
            if (resp.indexOf("令牌") >= 0 || resp.indexOf("token") >= 0 || resp.indexOf("Token") >= 0) {
                return "配对码不对：电脑端「工具 ▾ → 手机：触控板配对码」重新抄一次";
            }
            return "电脑端拒绝：" + brief(resp);
        } catch (Throwable t) {
            String msg = brief(t.getMessage());
            // Only exception messages that mention connect or socket drop the connection; other
            // errors return their text but keep baseUrl, so the next event tries the same host
            // again.
            if (msg.toLowerCase(Locale.US).contains("connect") || msg.toLowerCase(Locale.US).contains("socket")) {
                baseUrl = null;
                lastStatus = "连接已断开：" + msg;
            }
            return msg;
        }
    }

    public static boolean connected() {
        return baseUrl != null;
    }

    /** 设置配对码（归一化后保存）。 */
    public static void setToken(String value) {
        token = normalize(value);
    }

    /** 归一化配对码：trim + 大写，去掉连字符、空格与全角空格。 */
    public static String normalize(String raw) {
        // Example: " ab-12 cd34" becomes "AB12CD34", and null gives an empty string.
        if (raw == null) return "";
        String t = raw.trim().toUpperCase(Locale.US);
        return t.replace("-", "").replace(" ", "").replace("\u3000", "");
    }

    public static boolean hasToken() {
        return token.length() > 0;
    }

    public static String status() {
        return lastStatus;
    }

    public static void close() {
        synchronized (LOCK) {
            baseUrl = null;
            lastStatus = "未连接";
        }
    }

    // ----------- 事件 JSON 构造 -----------

    public static String jsonTap(float x, float y) {
        // Each builder yields one event object with a type field t and normalized x and y fields.
        return "{\"t\":\"click\",\"x\":" + fmt(x) + ",\"y\":" + fmt(y) + "}";
    }

    public static String jsonScroll(float x, float y, int dy) {
        return "{\"t\":\"wheel\",\"x\":" + fmt(x) + ",\"y\":" + fmt(y) + ",\"dy\":" + dy + "}";
    }

    public static String jsonMove(float x, float y) {
        return "{\"t\":\"move\",\"x\":" + fmt(x) + ",\"y\":" + fmt(y) + "}";
    }

    public static String jsonDown(float x, float y) {
        return "{\"t\":\"down\",\"x\":" + fmt(x) + ",\"y\":" + fmt(y) + "}";
    }

    public static String jsonUp(float x, float y) {
        return "{\"t\":\"up\",\"x\":" + fmt(x) + ",\"y\":" + fmt(y) + "}";
    }

    /** 系统键：按键名经别名映射后发送。 */
    public static String jsonKey(String vk) {
        return "{\"t\":\"key\",\"k\":\"" + vkName(vk) + "\"}";
    }

    /**
     * Lower-cases the name and maps alias spellings to a single name; unknown names such as back
     * and home pass through unchanged.
     */
    private static String vkName(String vk) {
        if (vk == null) return "";
        String v = vk.trim().toLowerCase(Locale.US);
        // 别名 → 电脑端 VK 名
        if (v.equals("volup") || v.equals("volume_up") || v.equals("volume+")) return "volumeup";
        if (v.equals("voldown") || v.equals("volume_down") || v.equals("volume-")) return "volumedown";
        if (v.equals("playpause") || v.equals("play_pause") || v.equals("toggle")) return "play";
        return v;
    }

    // ----------- HTTP -----------

    private static void applyCommon(HttpURLConnection c) {
        c.setConnectTimeout(CONNECT_TIMEOUT_MS);
        c.setReadTimeout(READ_TIMEOUT_MS);
        c.setRequestProperty("Accept", "application/json");
        // The volatile token is read once, so the check and the header use the same value; an
        // empty token adds no header.
        String t = token;
        if (t != null && t.length() > 0) {
            c.setRequestProperty("X-KongCast-Token", t);
        }
    }

    private static String httpGet(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            applyCommon(c);
            c.setRequestMethod("GET");
            return readAll(c);
        } finally {
            c.disconnect();
        }
    }

    private static String httpPost(String url, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            applyCommon(c);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] body = json.getBytes(Charset.forName("UTF-8"));
            // Fixed-length mode sends the known byte count as the content length instead of
            // chunking the body.
            c.setFixedLengthStreamingMode(body.length);
            OutputStream os = c.getOutputStream();
            try {
                os.write(body);
                os.flush();
            } finally {
                os.close();
            }
            return readAll(c);
        } finally {
            c.disconnect();
        }
    }

    private static String readAll(HttpURLConnection c) throws Exception {
        int code = c.getResponseCode();
        // A status of 400 or above reads the error body, so server rejections still reach send as
        // text; a missing stream returns null, which send reports as no response.
        InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
        if (is == null) return null;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int n;
        while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
        is.close();
        return new String(bo.toByteArray(), Charset.forName("UTF-8"));
    }

    /**
     * Four decimals in Locale.US keep the decimal separator a dot, so 0.5 is written as 0.5000.
     */
    private static String fmt(float v) {
        return String.format(Locale.US, "%.4f", v);
    }

    /**
     * Flattens the text to one line and caps it at 160 characters plus an ellipsis for the status
     * line; null becomes a generic unknown-error message.
     */
    private static String brief(String msg) {
        if (msg == null) return "未知错误";
        msg = msg.replace('\n', ' ').replace('\r', ' ').trim();
        if (msg.length() > 160) return msg.substring(0, 160) + "…";
        return msg;
    }
}
