/*
 * Wraps one private SharedPreferences file, event_data_cache. Its getters return null, false or 0
 * for a missing key, and its setters apply each change separately.
 */
package com.zenratra.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class CacheUtils {
    private final SharedPreferences preferences;

    public CacheUtils(Context context) {
        preferences = context.getSharedPreferences("event_data_cache", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public long getLong(String key) {
        return preferences.getLong(key, 0L);
    }

    public void put(String key, String value) {
        // apply updates the in-memory map at once and writes to disk later, so a read right after
        // a put sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
