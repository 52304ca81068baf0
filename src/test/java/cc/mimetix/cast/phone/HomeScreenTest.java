/*
 * HomeActivity's own screen jobs: mirror quality and 暗屏直播 kept and repainted, the 卡密 / 帮助 /
 * 反馈 / 客服 screen, the TV-remote accessibility service.
 */
package cc.mimetix.cast.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * A choice button counts as selected when its text colour is opaque white, 0xFFFFFFFF.
     */
    private static boolean selected(HomeActivity a, String label) {
        return ((Button) Phone.find(a, label)).getCurrentTextColor() == 0xFFFFFFFF;
    }

    @Test public void qualityAndDarkScreenChoicesAreKeptAndRepainted() {
        HomeActivity a = Host.home();
        // 高清 is selected before any choice has been made.
        assertTrue(selected(a, "高清"));
        Phone.click(a, "流畅");
        assertTrue(selected(a, "流畅") && !selected(a, "高清"));
        // The toggle's label flips from 关 to 开, and find confirms the new label exists.
        Phone.click(a, "暗屏直播：关");
        Phone.find(a, "暗屏直播：开");
        // The quality choice is stored as "smooth" in kongcast_phone.
        assertEquals("smooth", Phone.app().getSharedPreferences("kongcast_phone", Context.MODE_PRIVATE).getString("mirror_quality", ""));

        // A second HomeActivity must read back both choices from preferences.
        HomeActivity later = Host.home();
        assertTrue(selected(later, "流畅") && !selected(later, "标准"));
        Phone.find(later, "暗屏直播：开");
    }

    @Test public void helpScreenShowsItsFourSectionsAndTheVersion() {
        HomeActivity a = Host.home();
        Phone.click(a, "打开卡密 / 帮助 / 反馈 / 客服");
        Intent more = shadowOf(a).getNextStartedActivity();
        // MoreActivity is built from the very intent HomeActivity started.
        MoreActivity m = Robolectric.buildActivity(MoreActivity.class, more).setup().get();
        String all = Phone.allText(m);
        for (String s : new String[] { "卡密", "使用帮助", "关于", "客服 / 反馈", "孔爱 · 超级投屏助手　V1.0", "电视端激活" }) {
            // s is the failure message, so a failed assertion names the missing text.
            assertTrue(s, all.contains(s));
        }
    }

    @Test public void remoteControlOpensAccessibilitySettingsAndShowsTheServiceState() {
        ActivityController<HomeActivity> c = Host.homeScreen();
        HomeActivity a = c.get();
        Phone.click(a, "电视遥控反控手机（可选）");
        // The button only opens the system's accessibility settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // pause then resume makes the screen repaint the service state.
        c.pause().resume();
        Phone.idle();
        assertTrue(Phone.allText(a).contains("电视遥控反控：未开启"));

        // A created and connected RemoteInputService must switch the line to 已开启.
        ServiceController<RemoteInputService> service = Robolectric.buildService(RemoteInputService.class).create();
        service.get().onServiceConnected();
        c.pause().resume();
        Phone.idle();
        assertTrue(Phone.allText(a).contains("电视遥控反控：已开启"));
        // Unbinds the service after its state has been checked.
        service.get().onUnbind(new Intent());
    }
}
