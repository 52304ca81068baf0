/*
 * 开会语音: the microphone on the TV's speaker over the mirror's stream, its refusals,
 * mute, and the exclusion with system audio.
 */
package cc.mimetix.cast.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.TvBox;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.SurfaceEncoder.class, Host.WebEngine.class })
public class MicTest {
    private TvBox tv;

    @Before public void setUp() {
        tv = Host.tv("");
        Host.encoders();
        Host.realtimeSound();
    }

    @After public void tearDown() {
        MicSender.stop();
        SystemAudioSender.stop();
        ScreenCast.stop();
        tv.stop();
    }

    @Test public void homeAsksForTheMicStartsOnTheGrantAndStops() {
        HomeActivity a = Host.home();
        Host.connect(a);
        // This first click comes before mirroring, so the screen asks to start mirroring instead
        // of requesting the permission.
        Phone.click(a, "开会语音：把麦克风送到电视");
        assertTrue(Phone.allText(a).contains("请先点「开始镜像」"));
        Host.mirror();
        Phone.click(a, "开会语音：把麦克风送到电视");
        // Once mirroring runs, the same click requests RECORD_AUDIO with MicSender's own request
        // code.
        assertEquals(MicSender.REQ_RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestCode);
        Host.answerPermissions(a, true);
        // More than five packets shows the stream keeps flowing rather than having sent once.
        Phone.until("mic on the TV", 10000, () -> tv.packets.get(1) > 5 && Phone.allText(a).contains("开会语音已打开"));
        // A second click on the same button turns the mic off.
        Phone.click(a, "开会语音：把麦克风送到电视");
        Phone.until("mic off", 5000, () -> Phone.allText(a).contains("开会语音已关闭"));
        assertFalse(MicSender.isRunning());
    }

    @Test public void pageMicNeedsPermissionAndMirrorThenSendsUnlessMuted() throws Exception {
        MainActivity a = Phone.launch(MainActivity.class).get();
        MainActivity.JsBridge js = Host.bridge(a);
        js.micStart();
        // Every answer reaches the page as a script tagged "kind":"mic". Here start fails for lack
        // of permission, and after the grant it still fails until mirroring starts.
        Host.script("\"kind\":\"mic\"", "还没给麦克风权限");
        js.micPerm();
        Phone.idle();
        Host.answerPermissions(a, true);
        Host.script("\"kind\":\"mic\"", "麦克风权限已允许");
        js.micStart();
        Host.script("\"kind\":\"mic\"", "请先开始镜像");

        Host.mirror();
        js.micStart();
        Host.script("\"kind\":\"mic\"", "开会语音已打开");
        Phone.until("mic on the TV", 10000, () -> tv.packets.get(1) > 5);
        // Each mic packet is 640 bytes, so bytes equal 640 times packets; for example, 10 packets
        // make 6400 bytes.
        assertEquals(640 * tv.packets.get(1), tv.bytes.get(1));
        js.micMute(true);
        // The 200 ms lets packets already in flight land before sampling, and the next 500 ms must
        // add none.
        Thread.sleep(200);
        long muted = tv.packets.get(1);
        Thread.sleep(500);
        assertEquals(muted, tv.packets.get(1));
        assertTrue(js.micStatus().contains("\"muted\":true"));
        js.micMute(false);
        // Unmuting resumes sending without a fresh start.
        Phone.until("mic again", 5000, () -> tv.packets.get(1) > muted);
        js.micStop();
        Host.script("\"kind\":\"mic\"", "开会语音已关闭");
    }

    @Test @Config(shadows = Host.AudioService.class)
    public void micAndSystemSoundExcludeEachOther() {
        // The permission is granted on the application directly, so no prompt is involved.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Host.mirror();
        assertTrue(SystemAudioSender.start(Phone.app(), 0, null).contains("\"ok\":true"));
        // While system audio runs, the mic start answers with the conflict message and leaves
        // system audio alone.
        assertTrue(MicSender.start(Phone.app()).contains("系统内录正在运行"));
        SystemAudioSender.stop();
        assertTrue(MicSender.start(Phone.app()).contains("\"ok\":true"));
        // The exclusion holds both ways: system audio refuses with sysaudio_conflict_mic and stays
        // off.
        assertTrue(SystemAudioSender.start(Phone.app(), 0, null).contains("sysaudio_conflict_mic"));
        assertFalse(SystemAudioSender.isRunning());
    }
}
