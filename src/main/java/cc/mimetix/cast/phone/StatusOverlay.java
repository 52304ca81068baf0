/*
 * Shows a small rounded status bubble, pinned top-right, that holds the current casting text.
 * enable first tears down any earlier bubble through disable and then builds a fresh TextView. It
 * attaches that view as a system overlay window through WindowManager when overlay permission is
 * granted, and otherwise as a child of the activity's DecorView. All state is static: label is the
 * single live view, and exactly one of windowManager or inAppParent records where it was attached,
 * so disable removes it from the same parent. setText may be called at any time; the text is kept
 * and pushed into the view whenever one exists.
 */
package cc.mimetix.cast.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 悬浮状态条 —— 投屏中常驻一个小气泡显示当前状态。
 * 有「显示在其它应用上层」权限就走 WindowManager（跨应用可见）；没有就降级为在 Activity 内部小条。
 */
public final class StatusOverlay {
    /**
     * Theme uses this same preferences file name, so both settings live in one file.
     */
    private static final String PREF = "kongcast_phone";
    private static final String KEY_ENABLED = "status_overlay_enabled";

    /**
     * The only bubble view; it is null whenever nothing is attached, which turns applyText and
     * disable into no-ops.
     */
    private static TextView label;
    private static WindowManager windowManager; // 非 null 表示走跨应用 overlay
    private static ViewGroup inAppParent;       // windowManager 为 null 时走 in-app 降级
    /**
     * Volatile so isShowing can be polled from other threads; it is set true only after a
     * successful addView.
     */
    private static volatile boolean showing;
    /**
     * Survives disable, so a later enable shows the last text that was set instead of resetting
     * it.
     */
    private static String text = "未投屏";

    private StatusOverlay() {}

    // ---------- 开关（持久化，默认关）----------

    public static boolean enabledInPrefs(Context ctx) {
        // The stored flag is only read here; enable does not consult it.
        if (ctx == null) return false;
        try {
            return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static void setEnabled(Context ctx, boolean on) {
        if (ctx == null) return;
        try {
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, on).apply();
        } catch (Throwable ignored) {
        }
    }

    // ---------- 运行态 ----------

    /** 是否已拿到"显示在其它应用上层"权限（Android 6.0+；否则走 in-app 降级）。 */
    public static boolean canDrawOverlays(Context ctx) {
        if (ctx == null) return false;
        // Below Android 6.0 this always returns false, so older devices always take the in-app
        // fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                return Settings.canDrawOverlays(ctx);
            } catch (Throwable ignored) {
            }
            return false;
        }
        return false;
    }

    public static boolean isShowing() {
        return showing;
    }

    /** 展示状态条；有 overlay 权限走跨应用窗口，否则降级为 Activity 内部小条。返回是否走了跨应用。 */
    public static boolean enable(Activity activity) {
        if (activity == null) return false;
        // Removes any previous bubble first, so repeated calls never stack two views.
        disable();
        TextView tv = buildView(activity);
        label = tv;
        // The text is applied before the view is attached, so the bubble never appears blank.
        applyText();
        if (canDrawOverlays(activity)) {
            try {
                WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                // Android 8.0 and later take TYPE_APPLICATION_OVERLAY for app overlays; earlier
                // releases use TYPE_SYSTEM_ALERT.
                int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        type,
                        // 不抢键盘焦点(FLAG_NOT_FOCUSABLE)，也不接收触摸(FLAG_NOT_TOUCHABLE)
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
                lp.gravity = Gravity.TOP | Gravity.END;
                // With TOP|END gravity, y offsets the window downward from the top edge, here by
                // 12dp.
                lp.y = dp(activity, 12);
                wm.addView(tv, lp);
                // Recorded only after addView succeeds, so disable never tries to remove a view
                // that was not added.
                windowManager = wm;
                showing = true;
                return true;
            } catch (Throwable ignored) {
                // 没权限或不兼容：降级 in-app（同下）
                windowManager = null;
            }
        }
        // 降级：挂在当前 Activity 的根 DecorView 右上角，跟随 Activity 生命周期。
        try {
            // Because the bubble is attached to the DecorView, it goes away with this activity and
            // is not visible over other apps.
            ViewGroup deco = (ViewGroup) activity.getWindow().getDecorView();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            lp.topMargin = dp(activity, 12);
            deco.addView(tv, lp);
            inAppParent = deco;
            showing = true;
        } catch (Throwable ignored) {
            // On failure all state is reset, so isShowing reports false and disable has nothing to
            // remove.
            inAppParent = null;
            label = null;
            showing = false;
        }
        // false means the in-app path was tried, whether or not it worked; use isShowing to tell
        // the two apart.
        return false;
    }

    public static void setText(String value) {
        // null or empty input falls back to the default not-casting text.
        text = value == null || value.length() == 0 ? "未投屏" : value;
        applyText();
    }

    /** 投屏状态：0 空闲（未投屏），1 镜像中（投屏中）。 */
    public static void setState(int state) {
        setText(state == 1 ? "投屏中" : null);
    }

    /** 打开本应用的「显示在其它应用上层」系统授权页；打不开返回 false。 */
    public static boolean requestPermission(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        try {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void disable() {
        // The view is removed from whichever parent recorded it, and the fields are cleared
        // afterward even if removal throws.
        if (label != null) {
            if (windowManager != null) {
                try {
                    windowManager.removeView(label);
                } catch (Throwable ignored) {
                }
            } else if (inAppParent != null) {
                try {
                    inAppParent.removeView(label);
                } catch (Throwable ignored) {
                }
            }
        }
        windowManager = null;
        inAppParent = null;
        label = null;
        showing = false;
    }

    private static TextView buildView(Activity activity) {
        TextView v = new TextView(activity);
        v.setTextSize(12f);
        v.setTextColor(0xFFFFFFFF);
        v.setPadding(dp(activity, 10), dp(activity, 6), dp(activity, 10), dp(activity, 6));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC1F2933); // 半透明深色底
        bg.setCornerRadius(dp(activity, 12));
        v.setBackground(bg);
        return v;
    }

    private static void applyText() {
        if (label != null) label.setText(text);
    }

    private static int dp(Activity activity, int value) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: at density 2.625, 12dp gives 31.5 + 0.5, truncated to 32
        // px.
        return (int) (value * density + 0.5f);
    }
}
