/*
 * Finds devices on the local network by sending an HTTP status request to port 8099 on candidate
 * IPv4 hosts and keeping the replies that look like device status. scan builds an ordered
 * candidate list: first a preferred host, then SSDP responders from ssdpPeers, then the rest of
 * the phone's /24 from localIpv4 and subnet. probeAll checks that list with up to 40 threads, and
 * scan returns a JSON array string of {ip, name, version, port} objects. init must run first, or
 * the WifiManager address fallback and the multicast lock are both skipped.
 */
package cc.mimetix.cast.phone;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/** LAN discovery from the phone side: subnet TCP probe, plus SSDP M-SEARCH to find responders. */
public final class Discovery {
    private Discovery() {}

    public static final int PORT = 8099;
    /**
     * A host that does not answer costs at most the connect timeout, while a connected host can
     * take up to the read timeout on each read.
     */
    private static final int CONNECT_TIMEOUT_MS = 420;
    private static final int READ_TIMEOUT_MS = 900;
    private static final int THREADS = 40;

    /** Optional WifiManager fallback for devices/ROMs where NetworkInterface enumeration is incomplete. */
    private static volatile WifiManager wifiMgr = null;
    private static volatile WifiManager.MulticastLock multicastLock = null;

    public static void init(Context ctx) {
        if (ctx == null) return;
        try {
            Object svc = ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (svc instanceof WifiManager) wifiMgr = (WifiManager) svc;
        } catch (Throwable ignored) {}
    }

    /** Some ROMs drop incoming multicast packets unless a MulticastLock is held. */
    private static void acquireMulticast() {
        try {
            WifiManager wm = wifiMgr;
            if (wm == null) return;
            synchronized (Discovery.class) {
                if (multicastLock == null) {
                    multicastLock = wm.createMulticastLock("kongcast-ssdp");
                }
                // The lock is created once and reused. The class monitor and the isHeld check keep
                // repeated scans from stacking extra acquisitions.
                if (multicastLock != null && !multicastLock.isHeld()) {
                    multicastLock.acquire();
                }
            }
        } catch (Throwable ignored) {}
    }

    private static void releaseMulticast() {
        synchronized (Discovery.class) {
            try {
                if (multicastLock != null && multicastLock.isHeld()) {
                    multicastLock.release();
                }
            } catch (Throwable ignored) {}
        }
    }

    public static String scan() { return scan(null); }

    /**
     * One-shot scan:
     * 1) probe the preferred host first; if it answers, it leads the result list;
     * 2) collect SSDP responders (about 1200ms);
     * 3) probe those peers, then the rest of the local /24 subnet, skipping the own address.
     */
    public static String scan(String preferHostIp) {
        Set<String> priorityHosts = new LinkedHashSet<String>();
        if (preferHostIp != null) {
            String trimmed = preferHostIp.trim();
            if (trimmed.length() > 0) {
                // Fast path: when the preferred host answers, its entry goes first and the rest of
                // the scan is appended with any entry for the same IP removed, so that device
                // appears exactly once.
                String first = probe(trimmed);
                if (first != null) {
                    JSONArray deduped = new JSONArray();
                    try {
                        deduped.put(new JSONObject(first));
                        priorityHosts.add(trimmed);
                        // The preferred host stays in priorityHosts, so scanRest probes it a
                        // second time, and the ip filter below drops that second copy.
                        JSONArray rest = scanRest(priorityHosts);
                        for (int i = 0; i < rest.length(); i++) {
                            JSONObject o = rest.optJSONObject(i);
                            if (o != null && !trimmed.equals(o.optString("ip", ""))) {
                                deduped.put(o);
                            }
                        }
                        return deduped.toString();
                    } catch (Throwable ignored) {
                        // Parsing failed, so continue with the full scan flow.
                    }
                }
            }
        }
        // This point is reached when there is no preferred host, when it did not answer, or when
        // the fast path threw. The set ignores a host that was already added.
        if (preferHostIp != null) {
            String trimmed = preferHostIp.trim();
            if (trimmed.length() > 0) priorityHosts.add(trimmed);
        }
        // SSDP responders are probed before the plain subnet sweep.
        priorityHosts.addAll(ssdpPeers(1200));

        String ip = localIpv4();
        List<String> work = new ArrayList<String>(priorityHosts);
        for (String s : subnet(ip)) if (!work.contains(s)) work.add(s);
        if (ip != null && ip.length() > 0) work.remove(ip);

        List<String> results = probeAll(work);
        return toArray(results).toString();
    }

