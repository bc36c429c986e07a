// Stand-in for Google Play Services' InstanceID: registration tokens are made on the device (a random
// id per sender and scope, kept in the app's preferences) instead of by Google's servers.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFS = "instance_id";
    private final SharedPreferences m_prefs;

    private InstanceID(Context context) {
        m_prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = authorizedEntity + "/" + scope;
        String token = m_prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            m_prefs.edit().putString(key, token).apply();
        }
        return token;
    }
}
