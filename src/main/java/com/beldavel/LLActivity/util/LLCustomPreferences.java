/*
 * Static helpers that read and write typed values in one private SharedPreferences file. Each
 * write opens an editor and calls apply(), which updates memory at once and writes to disk in the
 * background, so a later read in the same process already sees the value. Every caller shares the
 * file, so keys from different managers must stay distinct.
 */
package com.beldavel.LLActivity.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The plug-ins' values, kept in one SharedPreferences file of the app.
 */
public class LLCustomPreferences {
    /**
     * Changing this name leaves all values stored under the old file unread.
     */
    private static final String PREFERENCES_NAME = "LLCustomPreferences";

    private static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Returns a copy, so the caller may change it and store it again with putStringSet.
     */
    public static Set<String> getStringSet(Context context, String key, Set<String> defaultValue) {
        // new HashSet(null) throws a NullPointerException, so defaultValue must be non-null
        // whenever the key may be missing.
        return new HashSet<>(getPreferences(context).getStringSet(key, defaultValue));
    }

    public static void putStringSet(Context context, String key, Set<String> value) {
        getPreferences(context).edit().putStringSet(key, value).apply();
    }

    public static void remove(Context context, String key) {
        // After removal, the getters return their default for this key.
        getPreferences(context).edit().remove(key).apply();
    }
}
