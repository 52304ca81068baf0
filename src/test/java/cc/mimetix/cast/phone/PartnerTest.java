/*
 * 手机伴侣 (TV discovery and heartbeat, the status bubble, the localhost companion server) and
 * CompanionServer, against the TV stand-in.
 */
package cc.mimetix.cast.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.TvBox;

/**
 * Tests partner mode from HomeActivity, TV discovery with its heartbeat, and CompanionServer on
 * its own. The button label shows the current state, so clicking the one reading 关 turns the mode
 * on, and the one reading 开 turns it off. Because the server's port is not fixed, ask reads it
 * back from the status text and exchanges one line over a localhost socket. Turning the mode off
 * stops the bubble, the server and SSDP searches. A new HomeActivity starts the server again while
 * the mode is on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.SurfaceEncoder.class)
public class PartnerTest {
    private TvBox tv;

    /**
     * tv can still be null here because the discovery test starts with no TV.
     */
    @After public void tearDown() {
        WifiDirectCast.stop();
        CompanionServer.stop();
        ScreenCast.stop();
        if (tv != null) tv.stop();
    }

    /** One line to the companion server on 127.0.0.1, its one-line answer back. */
    private static String ask(String command) throws Exception {
        // The port is parsed out of the status text; the test fails with that text if no address
        // is present.
        Matcher m = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(CompanionServer.status());
        assertTrue(CompanionServer.status(), m.find());
        // Each command uses its own connection, and the server answers with one line.
        try (Socket s = new Socket("127.0.0.1", Integer.parseInt(m.group(1)))) {
            Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            w.write(command + "\n");
            w.flush();
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    private static void shows(HomeActivity a, String text) {
        Phone.until(text, 20000, () -> Phone.allText(a).contains(text));
    }

    @Test public void partnerModeFindsTheTvFollowsTheMirrorAndServesLocally() throws Exception {
        tv = Host.tv("");
        Host.encoders();
        ActivityController<HomeActivity> c = Host.homeScreen();
        HomeActivity a = c.get();
        Host.connect(a);
        Phone.click(a, "手机伴侣：关");
        // Enabling asks for confirmation first, then sends the user to the overlay-permission
        // settings screen for the bubble.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
        shows(a, "未投屏");
        shows(a, "UDP 探测到电视 " + Host.TV);
        // Commands are trimmed and matched without regard to case, as PING below also shows, and
        // an unknown command returns ok false.
        assertEquals("{\"ok\":true,\"pong\":true}", ask(" ping "));
        assertEquals("{\"ok\":true,\"service\":\"companion\",\"running\":true}", ask("STATUS"));
        assertEquals("{\"ok\":false,\"message\":\"unknown command\"}", ask("HELLO"));

        Phone.click(a, "开始镜像");
        Host.answerPermissions(a, true);
        Host.answerCapturePrompt(a, true);
        shows(a, "投屏中");
        Phone.click(a, "停止");
        shows(a, "未投屏");

        // Turning the mode off removes the status text and stops the server.
        Phone.click(a, "手机伴侣：开");
        assertFalse(Phone.allText(a).contains("未投屏"));
        assertEquals("手机伴侣服务：未启动", CompanionServer.status());
        // No new SSDP searches within 4 s shows discovery stopped as well.
        int searches = tv.ssdpSearches.size();
        Thread.sleep(4000);
        assertEquals(searches, tv.ssdpSearches.size());

        Phone.click(a, "手机伴侣：关");
        // Destroying the activity stops the server even with the mode on, and the HomeActivity
        // opened next starts it again.
        c.pause().stop().destroy();
        assertEquals("手机伴侣服务：未启动", CompanionServer.status());
        Host.home();
        assertEquals("{\"ok\":true,\"pong\":true}", ask("PING"));
    }

    @Test public void discoveryRunsAgainAfterFindingNothingAndHeartbeatCallsBackWhenTheTvReturns() throws Exception {
        List<String> found = new CopyOnWriteArrayList<>();
        WifiDirectCast.onTvFound(found::add);
        // This first search runs before any TV exists and finds nothing. The second search, after
        // the TV appears, must still find it.
        WifiDirectCast.startDiscover();
        Thread.sleep(3000);
        tv = Host.tv("");
        WifiDirectCast.startDiscover();
        Phone.until("TV found", 10000, () -> found.size() == 1);
        assertEquals(Host.TV, found.get(0));
        tv.stop();
        // For 15 s after the TV stops, no callback fires, so losing the TV is not reported as a
        // find.
        Thread.sleep(15000);
        assertEquals(1, found.size());
        tv = Host.tv("");
        // When the TV returns, the heartbeat calls back again with the same address.
        Phone.until("TV back", 15000, () -> found.size() == 2);
        assertEquals(Host.TV, found.get(1));
    }

    @Test public void companionServerKeepsOnePortAndReportsItsState() {
        String started = CompanionServer.start(Phone.app());
        Matcher m = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(started);
        assertTrue(started, started.startsWith("手机伴侣服务已启动") && m.find());
        // A second start keeps the same port and reports that it is already running. Likewise, a
        // second stop reports the server was not running.
        assertEquals("手机伴侣服务已在运行：127.0.0.1:" + m.group(1) + "（仅本机可访问）", CompanionServer.start(Phone.app()));
        assertEquals("手机伴侣服务：127.0.0.1:" + m.group(1) + "（仅本机可访问）", CompanionServer.status());
        assertEquals("手机伴侣服务已停止", CompanionServer.stop());
        assertEquals("手机伴侣服务：未启动", CompanionServer.status());
        assertEquals("手机伴侣服务未在运行", CompanionServer.stop());
    }
}
