/*
 * Reads and writes values in the context's default SharedPreferences through static helpers, each
 * of which looks up that shared store again.
 */
package com.tallevel.voicechanger.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Helper de preferencias
 */
public final class Preferences {
    public static int getIntPref(Context ctx, String key, int defaultValue) {
        return getPrefs(ctx).getInt(key, defaultValue);
    }

    /**
     * apply saves in the background, and the method returns the value it was given, not one read
     * back from storage.
     */
    public static int putIntPref(Context ctx, String key, int value) {
        getPrefs(ctx).edit().putInt(key, value).apply();
        return value;
    }

    public static boolean getBoolPref(Context ctx, String key, boolean defaultValue) {
        return getPrefs(ctx).getBoolean(key, defaultValue);
    }

    private static SharedPreferences getPrefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }
}
