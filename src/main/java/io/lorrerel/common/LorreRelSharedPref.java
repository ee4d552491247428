/*
 * Static helpers over Android SharedPreferences. Each call looks up the named file in private mode
 * through prefs, then either reads one typed value with a default or writes, removes or clears
 * through an editor finished with apply. apply writes to disk in the background, but reads in the
 * same process see the new value at once.
 */
package io.lorrerel.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the app's private preferences, by preference file name and key.
 */
public class LorreRelSharedPref {

    /**
     * Looks up the file by name on every call. Android keeps one instance per name, so repeated
     * calls share the same object.
     */
    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String get(Context context, String name, String key, String defValue) {
        return prefs(context, name).getString(key, defValue);
    }

    /**
     * Reading a key that was stored as another type throws ClassCastException instead of returning
     * the default.
     */
    public static long get(Context context, String name, String key, long defValue) {
        return prefs(context, name).getLong(key, defValue);
    }

    public static boolean get(Context context, String name, String key, boolean defValue) {
        return prefs(context, name).getBoolean(key, defValue);
    }

    public static void set(Context context, String name, String key, String value) {
        prefs(context, name).edit().putString(key, value).apply();
    }

    public static void set(Context context, String name, String key, long value) {
        prefs(context, name).edit().putLong(key, value).apply();
    }

    public static void set(Context context, String name, String key, boolean value) {
        prefs(context, name).edit().putBoolean(key, value).apply();
    }

    public static void remove(Context context, String name, String key) {
        prefs(context, name).edit().remove(key).apply();
    }

    /**
     * Removes every key of the file.
     */
    public static void clear(Context context, String name) {
        // Clears only this one file; other preference files are untouched.
        prefs(context, name).edit().clear().apply();
    }
}
