/*
 * STAND-IN for the PC program that the phone's touchpad drives (the real one is an outside program
 * that can't be had here). Written from TouchpadSender's calls:
 *   GET  /ping   -> {"ok":true,"service":"kongai-pc-cast"}
 *   POST /input  -> the X-KongCast-Token header must equal the pairing code printed at start (both
 *                   compared as TouchpadSender.normalize leaves them: trimmed, upper case, no '-',
 *                   space or full-width space); each event (move, down, up, click, wheel, key) acts
 *                   on a virtual pointer, whose new state is printed.
 * Start: java stubs/PcPad.java [--port 9410] [--code AB12CD34]   (a random code when none is given)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PcPad {
    public static final int DEFAULT_PORT = 9410;

    public final String code;
    private final int port;
    private HttpServer http;

    // ---- the virtual pointer; the tests read it ----
    public volatile double x = 0.5, y = 0.5;
    public volatile boolean pressed;
    public volatile int clicks, scroll;
    public volatile String lastKey = "";
    public volatile int events;

    public PcPad(int port, String code) {
        this.port = port;
        this.code = normalize(code);
    }

    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        String code = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--code")) code = args[i + 1];
            else throw new IllegalArgumentException("unknown option " + args[i]);
        }
        if (code == null) {
            String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
            StringBuilder b = new StringBuilder();
            SecureRandom r = new SecureRandom();
            for (int i = 0; i < 8; i++) b.append(abc.charAt(r.nextInt(abc.length())));
            code = b.toString();
        }
        new PcPad(port, code).start();
        Thread.currentThread().join();
    }

    public PcPad start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 16);
        http.createContext("/", this::serve);
        http.start();
        log("电脑端在听 " + port + "，触控板配对码：" + code);
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    static String normalize(String raw) {
        if (raw == null) return "";
        return raw.trim().toUpperCase(Locale.US).replace("-", "").replace(" ", "").replace("\u3000", "");
    }

    private void serve(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        String reply;
        int status = 200;
        if (route.equals("GET /ping")) {
            reply = "{\"ok\":true,\"service\":\"kongai-pc-cast\"}";
        } else if (route.equals("POST /input")) {
            String token = normalize(ex.getRequestHeaders().getFirst("X-KongCast-Token"));
            if (!token.equals(code)) {
                status = 403;
                reply = "{\"ok\":false,\"message\":\"配对码（token）不对，请重新抄电脑端显示的配对码\"}";
            } else {
                reply = act(body);
            }
        } else {
            status = 404;
            reply = "{\"ok\":false,\"message\":\"没有这个接口\"}";
        }
        log(route + " " + body + " → " + reply);
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private synchronized String act(String event) {
        String t = field(event, "t");
        if (t == null) t = "";
        switch (t) {
            case "move": case "down": case "up": case "click": case "wheel":
                x = Double.parseDouble(field(event, "x"));
                y = Double.parseDouble(field(event, "y"));
                if (t.equals("down")) pressed = true;
                if (t.equals("up")) pressed = false;
                if (t.equals("click")) clicks++;
                if (t.equals("wheel")) scroll += Integer.parseInt(field(event, "dy"));
                break;
            case "key":
                lastKey = field(event, "k");
                break;
            default:
                return "{\"ok\":false,\"message\":\"不认识的事件\"}";
        }
        events++;
        String state = String.format(Locale.US, "指针 (%.4f, %.4f)%s，单击 %d 次，滚轮 %d，最后按键 %s",
                x, y, pressed ? " 按住左键" : "", clicks, scroll, lastKey.isEmpty() ? "无" : lastKey);
        log(state);
        return "{\"ok\":true,\"state\":\"" + state + "\"}";
    }

    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"?([^\",}]*)");

    /** A field of the flat JSON event TouchpadSender writes; null when it is missing. */
    static String field(String json, String key) {
        Matcher m = FIELD.matcher(json);
        while (m.find()) if (m.group(1).equals(key)) return m.group(2);
        return null;
    }

    private static void log(String line) {
        System.out.println("[电脑] " + line);
    }
}
