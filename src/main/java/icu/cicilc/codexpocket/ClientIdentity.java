/*
 * Stamps each outgoing OkHttp request with client headers. These are a per-installation UUID
 * stored once in the "installation" preferences, the client type, the version name, the build code
 * and a fresh random UUID for each request.
 */
package icu.cicilc.codexpocket;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import okhttp3.Request;

final class ClientIdentity {
    static Request identify(Context context, Request request) {
        SharedPreferences prefs = context.getSharedPreferences("installation", Context.MODE_PRIVATE);
        String identifier;
        // Locking on the preferences object stops two threads from each generating and saving a
        // different first identifier.
        synchronized (prefs) {
            identifier = prefs.getString("id", "");
            if (identifier.isEmpty()) {
                identifier = UUID.randomUUID().toString();
                prefs.edit().putString("id", identifier).apply();
            }
        }
        return request.newBuilder()
                .header("X-Pocket-Client-Id", identifier)
                .header("X-Pocket-Client-Type", "android")
                .header("X-Pocket-Client-Version", BuildConfig.VERSION_NAME)
                .header("X-Pocket-Client-Build", Integer.toString(BuildConfig.VERSION_CODE))
                .header("X-Pocket-Use-Id", UUID.randomUUID().toString())
                .build();
    }
    private ClientIdentity() {}
}
