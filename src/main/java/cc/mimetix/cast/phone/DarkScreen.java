/*
 * Dims an activity's window almost to black and later restores the earlier level. sSavedBrightness
 * holds the saved value and also serves as the on/off flag, and all activities share this one
 * slot, so enable and disable must be called in pairs.
 */
package cc.mimetix.cast.phone;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/** 暗屏：把窗口亮度压到最低，屏幕本身不会关闭。 */
public final class DarkScreen {
    /** 压暗时使用的窗口亮度（0~1）。 */
    private static final float DIM_BRIGHTNESS = 0.01f;
    private static Float sSavedBrightness = null;

    private DarkScreen() {}

    public static synchronized void enable(Activity act) {
        if (act == null || sSavedBrightness != null) return;
        try {
            Window w = act.getWindow();
            if (w == null) return;
            WindowManager.LayoutParams lp = w.getAttributes();
            float old = lp.screenBrightness;
            lp.screenBrightness = DIM_BRIGHTNESS;
            w.setAttributes(lp);
            // The old value is saved only after setAttributes succeeds, so a failed dim leaves the
            // state off. The saved value may be negative, which Android reads as "follow the
            // system setting", and it is restored unchanged.
            sSavedBrightness = Float.valueOf(old);
        } catch (Throwable ignored) {}
    }

    public static synchronized void disable(Activity act) {
        if (sSavedBrightness == null) return;
        float old = sSavedBrightness.floatValue();
        sSavedBrightness = null;
        if (act == null) return;
        try {
            Window w = act.getWindow();
            if (w == null) return;
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.screenBrightness = old;
            w.setAttributes(lp);
        } catch (Throwable ignored) {}
    }

    public static synchronized boolean isEnabled() {
        return sSavedBrightness != null;
    }
}
