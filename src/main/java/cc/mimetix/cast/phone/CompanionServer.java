package cc.mimetix.cast.phone;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

/**
 * 手机伴侣服务。
 * 仅监听 127.0.0.1，服务不暴露到外部网络。
 */
public final class CompanionServer {
    private static final Object LOCK = new Object();
    private static volatile ServerSocket server = null;
    private static volatile int port = -1;

    private CompanionServer() {}

    public static String start(Context ctx) {
        synchronized (LOCK) {
            // A second start while the socket is still open changes nothing and reports the
            // existing port.
            if (server != null && !server.isClosed()) {
                return "手机伴侣服务已在运行：127.0.0.1:" + port + "（仅本机可访问）";
            }
            ServerSocket s = null;
            try {
                s = new ServerSocket();
                s.setReuseAddress(true);
                InetAddress addr = InetAddress.getByName("127.0.0.1");
                // Port 0 lets the OS pick a free ephemeral port, which is read back two lines
                // below. The backlog of 8 limits how many connections can wait to be accepted.
                s.bind(new InetSocketAddress(addr, 0), 8);
                server = s;
                port = s.getLocalPort();
                Thread t = new Thread(new Runnable() {
                    public void run() { acceptLoop(); }
                }, "kongcast-companion");
                t.setDaemon(true);
                t.start();
                return "手机伴侣服务已启动：127.0.0.1:" + port + "（仅本机可访问）";
            } catch (Throwable e) {
                // On any failure the half-built socket is closed and both fields are reset, so
                // status reports the service as not started and a later start can try again.
                if (s != null) closeQuietly(s);
                server = null;
                port = -1;
                String msg = "手机伴侣服务启动失败：" + brief(e);
                Log.w("CompanionServer", msg);
                return msg;
            }
        }
    }

    public static String stop() {
        synchronized (LOCK) {
            ServerSocket s = server;
            if (s == null) return "手机伴侣服务未在运行";
            server = null;
            port = -1;
            // Closing the socket makes the blocked accept in acceptLoop throw, and the loop then
            // sees isClosed and exits.
            closeQuietly(s);
            return "手机伴侣服务已停止";
        }
    }

    public static String status() {
        ServerSocket s = server;
        if (s != null && !s.isClosed()) {
            return "手机伴侣服务：127.0.0.1:" + port + "（仅本机可访问）";
        }
        return "手机伴侣服务：未启动";
    }

    private static void acceptLoop() {
        ServerSocket s = server;
        if (s == null) return;
        while (!s.isClosed()) {
            Socket c = null;
            try {
                c = s.accept();
                // Clients are served one after another on this single thread, so the 3 s read
                // timeout in serve limits how long a silent client can hold up the next one.
                serve(c);
            } catch (Throwable ignored) {
            } finally {
                closeQuietly(c);
            }
        }
    }

    private static void serve(Socket c) throws IOException {
        c.setSoTimeout(3000);
        BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
        Writer writer = new OutputStreamWriter(c.getOutputStream(), "UTF-8");
        String cmd = reader.readLine();
        // Matching ignores case and surrounding whitespace, so " ping " becomes PING. A client
        // that closes without sending a line gives null, which gets the unknown-command reply.
        String norm = cmd == null ? "" : cmd.trim().toUpperCase(Locale.US);
        String out;
        if ("PING".equals(norm)) {
            out = "{\"ok\":true,\"pong\":true}";
        } else if ("STATUS".equals(norm)) {
            out = "{\"ok\":true,\"service\":\"companion\",\"running\":true}";
        } else {
            out = "{\"ok\":false,\"message\":\"unknown command\"}";
        }
        writer.write(out);
        writer.write('\n');
        writer.flush();
    }

    private static void closeQuietly(Socket s) {
        if (s == null) return;
        try { s.close(); } catch (Throwable ignored) {}
    }

    private static void closeQuietly(ServerSocket s) {
        if (s == null) return;
        try { s.close(); } catch (Throwable ignored) {}
    }

    private static String brief(Throwable e) {
        if (e == null) return "";
        String m = e.getMessage();
        if (m == null || m.length() == 0) return e.getClass().getSimpleName();
        if (m.length() > 120) return m.substring(0, 120);
        return m;
    }
}
