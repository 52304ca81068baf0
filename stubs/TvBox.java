/*
 * STAND-IN for the TV box the phone app casts to (the real box is an outside program that can't be
 * had here). It is written from the app's own calls and does the work they expect:
 *   HTTP on 8099   the box's API (status, pin, cast, upload/push with served files, remote keys,
 *                  clipboard, app-list report, codec capabilities, mirror sessions and TV sound,
 *                  phone update with a served APK);
 *   TCP stream     (9010 by default) reads the packets MirrorSender writes: 1 byte type, 4 bytes
 *                  big-endian length, 8 bytes big-endian ms timestamp, payload; types 0 video,
 *                  1 audio PCM, 2 codec config, 3 keep-alive, 4 metadata JSON;
 *   UDP 1900       answers an SSDP M-SEARCH, multicast or unicast, with HTTP/1.1 200 OK.
 * It prints a line for each request, new stream session and metadata change, and a running count.
 * Start: java stubs/TvBox.java [--name 客厅电视] [--pin 123456] [--dir uploads]
 *                             [--apk phone.apk --apk-version 2] [--stream-port 9010] [--address IP]
 * --address is the box's own address on the LAN: SSDP answers are sent from it (by default from
 * whatever address the system picks), which matters when it shares a host with the phone.
 * The tests start it in-process and read its public state.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TvBox {
    public static final int HTTP_PORT = 8099;
    public static final int SSDP_PORT = 1900;

    private final String name, pin, address;
    private final File dir, apk;
    private final int apkVersion, streamPort;

    private HttpServer http;
    private ServerSocket stream;
    private MulticastSocket ssdp;
    private DatagramSocket ssdpReplies;
    private final List<Socket> streamClients = new CopyOnWriteArrayList<>();
    private volatile boolean running;

    // ---- what the box holds now; the tests read it ----
    public volatile String playing = "";
    public volatile String clipboard = "";
    public volatile String appList = "";
    public volatile int appCount = -1;
    public volatile boolean tvAudio = true;
    public volatile int volume = 50, focusX = 0, focusY = 0, okPresses = 0;
    public volatile String screen = "home";
    public volatile String session = "";
    public final List<String> stoppedSessions = new CopyOnWriteArrayList<>();
    public volatile String lastMeta = "";
    public volatile int updateChecks;
    public final AtomicLongArray packets = new AtomicLongArray(5), bytes = new AtomicLongArray(5);
    /** One entry per stream connection: the type of the first packet it carried (-1 none yet). */
    public final List<Integer> firstTypes = new CopyOnWriteArrayList<>();
    public volatile long lastTimestamp;
    public final List<String> ssdpSearches = new CopyOnWriteArrayList<>();
    private int sessions;

    public TvBox(String name, String pin, File dir, File apk, int apkVersion, int streamPort, String address) {
        this.name = name;
        this.address = address;
        this.pin = pin == null ? "" : pin;
        this.dir = dir;
        this.apk = apk;
        this.apkVersion = apk == null ? 0 : apkVersion;
        this.streamPort = streamPort;
    }

    public static void main(String[] args) throws Exception {
        String name = "孔爱电视", pin = "", dir = "tv-uploads", apk = null, address = null;
        int apkVersion = 0, port = 9010;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--name": name = args[i + 1]; break;
                case "--pin": pin = args[i + 1]; break;
                case "--dir": dir = args[i + 1]; break;
                case "--apk": apk = args[i + 1]; break;
                case "--apk-version": apkVersion = Integer.parseInt(args[i + 1]); break;
                case "--stream-port": port = Integer.parseInt(args[i + 1]); break;
                case "--address": address = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        new TvBox(name, pin, new File(dir), apk == null ? null : new File(apk), apkVersion, port, address).start();
        Thread.currentThread().join();
    }

    public TvBox start() throws IOException {
        dir.mkdirs();
        if (apk != null) Files.copy(apk.toPath(), new File(dir, apk.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        running = true;
        http = HttpServer.create(new InetSocketAddress(HTTP_PORT), 32);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        stream = new ServerSocket();
        stream.setReuseAddress(true);
        stream.bind(new InetSocketAddress(streamPort));
        daemon("tv-stream-accept", this::acceptStreams);
        ssdp = new MulticastSocket(SSDP_PORT);
        ssdp.joinGroup(InetAddress.getByName("239.255.255.250"));
        ssdpReplies = address == null ? ssdp : new DatagramSocket(new InetSocketAddress(address, 0));
        daemon("tv-ssdp", this::answerSsdp);
        log("「" + name + "」在听：HTTP " + HTTP_PORT + "，推流 " + streamPort + "，SSDP " + SSDP_PORT
                + (pin.isEmpty() ? "，不要连接码" : "，连接码 " + pin));
        return this;
    }

    public void stop() {
        if (!running) return;
        running = false;
        http.stop(0);
        close(stream);
        ssdp.close();
        ssdpReplies.close();
        dropStreams();
    }

    /** Closes the open stream connections, as a box does when its decoder restarts. */
    public void dropStreams() {
        for (Socket s : streamClients) close(s);
        streamClients.clear();
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        byte[] in = ex.getRequestBody().readAllBytes();
        String body = new String(in, StandardCharsets.UTF_8);
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) host = ex.getLocalAddress().getAddress().getHostAddress() + ":" + HTTP_PORT;
        if (path.startsWith("/files/") && ex.getRequestMethod().equals("GET")) {
            File f = new File(dir, new File(path.substring(7)).getName());
            if (f.isFile()) {
                byte[] data = Files.readAllBytes(f.toPath());
                log(ex.getRequestMethod() + " " + path + " → " + data.length + " 字节");
                ex.sendResponseHeaders(200, data.length);
                ex.getResponseBody().write(data);
                ex.close();
                return;
            }
        }
        String reply;
        int code = 200;
        synchronized (this) {
            switch (ex.getRequestMethod() + " " + path) {
                case "GET /api/status":
                    reply = obj("ok", true, "device_name", name, "version", "1.0", "mirror_port", streamPort);
                    break;
                case "POST /api/pin": {
                    String p = field(body, "pin");
                    reply = pin.isEmpty() || pin.equals(p) ? obj("ok", true, "message", "连接码正确")
                            : obj("ok", false, "message", "连接码不对，请看电视屏幕上的 6 位码");
                    break;
                }
                case "POST /api/cast": {
                    String url = field(body, "url");
                    if (url == null || url.isEmpty()) { reply = obj("ok", false, "message", "没有给网址"); break; }
                    playing = url;
                    reply = obj("ok", true, "message", "正在播放 " + url, "playing", url);
                    break;
                }
                case "POST /api/upload": {
                    String fname = new File(decode(param(query, "name"))).getName();
                    if (fname.isEmpty()) { reply = obj("ok", false, "message", "没有文件名"); break; }
                    Files.write(new File(dir, fname).toPath(), in);
                    reply = obj("ok", true, "url", "http://" + host + "/files/" + encode(fname), "size", in.length);
                    break;
                }
                case "POST /api/push": {
                    String url = field(body, "url");
                    int at = url == null ? -1 : url.indexOf("/files/");
                    File f = at < 0 ? null : new File(dir, new File(decode(url.substring(at + 7))).getName());
                    if (f == null || !f.isFile()) { reply = obj("ok", false, "message", "电视上没有这个文件"); break; }
                    playing = url;
                    reply = obj("ok", true, "message", "正在播放 " + f.getName(), "playing", url);
                    break;
                }
                case "POST /api/play":
                    reply = key(field(body, "act"));
                    break;
                case "POST /api/f/clipboard":
                case "GET /api/f/clipboard":
                    if ("set".equals(param(query, "act"))) {
                        clipboard = field(body, "text") == null ? "" : field(body, "text");
                        reply = obj("ok", true, "message", "电视剪贴板已更新");
                    } else if ("get".equals(param(query, "act"))) {
                        reply = obj("ok", true, "text", clipboard);
                    } else {
                        reply = obj("ok", false, "message", "act 只能是 set 或 get");
                    }
                    break;
                case "POST /api/f/applist/report": {
                    String c = field(body, "count");
                    appList = body;
                    appCount = c == null ? 0 : Integer.parseInt(c);
                    reply = obj("ok", true, "count", appCount);
                    break;
                }
                case "GET /api/f/mirror/capabilities":
                    reply = obj("ok", true, "h264", true, "hevc", false);
                    break;
                case "GET /api/f/quality/decode":
                    reply = obj("ok", true, "hw_avc", true, "hw_hevc", false);
                    break;
                case "POST /api/f/mirror/open": {
                    String port = field(body, "port");
                    if (!String.valueOf(streamPort).equals(port)) {
                        reply = obj("ok", false, "message", "电视的镜像端口是 " + streamPort + "，不是 " + port);
                        break;
                    }
                    session = "m" + (++sessions);
                    reply = obj("ok", true, "session", session, "message",
                            "电视已准备好接收 " + field(body, "width") + "x" + field(body, "height") + "@" + field(body, "fps"));
                    break;
                }
                case "POST /api/f/mirror/stop": {
                    String s = field(body, "session");
                    if (s == null || !s.equals(session)) { reply = obj("ok", false, "message", "没有这个会话"); break; }
                    stoppedSessions.add(s);
                    session = "";
                    reply = obj("ok", true, "message", "会话 " + s + " 已结束");
                    break;
                }
                case "POST /api/f/mirror/audio":
                    tvAudio = "true".equals(field(body, "on"));
                    reply = obj("ok", true, "message", tvAudio ? "电视出声" : "电视已静音，声音留在手机上");
                    break;
                case "GET /api/f/phone/update":
                    updateChecks++;
                    reply = obj("ok", true, "version_code", apkVersion, "version_name", apkVersion + ".0",
                            "url", apk == null ? "" : "http://" + host + "/files/" + apk.getName());
                    break;
                default:
                    code = 404;
                    reply = obj("ok", false, "message", "没有这个接口：" + path);
            }
        }
        log(ex.getRequestMethod() + " " + path + (query.isEmpty() ? "" : "?" + query) + " → " + reply);
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** A remote key acting on the box: focus moves on a grid, ok presses, back/home switch screens. */
    private String key(String act) {
        if (act == null) act = "";
        switch (act) {
            case "up": focusY--; break;
            case "down": focusY++; break;
            case "left": focusX--; break;
            case "right": focusX++; break;
            case "ok": okPresses++; break;
            case "back": screen = "home".equals(screen) ? "home" : "previous"; break;
            case "home": screen = "home"; focusX = 0; focusY = 0; break;
            case "volup": volume = Math.min(100, volume + 5); break;
            case "voldown": volume = Math.max(0, volume - 5); break;
            default: return obj("ok", false, "message", "电视不认识这个按键：" + act);
        }
        return obj("ok", true, "message", act + " 已执行：焦点 (" + focusX + "," + focusY + ")，音量 " + volume + "，画面 " + screen);
    }

    // ---------------------------------------------------------------- stream

    private void acceptStreams() {
        while (running) {
            try {
                Socket s = stream.accept();
                streamClients.add(s);
                int index = firstTypes.size();
                firstTypes.add(-1);
                log("推流连接 #" + (index + 1) + " 来自 " + s.getInetAddress().getHostAddress() + "（会话 " + session + "）");
                daemon("tv-stream-read", () -> readStream(s, index));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readStream(Socket s, int index) {
        long shown = System.currentTimeMillis();
        try (DataInputStream in = new DataInputStream(s.getInputStream())) {
            while (true) {
                int type = in.readUnsignedByte();
                int len = in.readInt();
                lastTimestamp = in.readLong();
                byte[] payload = new byte[len];
                in.readFully(payload);
                if (firstTypes.get(index) == -1) firstTypes.set(index, type);
                if (type < 5) { packets.incrementAndGet(type); bytes.addAndGet(type, len); }
                if (type == 4) {
                    String meta = new String(payload, StandardCharsets.UTF_8);
                    if (!meta.replaceAll("\"ts\":\\d+,?", "").equals(lastMeta.replaceAll("\"ts\":\\d+,?", ""))) log("metadata：" + meta);
                    lastMeta = meta;
                }
                if (System.currentTimeMillis() - shown >= 2000) {
                    shown = System.currentTimeMillis();
                    log("已收：视频 " + packets.get(0) + " 包，音频 " + packets.get(1) + " 包，配置 " + packets.get(2)
                            + "，保活 " + packets.get(3) + "，metadata " + packets.get(4));
                }
            }
        } catch (IOException e) {
            log("推流连接 #" + (index + 1) + " 断开");
        } finally {
            streamClients.remove(s);
        }
    }

    // ---------------------------------------------------------------- SSDP

    private void answerSsdp() {
        byte[] buf = new byte[2048];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ssdp.receive(p);
                String req = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (!req.startsWith("M-SEARCH")) continue;
                String from = p.getAddress().getHostAddress();
                ssdpSearches.add(from);
                byte[] ok = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: urn:kongcast:device:tv:1\r\n"
                        + "USN: uuid:kongcast-tv::urn:kongcast:device:tv:1\r\nSERVER: TvBox stand-in\r\n"
                        + (address == null ? "" : "LOCATION: http://" + address + ":" + HTTP_PORT + "/api/status\r\n") + "\r\n")
                        .getBytes(StandardCharsets.UTF_8);
                ssdpReplies.send(new DatagramPacket(ok, ok.length, p.getAddress(), p.getPort()));
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    // ---------------------------------------------------------------- small JSON and helpers

    /** Builds a flat JSON object from key, value pairs (strings are quoted, the rest written as is). */
    static String obj(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) b.append(',');
            b.append(quote((String) kv[i])).append(':');
            b.append(kv[i + 1] instanceof String ? quote((String) kv[i + 1]) : String.valueOf(kv[i + 1]));
        }
        return b.append('}').toString();
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c == '\r') b.append("\\r");
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static final Pattern FIELD = Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"\\s*:\\s*(\"((?:\\\\.|[^\"\\\\])*)\"|[-\\w.+]+)");

    /** A top-level string, number or boolean field of a JSON object; null when it is missing. */
    static String field(String json, String key) {
        Matcher m = FIELD.matcher(json);
        int depth = 0, at = 0;
        while (m.find()) {
            for (; at < m.start(); at++) {
                char c = json.charAt(at);
                if (c == '{' || c == '[') depth++;
                else if (c == '}' || c == ']') depth--;
            }
            at = m.end();
            if (depth == 1 && unescape(m.group(1)).equals(key)) return m.group(3) != null ? unescape(m.group(3)) : m.group(2);
        }
        return null;
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) { b.append(c); continue; }
            char n = s.charAt(++i);
            switch (n) {
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: b.append(n);
            }
        }
        return b.toString();
    }

    private static String param(String query, String key) {
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(key)) return kv.substring(eq + 1);
        }
        return "";
    }

    private static String decode(String s) {
        return java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String encode(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void close(java.io.Closeable c) {
        try { if (c != null) c.close(); } catch (IOException ignored) {}
    }

    private static void log(String line) {
        System.out.println("[电视] " + line);
    }
}