    /**
     * Builds the same candidate order as the main path of scan, but listens for SSDP for 700 ms
     * instead of 1200 ms. It returns parsed objects so the caller can filter them and append them.
     */
    private static JSONArray scanRest(Set<String> priorityHosts) {
        Set<String> hosts = new LinkedHashSet<String>(priorityHosts);
        hosts.addAll(ssdpPeers(700));
        String ip = localIpv4();
        List<String> work = new ArrayList<String>(hosts);
        for (String s : subnet(ip)) if (!work.contains(s)) work.add(s);
        if (ip != null && ip.length() > 0) work.remove(ip);
        return toArray(probeAll(work));
    }

    private static JSONArray toArray(List<String> payloads) {
        JSONArray arr = new JSONArray();
        for (String s : payloads) {
            // Each payload is text produced by probe. An entry that fails to parse is dropped
            // without failing the whole array.
            try { arr.put(new JSONObject(s)); } catch (Throwable ignored) {}
        }
        return arr;
    }

    /** TCP-probe one IP and return the normalized KongCast device JSON string, or null when it does not look like a device. */
    static String probe(String ip) {
        Socket s = null;
        try {
            s = new Socket();
            s.connect(new InetSocketAddress(ip, PORT), CONNECT_TIMEOUT_MS);
            s.setSoTimeout(READ_TIMEOUT_MS);
            OutputStream os = s.getOutputStream();
            // Sending HTTP/1.0 with Connection: close makes the server end the stream after its
            // response, and that is what ends the read loop below.
            os.write(("GET /api/status HTTP/1.0\r\n"
                    + "Host: " + ip + ":" + PORT + "\r\n"
                    + "Connection: close\r\n\r\n").getBytes("UTF-8"));
            os.flush();
            InputStream is = s.getInputStream();
            byte[] buf = new byte[4096];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int n;
            while ((n = is.read(buf)) > 0) {
                baos.write(buf, 0, n);
                // The size check runs after each append, so up to 8192 bytes plus one more
                // 4096-byte read, about 12 KB, can be kept.
                if (baos.size() > 8192) break;          // cap the response at about 8KB.
            }
            String body = new String(baos.toByteArray(), "UTF-8");
            // The body still includes the HTTP status line and headers. Parsing starts at the
            // first '{', and a reply with no brace at all is rejected.
            int jsonStart = body.indexOf('{');
            if (jsonStart < 0) return null;
            JSONObject obj = new JSONObject(body.substring(jsonStart));

            // Accept device_name or cast_name, or a status-shaped reply.
            String name = obj.optString("device_name", "");
            if (name.length() == 0) name = obj.optString("cast_name", "");
            String ver  = obj.optString("version", "");
            // A reply counts as a device if it has a non-empty name or version, or has a cast_name
            // key even when that key is empty, or is a status reply with ok true plus activated
            // and version keys. Anything else, including connect failures, timeouts and parse
            // errors, returns null.
            boolean plausible = name.length() > 0 || ver.length() > 0
                               || obj.has("cast_name")
                               || (obj.optBoolean("ok", false) && obj.has("activated") && obj.has("version"));
            if (!plausible) return null;

            // The output always has the same four keys whatever the device sent. name prefers
            // device_name over cast_name, and port is always PORT.
            JSONObject out = new JSONObject();
            out.put("ip",       ip);
            out.put("name",     name);
            out.put("version",  ver);
            out.put("port",     PORT);
            return out.toString();
        } catch (Throwable t) {
            return null;
        } finally {
            if (s != null) { try { s.close(); } catch (Throwable ignored) {} }
        }
    }

