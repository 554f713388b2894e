/*
 * Reads and writes one boolean in the given preferences; a missing key reads as false, and apply
 * saves asynchronously.
 */
package com.inuker.bluetooth;

import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    public static boolean queryBooleanValue(SharedPreferences prefs, String key) {
        return prefs.getBoolean(key, false);
    }

    public static void keepShared(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
