/*
 * Finds the user's id once per process and caches it in a static field. resolve hands that cached
 * id straight to the callback.
 */
package com.pelrorio.adman;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * Finds the user's id once and keeps it: the device's ANDROID_ID, else a random UUID kept in the
 * app's preferences.
 */
public class UserIdResolver {
    private static final String PREFERENCES = "adman";
    private static final String KEY_USER_ID = "user_id";

    /**
     * Shared by every caller for the life of the process. Once set, it is never read again from
     * the system or the preferences.
     */
    private static UserId userId;

    public interface Callback {
        void onResolved(UserId userId);
    }

    /**
     * The callback runs synchronously on the caller's thread, before resolve returns.
     */
    public static void resolve(Context context, Callback callback) {
        callback.onResolved(get(context));
    }

    private static synchronized UserId get(Context context) {
        if (userId == null) {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // An empty ANDROID_ID is treated the same as a missing one.
            if (id == null || id.isEmpty()) {
                SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
                id = preferences.getString(KEY_USER_ID, null);
                if (id == null) {
                    id = UUID.randomUUID().toString();
                    // apply() writes in the background, while the cached userId serves this
                    // process right away.
                    preferences.edit().putString(KEY_USER_ID, id).apply();
                }
            }
            userId = new UserId(id);
        }
        return userId;
    }
}
