/*
 * The accessibility service the user turns on in the system list as 孔爱投屏·电视遥控反控. While the
 * system has it connected, get() returns the running instance (AppInventory falls back to it as its
 * Context); before it connects and after it is unbound, get() returns null.
 */
package cc.mimetix.cast.phone;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/** 电视遥控反控的无障碍服务：系统连上后登记自己。 */
public final class RemoteInputService extends AccessibilityService {
    private static volatile RemoteInputService current;

    public static RemoteInputService get() {
        return current;
    }

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        current = this;
    }

    @Override public boolean onUnbind(Intent intent) {
        current = null;
        return super.onUnbind(intent);
    }

    @Override public void onDestroy() {
        current = null;
        super.onDestroy();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override public void onInterrupt() {}
}
