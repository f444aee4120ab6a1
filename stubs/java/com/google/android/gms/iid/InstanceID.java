// Stand-in for play-services-iid 8.4.0's com.google.android.gms.iid.InstanceID (not served by any
// registry): one identity per install, and a registration token per sender and scope, both kept
// in the app's SharedPreferences so they stay the same across runs until the app data is cleared.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.UUID;

public class InstanceID {
    private static final String PREFS_NAME = "com.google.android.gms.appid";
    private static final String KEY_ID = "id";
    private static final String KEY_TOKEN_PREFIX = "token|";

    private static InstanceID instance;
    private final SharedPreferences store;

    private InstanceID(Context context) {
        this.store = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID(context.getApplicationContext());
        }
        return instance;
    }

    /** The install's identity, made on first use. */
    private String getId() {
        String id = store.getString(KEY_ID, null);
        if (id == null) {
            byte[] bytes = new byte[8];
            new SecureRandom().nextBytes(bytes);
            id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            store.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }

    /**
     * The token that lets the sender (authorizedEntity) reach this install for the given scope;
     * made on first request and returned unchanged afterwards.
     */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = KEY_TOKEN_PREFIX + authorizedEntity + "|" + scope;
        String token = store.getString(key, null);
        // Made locally, unlike Play services, which gets the token from its servers and can throw
        // IOException when that request fails.
        if (token == null) {
            token = getId() + ":" + UUID.randomUUID().toString().replace("-", "");
            store.edit().putString(key, token).commit();
        }
        return token;
    }
}
