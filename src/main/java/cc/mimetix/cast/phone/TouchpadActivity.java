/*
 * Builds a phone screen that turns finger gestures on a dark pad into mouse and key events for a
 * computer on the same network. onCreate lays out host, port and pairing-code fields, the pad and
 * a row of key buttons, then refills the fields from saved preferences. The connect button runs
 * TouchpadSender.connect on a single background thread and sets its own label from the outcome.
 * onPadTouch sorts each touch sequence into a tap, a drag or a two-finger scroll, using fields
 * shared across events. Every outgoing event passes through sendJson, which drops it while
 * disconnected and otherwise queues it on that same thread, so requests leave in order.
 */
package cc.mimetix.cast.phone;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 手机变触控板：填入电脑端的局域网地址与配对码，触屏即远程控制电脑。
 * 电脑端须已启动，并在同一 WiFi、防火墙放行 9410 端口。
 *
 * <p>手势（触控板语义）：
 * <ul>
 *   <li>单指移动越过阈值 → 按下左键并移动（拖拽），抬起时松开；</li>
 *   <li>单指轻点 → 左键单击；</li>
 *   <li>双指竖滑 → 滚轮。</li>
 * </ul>
 */
public final class TouchpadActivity extends Activity {

    private static final String TAG = "Touchpad";
    /**
     * Preference file and keys that hold the last pairing; savePairing writes all three together
     * and loadPairing reads them back into the form.
     */
    private static final String PREFS = "touchpad_pair";
    private static final String K_HOST = "host";
    private static final String K_PORT = "port";
    private static final String K_TOKEN = "token";
    private static final int DEFAULT_PORT = 9410;

    /** 轻点判定：总移动距离阈值（触点 px）与时长阈值（ms）。 */
    private static final float TAP_SLOP_PX = 14f;
    /**
     * A touch counts as a tap only when it stays within TAP_SLOP_PX of its down point and lifts
     * within TAP_MAX_MS. For example, lifting after 400 ms with 5 px of travel sends nothing at
     * all.
     */
    private static final long TAP_MAX_MS = 350;
    /** 鼠标移动发送最小间隔，避免请求风暴。 */
    private static final long MOVE_INTERVAL_MS = 33;

    private EditText hostEdit;
    private EditText portEdit;
    private EditText tokenEdit;
    private Button connectButton;
    private TextView statusView;
    private View pad;

    // 手势状态（主线程触摸事件内更新）。
    private float downX, downY;
    /**
     * downX, downY and downMs are the first finger's raw pixel position and time at ACTION_DOWN;
     * both the drag threshold and the tap test measure from them.
     */
    private long downMs;
    private boolean dragging;          // 已越过轻点阈值开始移动
    /**
     * Time of the last move actually sent; moves arriving sooner than MOVE_INTERVAL_MS after it
     * are dropped, which caps output at about 30 moves per second.
     */
    private long lastMoveMs;
    /**
     * Y of the first finger at the previous scroll step; each two-finger move sends only the
     * change since this baseline.
     */
    private float lastScrollY;
    private int lastPointers;          // 上一事件的手指数，检测双指切换

