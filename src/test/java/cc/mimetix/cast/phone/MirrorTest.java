/*
 * Screen mirroring to the TV stand-in, and the MirrorSender rules they rest on.
 */
package cc.mimetix.cast.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.TvBox;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.SurfaceEncoder.class, Host.AudioService.class, Host.WebEngine.class })
public class MirrorTest {
    private TvBox tv;

    @Before public void setUp() {
        tv = Host.tv("");
        Host.encoders();
        Host.realtimeSound();
    }

    @After public void tearDown() {
        SystemAudioSender.stop();
        ScreenCast.stop();
        tv.stop();
    }

    @Test public void mirrorFromHomeStreamsScreenAndSoundAndStops() {
        HomeActivity a = Host.home();
        Host.connect(a);
        // The preferences are committed synchronously before the click, so the start already sees
        // dark screen on and TV audio off.
        Phone.app().getSharedPreferences("kongcast_phone", Context.MODE_PRIVATE).edit()
                .putBoolean("dark_screen", true).putBoolean("mirror_tv_audio", false).commit();
        Phone.click(a, "开始镜像");
        // The runtime permissions are answered first, then the screen capture consent, in the
        // order the start asks for them.
        Host.answerPermissions(a, true);
        Host.answerCapturePrompt(a, true);
        Phone.until("screen and sound on the TV", 20000, () -> tv.packets.get(0) > 10 && tv.packets.get(1) > 10);
        assertTrue(tv.packets.get(2) >= 1 && tv.lastMeta.contains("\"codec\":\"h264\""));
        // The first stream opened to the TV begins with a type 4 packet.
        assertEquals(4, (int) tv.firstTypes.get(0));
        Phone.until("TV muted", 5000, () -> !tv.tvAudio);
        Phone.until("dimmed", 5000, () -> DarkScreen.isEnabled());
        // Dark screen sets the window brightness to 0.01 rather than 0, checked within 0.001.
        assertEquals(0.01f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        // The session id is kept so the test can see that stopping ends this session on the TV.
        String session = tv.session;
        Phone.click(a, "摄像头投屏（可选）");
        // While whole-screen mirroring runs, camera casting is refused with a notice instead of
        // starting.
        assertTrue(Phone.allText(a).contains("整屏镜像正在跑"));

        Phone.click(a, "停止");
        // The stop message ends with a sent total, so only its prefix is matched.
        Phone.until("stopped", 10000, () -> Phone.allText(a).contains("已停止投屏，共发送"));
        Phone.until("session ended on the TV", 5000, () -> tv.stoppedSessions.contains(session));
        assertFalse(DarkScreen.isEnabled());
        assertFalse(ScreenCast.isRunning() || SystemAudioSender.isRunning());
    }

    @Test public void soundChoiceReachesTheTv() {
        HomeActivity a = Host.home();
        Host.type(a, "电视 IP", Host.TV);
        // Choosing the sound output needs only the typed IP, with no connect step before it.
        Phone.click(a, "手机出声");
        Phone.until("TV muted", 10000, () -> Phone.allText(a).contains("电视已静音，声音留在手机上"));
        assertFalse(tv.tvAudio);
        Phone.click(a, "电视出声");
        Phone.until("TV sound", 10000, () -> tv.tvAudio);
    }

    @Test public void pageMirrorsWithSystemSoundAndStops() {
        MainActivity a = Phone.launch(MainActivity.class).get();
        MainActivity.JsBridge js = Host.bridge(a);
        js.connect(Host.TV, "");
        Host.script("onConnect(true");
        js.screenStart("", 0, 0, 0, 0, 0);
        Phone.idle();
        Host.answerCapturePrompt(a, true);
        // The capture answer comes back through KongStream.onResult, and system sound starts along
        // with the screen.
        Host.script("KongStream.onResult", "已开始投屏");
        Phone.until("screen and sound on the TV", 20000, () -> tv.packets.get(0) > 5 && tv.packets.get(1) > 5);
        assertTrue(js.screenStatus().contains("\"running\":true"));
        assertTrue(js.sysAudioStatus().contains("\"running\":true"));
        // Turning system sound off stops it at once, and retry starts it again and reports through
        // the same callback.
        js.sysAudioEnable(false);
        assertFalse(SystemAudioSender.isRunning());
        js.sysAudioRetry();
        Host.script("KongStream.onResult", "已开始抓取系统内放音频");
        assertTrue(SystemAudioSender.isRunning());
        String session = tv.session;
        js.screenStop();
        Host.script("KongStream.onResult", "已停止投屏，共发送");
        Phone.until("session ended on the TV", 5000, () -> tv.stoppedSessions.contains(session));
        // Stopping the screen also stops system audio.
        assertFalse(SystemAudioSender.isRunning());
    }

    @Test public void systemSoundRestartedDuringASlowReadKeepsOneWorkerAndStopsItsOwnProjections() throws Exception {
        Host.ProjectionToken first = new Host.ProjectionToken(), second = new Host.ProjectionToken();
        // With STALL at 1000 and the stop after 200 ms, the first worker is still inside its slow
        // read when the second start arrives.
        Host.STALL.set(1000);
        assertTrue(SystemAudioSender.start(Phone.app(), android.app.Activity.RESULT_OK, Host.grant(first)).contains("\"ok\":true"));
        Thread.sleep(200);
        SystemAudioSender.stop();
        // Stop must end the projection handed to the first start even though its worker has not
        // returned yet.
        assertTrue(first.stopped);
        assertTrue(SystemAudioSender.start(Phone.app(), android.app.Activity.RESULT_OK, Host.grant(second)).contains("\"ok\":true"));
        // The 1500 ms outlasts the 1000 ms stall, so the first worker has woken by now. Yet only
        // one sys-audio-uplink thread may remain, and it belongs to the second start.
        Thread.sleep(1500);
        assertTrue(SystemAudioSender.isRunning());
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("sys-audio-uplink")).count());
        SystemAudioSender.stop();
        assertTrue(second.stopped);
    }

    @Test public void refusedSessionStopsTheStartWithTheTvsMessage() {
        ScreenCast.createPermissionIntent(Phone.app());
        // The capture grant is stored first, so the start can only be refused by the TV.
        assertTrue(Phone.await("grant", () -> ScreenCast.handleResult(android.app.Activity.RESULT_OK, Host.grant())).contains("\"ok\":true"));
        String r = Phone.await("start", () -> ScreenCast.start(Phone.app(), Host.TV, 9011, 1280, 720, 30, 4000));
        // The TV's mirror port is 9010, so asking for 9011 returns the TV's own refusal, and no
        // stream ever opens.
        assertEquals("电视没准备好：电视的镜像端口是 9010，不是 9011", r);
        assertFalse(ScreenCast.isRunning());
        assertTrue(tv.firstTypes.isEmpty());
    }

    @Test public void packetsKeepTheirHeaderAndOneReconnectResendsTheConfig() throws Exception {
        assertTrue(MirrorSender.connect(Host.TV, 9010).contains("\"ok\":true"));
        long before = System.currentTimeMillis();
        // send returns null on success and a reason on failure; this type 2 packet is the config
        // that a reconnect must resend.
        assertEquals(null, MirrorSender.send(2, new byte[] { 0, 0, 0, 1, 0x67 }));
        assertEquals(null, MirrorSender.send(1, new byte[640]));
        Phone.until("audio packet", 5000, () -> tv.packets.get(1) == 1);
        assertEquals(640, tv.bytes.get(1));
        // The header carries the send time in wall-clock milliseconds, so it falls between before
        // and now.
        assertTrue(tv.lastTimestamp >= before && tv.lastTimestamp <= System.currentTimeMillis());

        // After the TV drops the streams, screen sends trigger the reconnect. The loop retries up
        // to 50 times, 20 ms apart, about one second, until a second stream opens.
        tv.dropStreams();
        for (int i = 0; i < 50 && tv.firstTypes.size() < 2; i++) {
            assertEquals(null, MirrorSender.send(0, new byte[100]));
            Thread.sleep(20);
        }
        // The second stream opens with the saved type 2 config, ahead of any screen data.
        assertEquals(2, (int) tv.firstTypes.get(1));

        // With the TV gone, the single reconnect fails and send returns the reason instead of
        // null.
        tv.stop();
        String reason = null;
        for (int i = 0; i < 50 && reason == null; i++) {
            reason = MirrorSender.send(0, new byte[100]);
            Thread.sleep(20);
        }
        assertTrue(reason, reason.contains("重连也没成功"));
        MirrorSender.close();
    }
}
