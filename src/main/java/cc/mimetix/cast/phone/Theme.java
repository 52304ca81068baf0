/*
 * Holds two fixed color palettes and copies one of them into public mutable fields that view code
 * reads. The choice is saved as light or dark in the shared preferences file. load reads it and
 * refresh copies the matching palette, while set and toggle change the choice, refresh the fields
 * and save. The fields are plain ints, so views that already read the old values keep them until
 * they are rebuilt or repainted.
 */
package cc.mimetix.cast.phone;

import android.content.Context;
import android.content.SharedPreferences;

public final class Theme {
    public static final String KEY = "ui_theme";
    public static final String LIGHT = "light";
    public static final String DARK = "dark";

    // ---- 双套调色板（下面的公开字段是当前生效值，切换即整套换）----
    private static final int L_BG = 0xFFF3F7FC;
    private static final int L_CARD = 0xFFFFFFFF;
    private static final int L_CARD2 = 0xFFF7FAFD;
    private static final int L_LINE = 0xFFE3E9F2;
    private static final int L_INK = 0xFF1F2933;
    private static final int L_SUB = 0xFF6B7785;
    private static final int L_HINT = 0xFFAAB4C0;
    private static final int L_TRACK = 0xFFC7D0DC;
    private static final int L_BLUE = 0xFF3E9BE8;
    private static final int L_PINK = 0xFFF28CC0;

    private static final int D_BG = 0xFF12141C;
    private static final int D_CARD = 0xFF1B202C;
    private static final int D_CARD2 = 0xFF232B3C;
    private static final int D_LINE = 0xFF2D3646;
    private static final int D_INK = 0xFFE7ECF5;
    private static final int D_SUB = 0xFFB2BDCE;
    private static final int D_HINT = 0xFF7E8AA0;
    private static final int D_TRACK = 0xFF3A4456;
    private static final int D_BLUE = 0xFF3B82F6;
    private static final int D_PINK = 0xFF7E60E2;

    /** 当前生效值（非 final，切换即变）。 */
    public static int BG = L_BG;
    public static int CARD = L_CARD;
    public static int CARD2 = L_CARD2;
    public static int LINE = L_LINE;
    public static int INK = L_INK;
    public static int SUB = L_SUB;
    public static int HINT = L_HINT;
    public static int TRACK = L_TRACK;
    public static int BLUE = L_BLUE;
    public static int PINK = L_PINK;

    private static boolean dark = false;

    private Theme() {}

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences("kongcast_phone", Context.MODE_PRIVATE);
    }

    public static boolean isDark() {
        return dark;
    }

    /** 按偏好初始化并刷一次当前值。 */
    public static void load(Context ctx) {
        try {
            // A missing key, or any stored value other than DARK, selects light.
            dark = DARK.equals(sp(ctx).getString(KEY, LIGHT));
        } catch (Throwable ignored) {
            // If the preferences cannot be read, the theme falls back to light and refresh still
            // runs.
            dark = false;
        }
        refresh();
    }

    /**
     * All ten fields are copied together, so once this returns they never mix the two palettes.
     */
    public static void refresh() {
        if (dark) {
            BG = D_BG;
            CARD = D_CARD;
            CARD2 = D_CARD2;
            LINE = D_LINE;
            INK = D_INK;
            SUB = D_SUB;
            HINT = D_HINT;
            TRACK = D_TRACK;
            BLUE = D_BLUE;
            PINK = D_PINK;
        } else {
            BG = L_BG;
            CARD = L_CARD;
            CARD2 = L_CARD2;
            LINE = L_LINE;
            INK = L_INK;
            SUB = L_SUB;
            HINT = L_HINT;
            TRACK = L_TRACK;
            BLUE = L_BLUE;
            PINK = L_PINK;
        }
    }

    /** 设置深色/亮色并持久化。 */
    public static void set(Context ctx, boolean d) {
        // Memory and the fields change before the write, so the new theme takes effect even if
        // saving fails; apply writes asynchronously.
        dark = d;
        refresh();
        try {
            sp(ctx).edit().putString(KEY, d ? DARK : LIGHT).apply();
        } catch (Throwable ignored) {
        }
    }

    /** 切换并返回新状态（true=深色）。 */
    public static boolean toggle(Context ctx) {
        set(ctx, !dark);
        // Returns the value that set just assigned.
        return dark;
    }

    public static String label() {
        // Display name of the current mode.
        return dark ? "深色" : "亮色";
    }
}
