/*
 * The phone's link to the TV box for mirroring and camera casting. openTvSession asks the TV's
 * HTTP API (port 8099) for a mirror session and remembers its host and session id; connect opens
 * the TCP stream to the TV's video port; send writes one packet there: 1 byte type, 4 bytes
 * big-endian payload length, 8 bytes big-endian timestamp in ms, then the payload (types 0 video,
 * 1 audio PCM, 2 codec config, 3 keep-alive, 4 metadata JSON). The video, audio and keep-alive
 * threads share the one socket, so every write holds WRITE_LOCK. The last type-2 frame is kept
 * and written again after a reconnect, so the TV can rebuild its decoder. Every result is a small
 * JSON string or a reason text; nothing throws to the caller except httpRaw.
 */
package cc.mimetix.cast.phone;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import org.json.JSONObject;

/** 镜像推流通道：向电视开会话、连视频端口、按包头格式发帧。 */
public final class MirrorSender {
    private static final int WEB_PORT = 8099;
    private static final int CONNECT_TIMEOUT_MS = 4000;

    /** 一次只许一个线程写 socket（视频、音频、保活共用一条连接）。 */
    private static final Object WRITE_LOCK = new Object();

    /** 当前会话所在的电视地址与会话号；空串表示没有会话。 */
    private static volatile String sessionHost = "";
    private static volatile String session = "";

    /** 推流连接及其目标（重连用），都在 WRITE_LOCK 下读写。 */
    private static Socket socket;
    private static DataOutputStream out;
    private static String linkHost = "";
    private static int linkPort = 0;
    /** 最近一次的配置帧（类型 2），重连后先补发它。 */
    private static byte[] config;

    private MirrorSender() {}

    /** 向电视申请一次镜像会话；返回电视的 JSON 回包，失败时是 {"ok":false,"message":…}。 */
    public static String openTvSession(String host, int port, int w, int h, int fps, int kbps) {
        try {
            JSONObject body = new JSONObject();
            body.put("port", port);
            body.put("width", w);
            body.put("height", h);
            body.put("fps", fps);
            body.put("kbps", kbps);
            String reply = httpRaw("http://" + host + ":" + WEB_PORT + "/api/f/mirror/open", "POST",
                    body.toString(), 5000);
            JSONObject r = new JSONObject(reply);
            if (r.optBoolean("ok", false)) {
                sessionHost = host;
                session = r.optString("session", "");
            }
            // Re-serialised, so callers that look for the text "ok":true find it without spaces.
            return r.toString();
        } catch (Throwable t) {
            return jerr("电视没有接受镜像会话：" + brief(t));
        }
    }

    /** 连电视的视频端口。 */
    public static String connect(String host, int port) {
        synchronized (WRITE_LOCK) {
            closeLink();
            linkHost = host;
            linkPort = port;
            String err = openLink();
            return err == null ? jok("已连上电视 " + host + ":" + port) : jerr(err);
        }
    }

    /**
     * 发一包；成功返回 null，否则返回原因。写失败时按原地址重连一次，先补发配置帧再发本包，
     * 仍不通才返回原因。
     */
    public static String send(int type, byte[] payload) {
        byte[] data = payload == null ? new byte[0] : payload;
        synchronized (WRITE_LOCK) {
            if (type == 2) config = data;
            if (out == null) return "推流连接没有打开";
            try {
                write(type, data);
                return null;
            } catch (IOException first) {
                closeLink();
                String err = openLink();
                if (err == null) {
                    try {
                        if (config != null && type != 2) write(2, config);
                        write(type, data);
                        return null;
                    } catch (IOException again) {
                        err = brief(again);
                    }
                }
                closeLink();
                return "连接断了（" + brief(first) + "），重连也没成功：" + err;
            }
        }
    }

    /** 重发保存的配置帧（没有就什么也不做）。 */
    public static void resendConfig() {
        byte[] c;
        synchronized (WRITE_LOCK) { c = config; }
        if (c != null) send(2, c);
    }

    /** 丢掉保存的配置帧（编码器换了，旧配置作废）。 */
    public static void forgetConfig() {
        synchronized (WRITE_LOCK) { config = null; }
    }

    public static String currentSession() {
        return session;
    }

    /** 当前会话所在的电视地址；没有会话时为空串。 */
    public static String tvHost() {
        return sessionHost;
    }

    /** 告诉电视本次会话结束；网络请求在后台线程上发，调用方不等。 */
    public static void notifyStopped() {
        final String host = sessionHost;
        final String id = session;
        if (host.length() == 0) return;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    httpRaw("http://" + host + ":" + WEB_PORT + "/api/f/mirror/stop", "POST",
                            "{\"session\":" + JSONObject.quote(id) + "}", 3000);
                } catch (Throwable ignored) {
                    // 电视不在了也没关系：它收不到流自己会结束会话。
                }
            }
        }, "mirror-stop-notice");
        t.setDaemon(true);
        t.start();
    }

    /** 关推流连接，忘掉会话与电视地址。 */
    public static void close() {
        synchronized (WRITE_LOCK) {
            closeLink();
            linkHost = "";
            linkPort = 0;
            config = null;
        }
        session = "";
        sessionHost = "";
    }

    /** 设电视出声（on=true）还是静音；base 为 http://IP:8099，空串表示还没连电视。 */
    public static String setTvAudio(String base, boolean on) {
        if (base == null || base.length() == 0) return jerr("先在上面填电视 IP 或连一台电视");
        try {
            return httpRaw(base + "/api/f/mirror/audio", "POST", "{\"on\":" + on + "}", 5000);
        } catch (Throwable t) {
            return jerr("没能设置电视声音：" + brief(t));
        }
    }

    /** 一次 HTTP 请求，返回回包正文（4xx/5xx 也返回正文）；连不上时抛出。 */
    public static String httpRaw(String url, String method, String body, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] b = body.getBytes("UTF-8");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setFixedLengthStreamingMode(b.length);
                OutputStream os = c.getOutputStream();
                os.write(b);
                os.close();
            }
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in == null) return "";
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
            return new String(bo.toByteArray(), "UTF-8");
        } finally {
            c.disconnect();
        }
    }

    // ---- 以下都在 WRITE_LOCK 内调用 ----

    private static void write(int type, byte[] payload) throws IOException {
        out.writeByte(type);
        out.writeInt(payload.length);
        out.writeLong(System.currentTimeMillis());
        out.write(payload);
        out.flush();
    }

    /** 按 linkHost:linkPort 开连接；成功返回 null，否则返回原因。 */
    private static String openLink() {
        if (linkHost.length() == 0) return "没有要连的电视地址";
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(linkHost, linkPort), CONNECT_TIMEOUT_MS);
            s.setTcpNoDelay(true);
            socket = s;
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), 65536));
            return null;
        } catch (Throwable t) {
            try { s.close(); } catch (Throwable ignored) {}
            return "连不上 " + linkHost + ":" + linkPort + "（" + brief(t) + "）";
        }
    }

    private static void closeLink() {
        if (socket != null) {
            try { socket.close(); } catch (Throwable ignored) {}
        }
        socket = null;
        out = null;
    }

    private static String brief(Throwable t) {
        String m = t.getMessage();
        if (m == null || m.length() == 0) m = t.getClass().getSimpleName();
        return m.length() > 120 ? m.substring(0, 120) : m;
    }

    private static String jok(String message) {
        return "{\"ok\":true,\"message\":" + JSONObject.quote(message) + "}";
    }

    private static String jerr(String message) {
        return "{\"ok\":false,\"message\":" + JSONObject.quote(message) + "}";
    }
}
