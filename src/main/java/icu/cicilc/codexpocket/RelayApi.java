/*
 * Builds and runs calls to the relay server for a fixed set of API paths. request checks the path,
 * method, pairing token, forwarded headers and body; client derives a per-path OkHttpClient with
 * its own timeouts and with redirects and connection retries turned off; execute runs the call,
 * polling a cancellation check while it reads, and response wraps the outcome in a JSON envelope
 * of code, body and headers.
 */
package icu.cicilc.codexpocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class RelayApi {
    static OkHttpClient client(OkHttpClient base, String path) {
        return client(base,path,false);
    }

    static OkHttpClient client(OkHttpClient base, String path, boolean durable) {
        // Durable replies are polled, so each attempt gives up quickly.
        if (durable && (path.equals("reply")||path.equals("reply-status")))
            return base.newBuilder().connectTimeout(1800, TimeUnit.MILLISECONDS)
                    .readTimeout(1800, TimeUnit.MILLISECONDS).callTimeout(1800,TimeUnit.MILLISECONDS)
                    .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
                    .build();
        // Reads wait 70 s for reply and chat-controls, 30 s for image and usage-balance and 10 s
        // otherwise, and the whole call gets 10 s more, so image, for example, allows a 40 s call.
        int seconds=path.equals("reply")||path.equals("chat-controls")?70:
                path.equals("image")||path.equals("usage-balance")?30:10;
        return base.newBuilder().connectTimeout(10,TimeUnit.SECONDS)
                .readTimeout(seconds,TimeUnit.SECONDS).callTimeout(seconds+10,TimeUnit.SECONDS)
                .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
                .build();
    }

    static Request request(String server, String token, String path, JSONObject request)
            throws Exception {
        String method=request.optString("method","POST");
        // Only the listed paths are accepted; snapshot and usage-balance must be GET and every
        // other path POST, so a GET close or a POST snapshot is rejected.
        if (!Arrays.asList("session","snapshot","close","reply","reply-status","image",
                "usage-balance","chat-controls").contains(path) ||
                (!path.equals("snapshot")&&!path.equals("usage-balance")?
                        !method.equals("POST"):!method.equals("GET")))
            throw new IOException("请求格式无效");
        // An empty server, or a token that is not 32 to 256 letters, digits, underscores or
        // hyphens, means the device is not paired.
        if (server.isEmpty() || !token.matches("[A-Za-z0-9_-]{32,256}"))
            throw new IOException("尚未配对电脑");
        UpdatePolicy.https(server);
        Request.Builder builder=new Request.Builder().url(server+"api/"+path)
                .header("Authorization","Bearer "+token).header("Accept-Encoding","gzip");
        JSONObject headers=request.optJSONObject("headers");
        // Each header is forwarded only for its own paths and only with an exact value; anything
        // else is dropped silently, except a malformed session, which fails the whole request.
        if (headers!=null) {
            if (Arrays.asList("session","snapshot","reply","reply-status","chat-controls").contains(path)&&
                    "durable-v1".equals(headers.optString("X-Pocket-Accept")))
                builder.header("X-Pocket-Accept","durable-v1");
            if (path.equals("reply-status")&&
                    "archive-failure".equals(headers.optString("X-Pocket-Receipt-Action")))
                builder.header("X-Pocket-Receipt-Action","archive-failure");
            String requested=headers.optString("X-Pocket-Initial-Snapshot");
            if (path.equals("session")&&(requested.equals("1")||requested.equals("index")))
                builder.header("X-Pocket-Initial-Snapshot",requested);
            String session=headers.optString("X-Pocket-Session","");
            if (!session.isEmpty()) {
                if (!session.matches("[A-Za-z0-9_-]{16,128}")) throw new IOException();
                builder.header("X-Pocket-Session",session);
            }
            String match=headers.optString("If-None-Match","");
            // Only a quoted 64-digit lowercase hex tag is forwarded, which lets the server answer
            // 304; execute then returns an empty body with the ETag.
            if (match.matches("\"[a-f0-9]{64}\"")) builder.header("If-None-Match",match);
        }
        String text=request.isNull("body")?"":request.optString("body","");
        // OkHttp refuses a POST without a body, so POST starts with an empty one, while GET keeps
        // null.
        RequestBody body=method.equals("POST")?RequestBody.create(new byte[0],null):null;
        if (!text.isEmpty()) {
            if (!Arrays.asList("reply","reply-status","image","chat-controls").contains(path))
                throw new IOException();
            byte[] bytes=text.getBytes(StandardCharsets.UTF_8);
            // Limits count UTF-8 bytes: 1024 for image and 65536 for the other paths.
            if (bytes.length>(path.equals("image")?1024:65536)) throw new IOException();
            if (path.equals("image")) {
                JSONObject control=new JSONObject(text);
                // The image body must be a JSON object with exactly these three keys; an extra key
                // changes the length, and text that is not JSON throws while parsing.
                if (control.length()!=3 ||
                        !control.optString("thread_id").matches("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}") ||
                        !control.optString("image_id").matches("[a-f0-9]{64}") ||
                        !Arrays.asList("preview","full").contains(control.optString("size")))
                    throw new IOException();
            }
            body=RequestBody.create(bytes,MediaType.get("application/json"));
        }
        return builder.method(method,body).build();
    }

    static JSONObject execute(Call call, BooleanSupplier cancelled) throws Exception {
        // Cancellation is checked once the response arrives and again for every chunk read, and
        // shows up as InterruptedIOException.
        try(Response response=call.execute()) {
            if (cancelled.getAsBoolean()) throw new InterruptedIOException();
            int code=response.code();
            if (code<200||code>599) throw new IOException();
            // 204 and 304 carry no body, so an empty string is returned with any ETag kept.
            if (code==204||code==304) return response(code,"",response.header("ETag"));
            if (response.body()==null) return response(code,"{}",null);
            // Because Accept-Encoding is set by hand, OkHttp leaves the body compressed, and it is
            // unzipped here only when the server reports gzip.
            try(InputStream raw=response.body().byteStream();
                    InputStream input="gzip".equalsIgnoreCase(response.header("Content-Encoding"))?
                            new GZIPInputStream(raw):raw;
                    ByteArrayOutputStream output=new ByteArrayOutputStream()) {
                byte[] buffer=new byte[8192];
                int read;
                while((read=input.read(buffer))!=-1) {
                    if (cancelled.getAsBoolean()) throw new InterruptedIOException();
                    // The 8 MiB cap, 8388608 bytes, applies after unzipping and is checked before
                    // each write.
                    if (output.size()+read>8*1024*1024) throw new IOException("对话内容过大");
                    output.write(buffer,0,read);
                }
                return response(code,output.toString(StandardCharsets.UTF_8.name()),
                        response.header("ETag"));
            }
        }
    }

    /**
     * Content-Type is always reported as JSON whatever the server sent; ETag is added only when
     * known.
     */
    static JSONObject response(int code, String body, String tag) throws Exception {
        JSONObject headers=new JSONObject().put("Content-Type","application/json");
        if (tag!=null) headers.put("ETag",tag);
        return new JSONObject().put("code",code).put("body",body).put("headers",headers);
    }

    private RelayApi() {}
}
