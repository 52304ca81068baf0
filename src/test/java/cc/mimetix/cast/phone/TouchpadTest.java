/*
 * TouchpadActivity against the PC stand-in (stubs/PcPad): connect and pairing, pad
 * gestures as MotionEvents, the key row.
 */
package cc.mimetix.cast.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PcPad;

/**
 * Each test starts a fresh PcPad on port 9410 with code "AB12CD34", and tearDown stops it again.
 * The pointer fields of the PcPad are what the assertions read.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchpadTest {
    /**
     * The fields of this object are volatile because the HTTP server's thread writes them while
     * the test thread polls them.
     */
    private PcPad pc;

    @Before public void setUp() throws Exception {
        pc = new PcPad(PcPad.DEFAULT_PORT, "AB12CD34").start();
    }

    @After public void tearDown() {
        TouchpadSender.close();
        // Stopping the server releases port 9410 so the next setUp can bind it again.
        pc.stop();
    }

    private static void status(TouchpadActivity a, String text) {
        // Phone.until's message only names what was awaited; the catch below appends the whole
        // screen text so a failure shows what was there instead.
        try {
            Phone.until(text, 10000, () -> Phone.allText(a).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " on a screen showing\n" + Phone.allText(a));
        }
    }

    private static TouchpadActivity connected(String code) {
        // The port box is never typed here, so the ":9410" in the expected status must come from
        // what the screen already holds.
        TouchpadActivity a = Phone.launch(TouchpadActivity.class).get();
        Host.type(a, "电脑 IP", Host.TV);
        Host.type(a, "配对码", code);
        Phone.click(a, "连接");
        status(a, "已连接 " + Host.TV + ":9410");
        return a;
    }

    @Test public void connectNeedsThePcProgramAndKeepsThePairing() throws Exception {
        stubs.TvBox tv = Host.tv("");
        try {
            TouchpadActivity a = Phone.launch(TouchpadActivity.class).get();
            Phone.click(a, "连接");
            // Connecting with the IP box empty must stop at the IP check.
            status(a, "请填电脑 IP");
            Host.type(a, "电脑 IP", Host.TV);
            // Full-width Chinese numerals are not accepted as a port number.
            Host.type(a, "端口", "九四一零");
            Phone.click(a, "连接");
            status(a, "端口不是数字");
            // 70000 is a number but lies above 65535, the largest TCP port.
            Host.type(a, "端口", "70000");
            Phone.click(a, "连接");
            status(a, "端口不合法");
            // 8099 is not PcPad's port, and the error must name the port that failed.
            Host.type(a, "端口", "8099");
            Phone.click(a, "连接");
            status(a, "端口 8099 上不是孔爱电脑端");
            Host.type(a, "端口", "9410");
            // PcPad.normalize trims the code, upper-cases it and strips '-' and spaces, so "ab-12
            // cd34" becomes "AB12CD34" and matches the server's code.
            Host.type(a, "配对码", "ab-12 cd34");
            Phone.click(a, "连接");
            status(a, "已连接 " + Host.TV + ":9410");

            // A second launch reads the boxes back. The pairing code appears as "AB12CD34", so it
            // is kept in its normalized form.
            TouchpadActivity later = Phone.launch(TouchpadActivity.class).get();
            assertEquals(Host.TV, ((EditText) Phone.findHint(later, "电脑 IP")).getText().toString());
            assertEquals("9410", ((EditText) Phone.findHint(later, "端口")).getText().toString());
            assertEquals("AB12CD34", ((EditText) Phone.findHint(later, "配对码")).getText().toString());

            // The first activity is still live and is the one holding the connection, so it is the
            // one disconnected.
            Phone.click(a, "断开");
            status(a, "已断开");
            Phone.find(a, "连接");
        } finally {
            tv.stop();
        }
    }

    /**
     * Builds one pointer per entry in fingers, with ids 0, 1 and so on, as finger touches. All
     * events of a gesture share the down time, while the event time is now.
     */
    private static MotionEvent touch(long down, int action, float[]... fingers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
        for (int i = 0; i < fingers.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = fingers[i][0];
            coords[i].y = fingers[i][1];
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test public void padGesturesMoveThePcPointer() throws Exception {
        TouchpadActivity a = connected("AB12CD34");
        // The pad is taken by position, as the fourth child of the content root's first child.
        // Reordering TouchpadActivity's layout breaks this line.
        View pad = ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(3);
        float w = pad.getWidth(), h = pad.getHeight();
        assertTrue(w > 0 && h > 0);
        long t = SystemClock.uptimeMillis();

        // A tap without moving becomes a click. Positions are sent as fractions of the pad size:
        // on a 1000-px-wide pad, a tap at x=250 gives pc.x=0.25.
        pad.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, new float[] { w / 4, h / 2 }));
        pad.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, new float[] { w / 4, h / 2 }));
        Phone.until("click", 5000, () -> pc.clicks == 1);
        assertEquals(0.25, pc.x, 0.001);

        // A down followed by a move with no up is a drag, so the PC button stays held while the
        // pointer reaches the centre (0.5).
        pad.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, new float[] { 10, 10 }));
        pad.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, new float[] { w / 2, h / 2 }));
        Phone.until("button held", 5000, () -> pc.pressed && Math.abs(pc.x - 0.5) < 0.001);
        pad.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, new float[] { w / 2, h / 2 }));
        Phone.until("released", 5000, () -> !pc.pressed);
        // Releasing a drag must not count as another click.
        assertEquals(1, pc.clicks);

        pad.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, new float[] { w / 2, h / 2 }));
        // Two fingers moving up 48 px together must scroll; PcPad adds each wheel event's dy until
        // the total is 80. The second finger shows up here without a POINTER_DOWN.
        pad.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, new float[] { w / 2, h / 2 - 48 }, new float[] { w / 2 + 40, h / 2 - 48 }));
        Phone.until("scrolled", 5000, () -> pc.scroll == 80);
        pad.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, new float[] { w / 2, h / 2 - 48 }));
        // A two-finger gesture never presses the button.
        assertFalse(pc.pressed);
        pad.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, new float[] { w / 2, h / 2 }));
        pad.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, new float[] { w / 2, h / 2 + 100 }));
        // ACTION_POINTER_DOWN is 5 and the pointer index sits from bit 8, so 5 | 1<<8 = 261 means
        // "finger at index 1 landed".
        pad.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                new float[] { w / 2, h / 2 + 100 }, new float[] { w / 2 + 40, h / 2 + 100 }));
        pad.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, new float[] { w / 2, h / 2 + 52 }, new float[] { w / 2 + 40, h / 2 + 52 }));
        pad.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, new float[] { w / 2, h / 2 + 52 }));
        // The first finger's 100-px solo move adds no scroll. Only the 48-px rise after the second
        // finger landed counts, so the total rises by another 80, from 80 to 160.
        Phone.until("scrolled from where the second finger landed", 5000, () -> pc.scroll == 160 && !pc.pressed);

        Phone.click(a, "断开");
        Host.type(a, "配对码", "WRONG123");
        Phone.click(a, "连接");
        // Connecting still succeeds with a wrong code, since PcPad's /ping asks for no token. The
        // code is only checked on /input.
        status(a, "已连接 " + Host.TV + ":9410");
        pad.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, new float[] { w / 2, h / 2 }));
        pad.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, new float[] { w / 2, h / 2 }));
        // The tap is refused with 403 by PcPad, the screen must say the pairing code is wrong, and
        // no click is counted.
        status(a, "配对码不对");
        assertEquals(1, pc.clicks);
    }

    @Test public void keyRowSendsEachKey() {
        TouchpadActivity a = connected("AB12CD34");
        // Each pair is a button label and the key name PcPad stores in lastKey.
        String[][] keys = { { "返回", "back" }, { "主页", "home" }, { "音量+", "volumeup" }, { "音量-", "volumedown" }, { "播放", "play" } };
        for (String[] k : keys) {
            Phone.click(a, k[0]);
            Phone.until(k[1], 5000, () -> pc.lastKey.equals(k[1]));
        }
        // Five events for five keys shows that connecting sends no input events and that each
        // button sends exactly one.
        assertEquals(5, pc.events);
    }
}
