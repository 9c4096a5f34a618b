/*
 * Stand-in server, not part of the app: it replaces the paired relay server and the update
 * server, which this project does not rebuild. One HTTPS server on the JDK's own HttpsServer
 * answers, under /codex-pocket/, the relay paths the app calls (api/session, snapshot, reply,
 * reply-status, image, usage-balance, chat-controls, close), the attachment endpoint
 * (api/attachment), the push events (api/push/events) and the update manifest
 * (updates/latest.json) with the APK it names. Every answer is computed from the requests it got;
 * only the pairing token given at start is accepted.
 *
 * Start: java stubs/PocketStub.java PORT TOKEN KEYSTORE PASSWORD [APK VERSION_CODE VERSION_NAME]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request runs through one synchronized handler, so every in-memory map and the event list
 * are touched by one exchange at a time and are lost when the process ends. Paths under updates/
 * skip the token check; every other path needs the exact header "Bearer " plus the start token,
 * and all relay paths except api/session, api/push/events and api/attachment also need an
 * X-Pocket-Session value issued earlier by api/session and not yet closed, else 410. A reply
 * appends a user and an echoed assistant entry to its thread, stores a finished reply record and
 * adds a numbered push event, which snapshot, reply-status, usage-balance and push/events then
 * read back. Any exception inside the handler becomes a 400 whose error is the exception message.
 */
public final class PocketStub {
    private final HttpsServer server;
    private final String token;
    private final File apk;
    private final long versionCode;
    private final String versionName;
    private final Set<String> sessions = new HashSet<>();
    private final Map<String, JSONArray> threads = new HashMap<>();
    private final Map<String, JSONObject> replies = new HashMap<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final Map<String, JSONObject> attachments = new HashMap<>();
    private final Map<String, byte[]> attachmentBytes = new HashMap<>();

