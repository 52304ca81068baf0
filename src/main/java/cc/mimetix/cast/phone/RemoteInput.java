/*
 * HomeActivity's side of the TV-remote accessibility service: openSettings sends the user to the
 * system accessibility list, connected tells whether RemoteInputService is connected now, and
 * status gives the status line's text for either case.
 */
package cc.mimetix.cast.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/** 电视遥控反控：开无障碍设置页、报服务状态。 */
public final class RemoteInput {
    private RemoteInput() {}

    /** 打开系统无障碍设置；打不开时抛出，由调用方提示手动开启。 */
    public static void openSettings(Activity activity) {
        Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }

    public static boolean connected() {
        return RemoteInputService.get() != null;
    }

    public static String status(Context ctx) {
        return connected()
                ? "电视遥控反控：已开启，电视端可以遥控这台手机"
                : "电视遥控反控：未开启（点上面的按钮，到系统无障碍列表里打开「孔爱投屏·电视遥控反控」）";
    }
}
