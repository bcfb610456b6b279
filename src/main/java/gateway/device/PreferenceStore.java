/*
 * Reads and writes long values in the private preferences file gateway_sdk. Each getInstance call
 * builds a new wrapper, but all of them use the same file.
 */
package gateway.device;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own values kept in SharedPreferences.
 */
public class PreferenceStore {

    private final SharedPreferences preferences;

    private PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("gateway_sdk", Context.MODE_PRIVATE);
    }

    public static PreferenceStore getInstance(Context context) {
        return new PreferenceStore(context);
    }

    /**
     * 0 when the key was never stored.
     */
    public long getLong(String key) {
        return preferences.getLong(key, 0L);
    }

    public void putLong(String key, long value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // later getLong already sees the new value.
        preferences.edit().putLong(key, value).apply();
    }
}