    public PocketStub(int port, String token, File keystore, String password, File apk,
            long versionCode, String versionName) throws Exception {
        this.token = token;
        this.apk = apk;
        this.versionCode = versionCode;
        this.versionName = versionName;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (var input = new FileInputStream(keystore)) { keys.load(input, password.toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        factory.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(factory.getKeyManagers(), null, new SecureRandom());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/codex-pocket/", this::handle);
        server.start();
    }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        new PocketStub(Integer.parseInt(args[0]), args[1], new File(args[2]), args[3],
                args.length > 4 ? new File(args[4]) : null,
                args.length > 5 ? Long.parseLong(args[5]) : 0, args.length > 6 ? args[6] : "");
        System.out.println("stand-in server on https://localhost:" + args[0] + "/codex-pocket/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring("/codex-pocket/".length());
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("updates/")) {
                updates(exchange, path.substring("updates/".length()));
                return;
            }
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, new JSONObject().put("error", "unauthorized"));
                return;
            }
            String session = exchange.getRequestHeaders().getFirst("X-Pocket-Session");
            switch (path) {
                case "api/session" -> {
                    String issued = UUID.randomUUID().toString().replace("-", "");
                    sessions.add(issued);
                    send(exchange, 201, new JSONObject().put("session", issued));
                }
                case "api/push/events" -> pushEvents(exchange);
                case "api/attachment" -> attachment(exchange, body);
                default -> {
                    if (session == null || !sessions.contains(session)) {
                        send(exchange, 410, new JSONObject().put("error", "session_gone"));
                        return;
                    }
                    relay(exchange, path.substring("api/".length()), session,
                            body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8)));
                }
            }
        } catch (Exception error) {
            try {
                send(exchange, 400, new JSONObject().put("error", String.valueOf(error.getMessage())));
            } catch (Exception ignored) {
            }
        }
    }

    private void relay(HttpExchange exchange, String path, String session, JSONObject request)
            throws Exception {
        switch (path) {
            case "snapshot" -> {
                JSONObject snapshot = new JSONObject().put("threads", new JSONObject(threads));
                String tag = "\"" + sha256(snapshot.toString().getBytes(StandardCharsets.UTF_8)) + "\"";
                exchange.getResponseHeaders().set("ETag", tag);
                if (tag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                    exchange.sendResponseHeaders(304, -1);
                    return;
                }
                send(exchange, 200, snapshot);
            }
            case "reply" -> {
                String thread = request.optString("thread_id", UUID.randomUUID().toString());
                String text = request.getString("text");
                String answer = "已收到：" + text;
                String replyId = UUID.randomUUID().toString();
                threads.computeIfAbsent(thread, key -> new JSONArray())
                        .put(new JSONObject().put("role", "user").put("text", text))
                        .put(new JSONObject().put("role", "assistant").put("text", answer));
                replies.put(replyId, new JSONObject().put("reply_id", replyId)
                        .put("thread_id", thread).put("status", "done").put("text", answer));
                events.add(new JSONObject().put("id", events.size() + 1).put("thread", thread)
                        .put("title", "Codex").put("body", answer));
                send(exchange, 202, new JSONObject().put("reply_id", replyId).put("thread_id", thread));
            }
            case "reply-status" -> {
                JSONObject reply = replies.get(request.optString("reply_id"));
                if (reply == null) send(exchange, 404, new JSONObject().put("error", "unknown_reply"));
                else send(exchange, 200, reply);
            }
            case "image" -> {
                for (String id : attachments.keySet()) {
                    if (!attachments.get(id).getString("sha256").equals(request.getString("image_id"))) continue;
                    send(exchange, 200, new JSONObject().put("image_id", request.getString("image_id"))
                            .put("size", request.getString("size"))
                            .put("data", Base64.getEncoder().encodeToString(attachmentBytes.get(id))));
                    return;
                }
                send(exchange, 404, new JSONObject().put("error", "unknown_image"));
            }
            case "usage-balance" -> send(exchange, 200, new JSONObject().put("replies", replies.size())
                    .put("limit", 1000).put("remaining", 1000 - replies.size()));
            case "chat-controls" -> send(exchange, 200, new JSONObject().put("controls", request));
            case "close" -> {
                sessions.remove(session);
                exchange.sendResponseHeaders(204, -1);
            }
            default -> send(exchange, 404, new JSONObject().put("error", "unknown_path"));
        }
    }

    private void pushEvents(HttpExchange exchange) throws Exception {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            String[] pair = part.split("=", 2);
            query.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        long after = Long.parseLong(query.getOrDefault("after", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        JSONArray found = new JSONArray();
        for (JSONObject event : events)
            if (event.getLong("id") > after && found.length() < limit) found.put(event);
        send(exchange, 200, new JSONObject().put("events", found));
    }

    /** A JSON list of ids asks which files are held; raw bytes with their meta store one. */
    private void attachment(HttpExchange exchange, byte[] body) throws Exception {
        String meta = exchange.getRequestHeaders().getFirst("X-Pocket-Attachment");
        if (meta == null) {
            JSONArray ids = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("ids");
            JSONArray held = new JSONArray();
            for (int index = 0; index < ids.length(); index++)
                if (attachments.containsKey(ids.getString(index))) held.put(attachments.get(ids.getString(index)));
            send(exchange, 200, new JSONObject().put("files", held));
            return;
        }
        JSONObject sent = new JSONObject(URLDecoder.decode(meta, StandardCharsets.UTF_8));
        JSONObject file = new JSONObject().put("id", sent.getString("id")).put("name", sent.getString("name"))
                .put("size", body.length).put("sha256", sha256(body)).put("kind", sent.getString("kind"));
        if (file.getLong("size") != sent.getLong("size") || !file.getString("sha256").equals(sent.getString("sha256"))) {
            send(exchange, 422, new JSONObject().put("error", "checksum_mismatch"));
            return;
        }
        attachments.put(file.getString("id"), file);
        attachmentBytes.put(file.getString("id"), body);
        send(exchange, 200, new JSONObject().put("file", file));
    }

    private void updates(HttpExchange exchange, String path) throws Exception {
        String apkName = "pocket-update-" + versionCode + ".apk";
        if (apk == null || !(path.equals("latest.json") || path.equals(apkName))) {
            send(exchange, 404, new JSONObject().put("error", "not_published"));
            return;
        }
        byte[] bytes = Files.readAllBytes(apk.toPath());
        if (path.equals(apkName)) {
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            return;
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        send(exchange, 200, new JSONObject().put("schema_version", 1)
                .put("package_id", "icu.cicilc.codexpocket").put("channel", "stable")
                .put("version_name", versionName).put("version_code", versionCode)
                .put("apk_url", "https://" + host + "/codex-pocket/updates/" + apkName)
                .put("sha256", sha256(bytes)).put("size_bytes", bytes.length).put("min_sdk", 28)
                .put("notes", "版本 " + versionName));
    }

    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }
}
