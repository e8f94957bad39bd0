/*
 * Wraps one private SharedPreferences file, opened by name in the constructor, with a boolean read
 * and a batched write of key-value pairs.
 */
package com.dalbelia.id_guardian.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes one SharedPreferences file.
 */
public class SharedPreferencesUtils {
    private final SharedPreferences sp;

    public SharedPreferencesUtils(Context context, String fileName) {
        sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    /**
     * Writes every value at once: a Boolean as a boolean, anything else as its string.
     */
    public void putValues(ContentValue... values) {
        SharedPreferences.Editor editor = sp.edit();
        // Example: ("isFirst", false) is stored with putBoolean, while an Integer 3 becomes the
        // string "3" and a null value becomes the string "null".
        for (ContentValue contentValue : values) {
            if (contentValue.value instanceof Boolean) {
                editor.putBoolean(contentValue.key, (Boolean) contentValue.value);
            } else {
                editor.putString(contentValue.key, String.valueOf(contentValue.value));
            }
        }
        // commit writes synchronously on the calling thread; its success result is ignored.
        // MyBannerService calls this from worker threads as well as the main thread.
        editor.commit();
    }

    /**
     * The fields are package-private so putValues reads them directly; there are no getters.
     */
    public static class ContentValue {
        String key;
        Object value;

        public ContentValue(String key, Object value) {
            this.key = key;
            this.value = value;
        }
    }
}
