/*
 * Both directions choose the typed call from the runtime type of the object passed. Every call
 * reopens the same private file named by FILE_NAME, so all callers share its keys.
 */
package com.obnovan.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One preferences file for the app. A value is stored and read back in the type of the object
 * given: String, Boolean, Integer, Long or Float.
 */
public class SharedPrefsUtil {

    private static final String FILE_NAME = "mouse_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void putPreference(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Anything else, such as a Double, is stored as its toString text and can then be read
            // back only with a String default.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply saves in the background and reports no failure.
        editor.apply();
    }

    /** The stored value in the type of defaultValue, or defaultValue when there is none. */
    public static Object getPreference(Context context, String key, Object defaultValue) {
        SharedPreferences sp = prefs(context);
        if (defaultValue instanceof Boolean) {
            // Reading a key with a default of a different type than the one stored makes
            // SharedPreferences throw ClassCastException.
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        // A null default also ends up here and reads the key as a string.
        return sp.getString(key, defaultValue == null ? null : defaultValue.toString());
    }

    public static void clearPreferences(Context context) {
        // Removes every key in this file.
        prefs(context).edit().clear().apply();
    }
}
