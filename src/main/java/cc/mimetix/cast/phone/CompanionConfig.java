/*
 * Persists a single on/off flag for companion mode in the app's private shared preferences,
 * defaulting to off. A null context or any preference error reads as off, and makes a write do
 * nothing.
 */
package cc.mimetix.cast.phone;

import android.content.Context;

public final class CompanionConfig {

    private CompanionConfig() {}

    public static final String PREF = "kongcast_phone";
    public static final String KEY_ENABLED = "companion_enabled";

    public static boolean isEnabled(Context context) {
        if (context == null) return false;
        try {
            return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
        } catch (Throwable t) {
            return false;
        }
    }

    public static void setEnabled(Context context, boolean on) {
        if (context == null) return;
        try {
            // apply() updates the in-memory value at once and writes to disk in the background.
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_ENABLED, on).apply();
        } catch (Throwable ignored) {
        }
    }
}
