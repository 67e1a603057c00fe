package com.milevio.mondly.languages.js;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The page's native key-value store, kept in the app's SharedPreferences.
 */
public class Storage {

    private final SharedPreferences preferences;

    public Storage(Context context) {
        preferences = context.getSharedPreferences("Storage", Context.MODE_PRIVATE);
    }

    /** Returns null when the key is absent. */
    public String getItem(String key) {
        return preferences.getString(key, null);
    }

    public void setItem(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void removeItem(String key) {
        preferences.edit().remove(key).apply();
    }
}
