/*
 * Finds a TV on the local network and keeps watching it. startDiscover runs one background scan
 * that takes SSDP candidate addresses from Discovery and confirms each one with a probe. It hands
 * each confirmed address to onFound, which records it, starts a heartbeat thread for the first one
 * and notifies the registered callback. The heartbeat repeatedly sends unicast SSDP searches to
 * the recorded address, flips the shared online flag, and calls back again when the TV returns.
 * stop clears the state guarded by LOCK and interrupts both threads.
 */
package cc.mimetix.cast.phone;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Set;

/**
 * 电视发现与保活：SSDP 扫出候选地址，逐个 probe 确认是电视后回调 onTvFound(ip)，
 * 并在后台线程对该电视做单播 SSDP 心跳，判定在线/离线。
 */
public final class WifiDirectCast {
    private WifiDirectCast() {}

    // 端口
    public static final int SSDP_PORT = 1900;
    public static final int WEB_PORT = 8099;
    public static final int VIDEO_TCP_PORT = 9010;

    /** 已发现电视的回调（p2pIp = 电视地址）。 */
    public interface TvFoundCallback { void onTvFound(String p2pIp); }

    /**
     * Guards callback, running, tvIp and tvAlive together, so checks and updates that span several
     * of them stay consistent.
     */
    private static final Object LOCK = new Object();
    private static volatile TvFoundCallback callback = null; // 只登记一个监听
    private static volatile boolean running = false;         // 总开关：true 才允许发现
    private static volatile String tvIp = "";                // 当前电视地址（空=未发现）
    private static volatile boolean tvAlive = false;         // 当前是否判定电视在线

    /** 登记电视"已发现在线"的回调。 */
    public static void onTvFound(TvFoundCallback cb) {
        synchronized (LOCK) { callback = cb; }
    }

    /**
     * 在后台线程启动一次发现；已在运行则直接返回。
     * 立刻返回、不阻塞调用方；找不到电视则静默无回调。
     */
    public static void startDiscover() {
        synchronized (LOCK) {
            if (running) return;     // 已在发现：不重复拉线程
            running = true;
        }
        // The scan runs on a daemon thread, so it never keeps the process alive and startDiscover
        // returns at once.
        Thread t = new Thread(new Runnable() { public void run() {
            discoverOnce();
            // 这一轮没找到电视就放下开关，下次 startDiscover 才会重新扫。
            synchronized (LOCK) { if (scanThread == Thread.currentThread() && tvIp.length() == 0) running = false; }
        } }, "wifi-direct-discover");
        t.setDaemon(true);
        scanThread = t; t.start();
    }

    /** 停止发现、清空电视状态并中断后台线程。 */
    public static void stop() {
        synchronized (LOCK) {
            running = false;
            tvIp = ""; tvAlive = false;
        }
        // The threads are copied into locals first, so the null checks and the interrupts act on
        // the same references.
        Thread bt = beatThread, ct = scanThread;
        if (ct != null) ct.interrupt();
        if (bt != null) bt.interrupt();
        scanThread = null; beatThread = null;
    }

    private static volatile Thread scanThread = null;
    private static volatile Thread beatThread = null;

    /** 一次性发现：SSDP 扫出候选地址，逐个 probe 确认是电视。 */
    private static void discoverOnce() {
        // A null result ends discovery without any callback.
        Set<String> cands = Discovery.ssdpPeers(1200);
        if (cands == null) return;
        for (String ip : cands) {
            // Checked again for each candidate, so stop halts probing between addresses.
            if (!running) return;
            if (ip == null || ip.length() == 0) continue;
            if (Discovery.probe(ip) != null) onFound(ip);
        }
    }

    private static void onFound(String ip) {
        synchronized (LOCK) {
            // A probe that returns after stop (or after a newer scan began) is dropped.
            if (!running || scanThread != Thread.currentThread()) return;
            // Only the first address since the last stop starts a heartbeat; later finds just
            // replace tvIp, and the running heartbeat reads the new value on its next round.
            boolean newLink = tvIp.length() == 0;
            tvIp = ip; tvAlive = true;
            if (newLink && running) {
                Thread t = new Thread(new Runnable() { public void run() { heartbeatLoop(); } }, "wifi-direct-heartbeat");
                t.setDaemon(true); beatThread = t; t.start();
            }
        }
        // Called outside LOCK, so a slow listener cannot hold up other threads waiting on LOCK.
        callback(ip);
    }

    private static void callback(String ip) {
        TvFoundCallback cb; synchronized (LOCK) { cb = callback; }
        // Exceptions from the listener are swallowed, so they never end the scan or heartbeat
        // thread.
        if (cb != null) { try { cb.onTvFound(ip); } catch (Throwable t) {} }
    }

    /**
     * 保活：每 3s 对电视单播 SSDP 搜索；连续 3 次无回应判离线，
     * 离线后累计 2 次回应判恢复并重新回调。
     */
    private static void heartbeatLoop() {
        // alive counts consecutive successes and lost counts consecutive failures; each one resets
        // the other.
        int alive = 0, lost = 0;
        while (running) {
            String ip = tvIp;
            if (ip.length() == 0) return;
            boolean ok = unicastSearch(ip);
            boolean fire = false;
            synchronized (LOCK) {
                // Checked again under the lock because stop, and a new start after it, may have run
                // during the network round.
                if (!running || beatThread != Thread.currentThread()) return;
                // Example: three failed rounds about 3 s apart raise lost to 3 and mark the TV
                // offline. Two later successes bring alive to 2, set tvAlive again and fire the
                // callback once. While the TV is already online, successes only raise alive and
                // fire nothing.
                if (ok) { lost = 0; alive++; if (!tvAlive && alive >= 2) { tvAlive = true; fire = true; } }
                else { alive = 0; if (++lost >= 3) { tvAlive = false; } }
            }
            if (fire) callback(ip);
            sleep(3000);
        }
    }

    /** 对电视指定 IP 的单播 SSDP M-SEARCH：收到 HTTP 200 或 ssdp:alive 即判在线。 */
    private static boolean unicastSearch(String ip) {
        DatagramSocket sock = null;
        try {
            sock = new DatagramSocket();
            sock.setSoTimeout(800);
            // The HOST header names the SSDP multicast group even though the packet goes straight
            // to the TV's address.
            byte[] pkt = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: ssdp:all\r\n\r\n").getBytes("UTF-8");
            InetAddress to = InetAddress.getByName(ip);
            // Three copies sent 120 ms apart give the UDP request more chances to arrive.
            for (int r = 0; r < 3; r++) {
                sock.send(new DatagramPacket(pkt, pkt.length, to, SSDP_PORT));
                if (r + 1 < 3) sleep(120);
            }
            byte[] buf = new byte[2048];
            // Replies are read for up to 800 ms. A socket timeout ends the wait early, and replies
            // that match neither status line nor ssdp:alive are skipped.
            long deadline = System.currentTimeMillis() + 800;
            while (System.currentTimeMillis() < deadline) {
                try {
                    DatagramPacket dp = new DatagramPacket(buf, buf.length);
                    sock.receive(dp);
                    String resp = new String(dp.getData(), dp.getOffset(), dp.getLength(), "UTF-8");
                    if (resp.startsWith("HTTP/1.1 200") || resp.startsWith("HTTP/1.0 200") || resp.indexOf("ssdp:alive") >= 0) return true;
                } catch (SocketTimeoutException te) { break; }
                catch (Throwable t) {}
            }
            return false;
        } catch (Throwable t) { return false; }
        finally { try { if (sock != null) sock.close(); } catch (Throwable t) {} }
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (Throwable t) {}
    }
}
