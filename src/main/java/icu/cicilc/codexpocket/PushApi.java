/*
 * Helpers for calling the push server of the current pairing. They build a bearer-authenticated
 * request from the pairing JSON, then execute it and parse the body as a JSON object. The client
 * is derived from the shared Pocket client, so it keeps those settings apart from its longer
 * timeouts.
 */
package icu.cicilc.codexpocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

final class PushApi {
    static final class AuthException extends IOException {
        AuthException() { super("电脑配对已失效，请重新配对"); }
    }
    static OkHttpClient http() {
        return PocketHttp.shared().client().newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
                .callTimeout(30, TimeUnit.SECONDS).build();
    }

    static String server(String value) {
        String server = value.trim();
        if (!server.endsWith("/")) server += "/";
        UpdatePolicy.https(server);
        return server;
    }

    static Request request(JSONObject pair, String path) throws Exception {
        if (!"pocket".equals(pair.optString("transport"))) {
            throw new IllegalArgumentException("请使用当前电脑配对");
        }
        return new Request.Builder()
                .url(server(pair.getString("server")) + path)
                .header("Authorization", "Bearer " + pair.getString("token"))
                .build();
    }

    static JSONObject json(OkHttpClient http, Request request) throws Exception {
        try (Response response = http.newCall(request).execute()) {
            // 401 and 403 are raised as AuthException, a distinct IOException subtype, separate
            // from the generic failure below.
            if (response.code() == 401 || response.code() == 403) {
                throw new AuthException();
            }
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("推送服务器暂时不可用");
            }
            try (InputStream input = response.body().byteStream()) {
                var output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The check runs before writing, so a body over 2 MiB fails without buffering
                    // the chunk that would exceed the limit.
                    if (output.size() + count > 2 * 1024 * 1024) {
                        throw new IOException("推送内容过大");
                    }
                    output.write(buffer, 0, count);
                }
                return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            }
        }
    }

    private PushApi() {}
}