    /**
     * One worker thread serves both connect and send, so events reach the computer in the order
     * they were produced and blocking network calls stay off the main thread.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("手机触控板");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(10);
        root.setPadding(padding, padding, padding, padding);

        // 地址 + 连接
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        hostEdit = new EditText(this);
        hostEdit.setHint("电脑 IP");
        // Weights of 2:1 give the host field two thirds of the width left over after the connect
        // button.
        hostEdit.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
        portEdit = new EditText(this);
        portEdit.setHint("端口");
        portEdit.setText(String.valueOf(DEFAULT_PORT));
        portEdit.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        connectButton = new Button(this);
        connectButton.setText("连接");
        connectButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        top.addView(hostEdit);
        top.addView(portEdit);
        top.addView(connectButton);
        root.addView(top, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        tokenEdit = new EditText(this);
        tokenEdit.setHint("配对码（电脑端「工具 ▾ → 手机：触控板配对码」）");
        tokenEdit.setSingleLine(true);
        root.addView(tokenEdit, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        statusView = new TextView(this);
        statusView.setText("未连接，请填电脑 IP 后点连接");
        root.addView(statusView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        pad = new View(this);
        pad.setBackgroundColor(0xFF202830);
        // Zero height with weight 1 lets the pad fill all the vertical space the other rows leave.
        pad.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        pad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                return onPadTouch(v, e);
            }
        });
        root.addView(pad);

        LinearLayout keys = new LinearLayout(this);
        keys.setOrientation(LinearLayout.HORIZONTAL);
        // The second argument is the key name given to TouchpadSender.jsonKey, which maps aliases
        // such as volup to the computer's names.
        addKey(keys, "返回", "back");
        addKey(keys, "主页", "home");
        addKey(keys, "音量+", "volup");
        addKey(keys, "音量-", "voldown");
        addKey(keys, "播放", "playpause");
        root.addView(keys, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        setContentView(root);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleConnect();
            }
        });
        // 缓存恢复：上次连通的地址/端口与配对码填进去，免得每次重输。
        loadPairing();
    }

    /**
     * Refills the form from saved preferences. An empty saved host or token leaves that field
     * showing its hint, while the port field is always overwritten, falling back to DEFAULT_PORT.
     * Any failure is swallowed, so a bad preference never blocks the screen.
     */
    private void loadPairing() {
        try {
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            String host = sp.getString(K_HOST, "");
            String token = sp.getString(K_TOKEN, "");
            int port = sp.getInt(K_PORT, DEFAULT_PORT);
            if (host != null && host.length() > 0) hostEdit.setText(host);
            if (token != null && token.length() > 0) tokenEdit.setText(token);
            portEdit.setText(String.valueOf(port));
            // 提前装好配对码。
            TouchpadSender.setToken(token);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stores the token in the same normalized form that setToken keeps, so a reloaded code is
     * already uppercase and free of dashes and spaces. apply() writes in the background, and
     * errors are ignored.
     */
    private void savePairing(String host, int port, String token) {
        try {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString(K_HOST, host)
                    .putInt(K_PORT, port)
                    .putString(K_TOKEN, TouchpadSender.normalize(token))
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Adds an equal-width button (weight 1) that sends a key event; like every pad event, it is
     * silently dropped while disconnected.
     */
    private void addKey(LinearLayout parent, String label, final String key) {
        Button button = new Button(this);
        button.setText(label);
        button.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendJson(TouchpadSender.jsonKey(key));
            }
        });
        parent.addView(button);
    }

    /**
     * Works as a toggle. With a base URL set, it only clears that state locally. Otherwise it
     * checks the port, installs and saves the token, then runs connect off the main thread. Saving
     * happens before connecting, so a pairing that then fails to connect is still restored next
     * time.
     */
    private void toggleConnect() {
        if (TouchpadSender.connected()) {
            TouchpadSender.close();
            status("已断开");
            connectButton.setText("连接");
            return;
        }
        final String host = hostEdit.getText().toString().trim();
        final String token = tokenEdit.getText().toString();
        final int port;
        try {
            String raw = portEdit.getText().toString().trim();
            // An empty or non-numeric port stops here; range checks on a numeric value are left to
            // connect, which rejects 0 and anything above 65535.
            port = Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            status("端口不是数字");
            return;
        }
        // 先把配对码装进发送器，之后的请求都会带上。
        TouchpadSender.setToken(token);
        // 连接参数落盘：下次进来直接恢复，省得重输地址/端口/配对码。
        savePairing(host, port, token);
        status("正在连接…");
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // connect blocks on the network for up to its connect and read timeouts, which is
                // why it runs on the sender thread.
                final String result = TouchpadSender.connect(host, port);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        status(result);
                        // The label follows the sender's state rather than the result text,
                        // because connect reports failure only as a message.
                        connectButton.setText(TouchpadSender.connected() ? "断开" : "连接");
                    }
                });
            }
        });
    }

    /**
     * Gesture state machine fed by the pad's touch events. It always returns true so the pad keeps
     * receiving the whole sequence. The coordinates it sends are the first finger's position
     * normalized to 0..1 of the pad size, while its thresholds use raw pixels.
     */
    private boolean onPadTouch(View v, MotionEvent e) {
        int action = e.getActionMasked();
        int pointers = e.getPointerCount();
        int w = v.getWidth();
        int h = v.getHeight();
        float x = norm(e.getX(0), w);
        float y = norm(e.getY(0), h);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getX(0);
                downY = e.getY(0);
                downMs = System.currentTimeMillis();
                dragging = false;
                lastPointers = pointers;
                lastScrollY = e.getY(0);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Two or more fingers scroll, based on the first finger's vertical change. With a
                // 48 px upward move since the last event, dyPx = -48 and deltaPx = 2, so the wheel
                // amount sent is 80. A move under 12 px gives |deltaPx| < 0.5 and sends nothing,
                // though the baseline still advances.
                if (pointers >= 2) {
                    // 双指竖滑 → 滚轮：dy 为正表示往上滚（手指下移 → dy 负）。
                    float dyPx = e.getY(0) - lastScrollY;
                    lastScrollY = e.getY(0);
                    float deltaPx = -dyPx / 24f; // 经验灵敏度
                    if (Math.abs(deltaPx) >= 0.5f) {
                        sendJson(TouchpadSender.jsonScroll(x, y, Math.round(deltaPx * 40)));
                    }
                    lastPointers = pointers;
                    return true;
                }
                if (lastPointers >= 2) {
                    // 双指刚抬到一指，重置基线，避免跳变。
                    lastScrollY = e.getY(0);
                    lastPointers = pointers;
                    return true;
                }
                // 单指移动时基线跟着走，第二指落下后的第一下滚动从这里算起，不会跳变。
                lastScrollY = e.getY(0);
                float dist = dist(e.getX(0) - downX, e.getY(0) - downY);
                // Crossing TAP_SLOP_PX once presses the left button at the current point; from
                // then on the touch is a drag and can no longer become a tap.
                if (!dragging && dist > TAP_SLOP_PX) {
                    dragging = true;
                    sendJson(TouchpadSender.jsonDown(x, y)); // 按下左键后再跟 move → 电脑端拖拽
                }
                long now = System.currentTimeMillis();
                // The throttle applies only while dragging; movement before the threshold is
                // crossed is never sent.
                if (dragging && now - lastMoveMs >= MOVE_INTERVAL_MS) {
                    lastMoveMs = now;
                    sendJson(TouchpadSender.jsonMove(x, y));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancelled touch never clicks; it only releases a button already pressed, so
                // the computer is not left holding it down.
                if (action == MotionEvent.ACTION_CANCEL) {
                    if (dragging) {
                        sendJson(TouchpadSender.jsonUp(x, y));
                    }
                    dragging = false;
                    return true;
                }
                float totalDist = dist(e.getX(0) - downX, e.getY(0) - downY);
                long dur = System.currentTimeMillis() - downMs;
                // A tap needs all three conditions: no drag started, final distance within the
                // slop, and duration within TAP_MAX_MS. A still press held for 500 ms therefore
                // sends nothing.
                boolean isTap = !dragging && totalDist <= TAP_SLOP_PX && dur <= TAP_MAX_MS;
                if (isTap) {
                    sendJson(TouchpadSender.jsonTap(x, y));
                } else if (dragging) {
                    sendJson(TouchpadSender.jsonUp(x, y)); // 松开左键，结束拖拽
                }
                dragging = false;
                lastPointers = 0;
                return true;
            default:
                return true;
        }
    }

    /**
     * The connection check runs on the calling thread; send then returns null on success, and any
     * error text is logged and shown in the status line.
     */
    private void sendJson(final String json) {
        if (!TouchpadSender.connected()) return;
        sender.execute(new Runnable() {
            @Override
            public void run() {
                final String err = TouchpadSender.send(json);
                if (err != null) {
                    Log.w(TAG, "发送失败：" + err);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            status(err);
                        }
                    });
                }
            }
        });
    }

    private void status(String text) {
        if (statusView != null) statusView.setText(text);
    }

    @Override
    protected void onDestroy() {
        // Clears the connection state before stopping the worker; shutdownNow discards queued
        // events and interrupts one already in progress.
        TouchpadSender.close();
        sender.shutdownNow();
        super.onDestroy();
    }

    // ---------- 工具 ----------

    private static float norm(float v, int size) {
        // Maps a pixel coordinate to the 0..1 range of the view, clamping fingers that slide past
        // the edges; an unmeasured view (size 0) gives the centre, 0.5.
        if (size <= 0) return 0.5f;
        float r = v / size;
        if (r < 0f) return 0f;
        if (r > 1f) return 1f;
        return r;
    }

    private static float dist(float dx, float dy) {
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static String num(float v) {
        return String.format(Locale.US, "%.4f", v);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; at density 2.0, dp(10) gives 20.
     */
    private int dp(int value) {
        float d = getResources().getDisplayMetrics().density;
        return (int) (value * d + 0.5f);
    }
}
