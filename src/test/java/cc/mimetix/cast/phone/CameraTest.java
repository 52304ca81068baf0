/*
 * Camera cast to the TV stand-in, through HomeActivity and through MainActivity's bridge.
 * The phone has one back camera (Robolectric's camera shadows); it draws into the encoder's Surface.
 */
package cc.mimetix.cast.phone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import stubs.TvBox;

/**
 * SurfaceEncoder draws frames into the encoder's input Surface; WebEngine records the scripts that
 * MainActivity's page receives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.SurfaceEncoder.class, Host.WebEngine.class })
public class CameraTest {
    private TvBox tv;

    @Before public void setUp() {
        tv = Host.tv("");
        // Registers the H.264 encoder the camera cast needs.
        Host.encoders();
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // The only camera, with id "0", faces back.
        shadowOf((CameraManager) Phone.app().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
    }

    @After public void tearDown() {
        // Stops the camera cast first, even when a test failed midway, then the TV.
        CameraCast.stop();
        tv.stop();
    }

    @Test public void homeCastsTheCameraAfterThePermissionAndStops() {
        HomeActivity a = Host.home();
        Host.connect(a);
        // The same button starts and stops the cast; here it triggers the permission request.
        Phone.click(a, "摄像头投屏（可选）");
        Host.answerPermissions(a, true);
        // Waits until the TV's counter at index 0 passes five and the screen reports the start.
        Phone.until("camera on the TV", 20000, () -> tv.packets.get(0) > 5
                && Phone.allText(a).contains("摄像头已开始投屏"));
        // The TV's last metadata must report a width of 1920.
        assertTrue(tv.lastMeta.contains("\"width\":1920"));
        // The session id is taken before stopping, so the TV can be checked to have ended exactly
        // this session.
        String session = tv.session;
        Phone.click(a, "摄像头投屏（可选）");
        Phone.until("stopped", 10000, () -> Phone.allText(a).contains("摄像头已停止"));
        Phone.until("session ended on the TV", 5000, () -> tv.stoppedSessions.contains(session));
    }

    // The same flow driven through the page bridge, starting once before the permission is
    // granted.
    @Test public void pageAsksForTheCameraThenCastsAndStops() {
        MainActivity a = Phone.launch(MainActivity.class).get();
        MainActivity.JsBridge js = Host.bridge(a);
        js.connect(Host.TV, "");
        Host.script("onConnect(true");
        js.cameraStart("", 0, 0, 0, 0, 0);
        // Without the permission, the page gets a camera-kind script saying it is missing.
        Host.script("\"kind\":\"camera\"", "还没给相机权限");
        js.cameraPerm();
        // idle lets the permission request reach the activity before it is answered.
        Phone.idle();
        Host.answerPermissions(a, true);
        Host.script("相机权限已允许");
        // Started again after the grant, this time expecting success.
        js.cameraStart("", 0, 0, 0, 0, 0);
        Host.script("摄像头已开始投屏");
        Phone.until("camera on the TV", 20000, () -> tv.packets.get(0) > 5);
        // cameraStatus returns JSON that includes the running flag.
        assertTrue(js.cameraStatus().contains("\"running\":true"));
        String session = tv.session;
        js.cameraStop();
        Host.script("摄像头已停止");
        Phone.until("session ended on the TV", 5000, () -> tv.stoppedSessions.contains(session));
    }
}