    private static List<String> probeAll(final List<String> work) {
        final List<String> out = Collections.synchronizedList(new ArrayList<String>());
        final AtomicInteger idx = new AtomicInteger(0);
        // The pool has at least one and at most THREADS workers. For example, 256 hosts get 40
        // workers that share the atomic index, so each host is probed exactly once.
        int poolSize = Math.min(THREADS, Math.max(1, work.size()));
        List<Thread> pool = new ArrayList<Thread>();
        for (int i = 0; i < poolSize; i++) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        int i = idx.getAndIncrement();
                        if (i >= work.size()) return;
                        String payload = probe(work.get(i));
                        if (payload != null) out.add(payload);
                    }
                }
            }, "kc-scan");
            t.setDaemon(true);
            pool.add(t); t.start();
        }
        // The 6 s deadline covers all the joins together, not each thread. Workers still probing
        // after it keep running as daemons, and their late results are missing from the returned
        // copy.
        long deadline = System.currentTimeMillis() + 6000;
        for (Thread t : pool) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) break;
            try { t.join(left); } catch (Throwable ignored) {}
        }
        // Results come back in the order probes finish, so a priority host that answers slowly can
        // end up after subnet hosts.
        return new ArrayList<String>(out);
    }

    /**
     * Send three SSDP M-SEARCH requests to 239.255.255.250:1900, about 150ms apart, then listen for {@code timeoutMs}.
     * Return the addresses that answered.
     */
    static Set<String> ssdpPeers(long timeoutMs) {
        Set<String> out = new LinkedHashSet<String>();
        // Hold a MulticastLock before opening the socket so replies are not dropped.
        acquireMulticast();
        DatagramSocket sock = null;
        try {
            String req = "M-SEARCH * HTTP/1.1\r\n"
                       + "HOST: 239.255.255.250:1900\r\n"
                       + "MAN: \"ssdp:discover\"\r\n"
                       + "MX: 1\r\n"
                       + "ST: ssdp:all\r\n\r\n";
            byte[] pkt = req.getBytes("UTF-8");
            InetAddress dst = InetAddress.getByName("239.255.255.250");
            sock = new DatagramSocket();
            sock.setSoTimeout(120);
            // The three sends, 150 ms apart, add about 450 ms before listening starts. So
            // ssdpPeers(1200) takes roughly 1.65 s, plus up to one 200 ms receive past the
            // deadline.
            for (int i = 0; i < 3; i++) {
                sock.send(new DatagramPacket(pkt, pkt.length, dst, WifiDirectCast.SSDP_PORT));
                try { Thread.sleep(150); } catch (Throwable ignored) {}
            }
            sock.setSoTimeout(200);
            // Listen until the deadline; each receive times out after 200ms.
            long deadlineDiscovery = System.currentTimeMillis() + timeoutMs;
            byte[] rbuf = new byte[2048];
            while (System.currentTimeMillis() < deadlineDiscovery) {
                try {
                    DatagramPacket rp = new DatagramPacket(rbuf, rbuf.length);
                    sock.receive(rp);
                    InetAddress a = rp.getAddress();
                    // Every SSDP responder is collected, not only devices. Only the source address
                    // is kept, and the later TCP probe filters out the rest.
                    if (a != null) out.add(a.getHostAddress());
                } catch (Throwable ignored) {
                    // Read timeout; keep listening until the deadline.
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (sock != null) { try { sock.close(); } catch (Throwable ignored) {} }
            releaseMulticast();
        }
        return out;
    }

    static String localIpv4() {
        // NetworkInterface route first.
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            if (ifs != null) {
                while (ifs.hasMoreElements()) {
                    NetworkInterface ni = ifs.nextElement();
                    if (ni == null) continue;
                    // Returns the first up, non-loopback interface that has a site-local IPv4
                    // address (10/8, 172.16/12 or 192.168/16). When several networks are up,
                    // interface order decides which one is scanned.
                    if (!ni.isUp() || ni.isLoopback()) continue;
                    Enumeration<InetAddress> addrs = ni.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        InetAddress a = addrs.nextElement();
                        if (a instanceof Inet4Address && a.isSiteLocalAddress()) {
                            String s = a.getHostAddress();
                            if (s != null && s.length() > 0) return s;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        // WifiManager fallback.
        try {
            if (wifiMgr != null) {
                int ip = wifiMgr.getConnectionInfo().getIpAddress();
                if (ip != 0) {
                    // WifiManager gives the address as an int with the first octet in the low
                    // byte. For example, 0x0100A8C0 unpacks to 192.168.0.1.
                    byte[] b = {(byte)(ip & 0xff), (byte)((ip>>8) & 0xff),
                                (byte)((ip>>16) & 0xff), (byte)((ip>>24) & 0xff)};
                    String s = (b[0]&0xff) + "." + (b[1]&0xff) + "." + (b[2]&0xff) + "." + (b[3]&0xff);
                    if (s.length() > 0 && !"0.0.0.0".equals(s)) return s;
                }
            }
        } catch (Throwable ignored) {}
        // An empty string means no address was found, and subnet then returns an empty list.
        return "";
    }

    /** Return the .1 to .254 hosts of localIp's /24, skipping the network and broadcast addresses. */
    static List<String> subnet(String localIp) {
        List<String> out = new ArrayList<String>();
        if (localIp == null) return out;
        int lastDot = localIp.lastIndexOf('.');
        // lastIndexOf returns -1 when there is no dot and 0 when the string starts with a dot.
        // Both give an empty list, and so does the empty string from localIpv4.
        if (lastDot <= 0) return out;
        String prefix = localIp.substring(0, lastDot + 1);      // "192.168.0."
        for (int i = 1; i <= 254; i++) out.add(prefix + i);
        return out;
    }
}
