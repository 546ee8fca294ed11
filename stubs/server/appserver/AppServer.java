package appserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app server (which can't be had): one small HTTP server on 127.0.0.1, data in
 * memory, seeded from stubs/server/seed.json. It answers the app's calls as the app expects them:
 * {@code <server.url><action>} with the fields appId, ts, sign, params (JSON) and token, as a query
 * string (GET) or a form (POST); the reply is {@code {code, message, data}}, code 1 on success.
 * The sign and the token are checked. Files uploaded through the qiniu stand-in (POST /upload) and
 * the seeded files (seed.json's "files": key to text content) are served under /files/.
 */
public class AppServer {

    /** The app's API credentials, as http/Constants.java sends them. */
    static final String APP_ID = "YOUR_APP_ID";
    static final String ACCESS_KEY = "YOUR_ACCESS_KEY";

    private static final String API_PATH = "/t/";
    private static final String SEED_FILE = "stubs/server/seed.json";
    private static AppServer sInstance;

    /** One action of the API; it returns the reply's data, or throws Refusal. */
    public interface Endpoint {
        Object handle(Call call) throws Refusal;
    }

    /** A refusal: the reply carries code 0 and this message. */
    public static class Refusal extends Exception {
        public Refusal(String message) {
            super(message);
        }
    }

    /** One call: the action's params and the signed-in teacher (null for the open actions). */
    public static class Call {
        public final String action;
        public final JsonObject params;
        public final JsonObject user;

        Call(String action, JsonObject params, JsonObject user) {
            this.action = action;
            this.params = params;
            this.user = user;
        }

        public String str(String name) {
            JsonElement e = params.get(name);
            return e == null || e.isJsonNull() ? "" : e.getAsString();
        }

        public int num(String name, int defValue) {
            String s = str(name);
            return s.isEmpty() ? defValue : (int) Double.parseDouble(s);
        }

        public String userId() {
            return user.get("user_id").getAsString();
        }
    }

    private final HttpServer http;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Set<String> open = new HashSet<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Set<String> uploadTokens = Collections.synchronizedSet(new HashSet<String>());
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** The data: collections (JSON arrays) and records by name. */
    public JsonObject db;

    private AppServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext(API_PATH, this::serveApi);
        http.createContext("/upload", this::serveUpload);
        http.createContext("/files/", this::serveFile);
        AuthApi.register(this);
        CommonApi.register(this);
        MainApi.register(this);
        CourseApi.register(this);
        ProfileApi.register(this);
        MoneyApi.register(this);
        AskingApi.register(this);
        TimelineApi.register(this);
        reset();
        http.start();
    }

    /**
     * The one server of this JVM, started on a free port at the first call; the app's settings
     * (system properties server.url and qiniu.upload.url) point at it.
     */
    public static synchronized AppServer get() {
        if (sInstance == null) {
            try {
                sInstance = new AppServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("server.url", sInstance.url(API_PATH));
            System.setProperty("qiniu.upload.url", sInstance.url("/upload"));
        }
        return sInstance;
    }

    /** Forgets every change and reads the seed again. */
    public synchronized void reset() {
        try {
            String seed = new String(Files.readAllBytes(Paths.get(SEED_FILE)), StandardCharsets.UTF_8);
            db = new JsonParser().parse(seed.replace("{base}", url(""))).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        files.clear();
        // seed.json's "files": key -> text content, served under /files/<key>
        if (db.has("files")) {
            for (Map.Entry<String, JsonElement> file : db.remove("files").getAsJsonObject().entrySet()) {
                files.put(file.getKey(), file.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
            }
        }
        uploadTokens.clear();
        log.clear();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    public void on(String action, Endpoint endpoint) {
        endpoints.put(action, endpoint);
    }

    /** An action that needs no signed-in teacher. */
    public void onOpen(String action, Endpoint endpoint) {
        on(action, endpoint);
        open.add(action);
    }

    /** The server's log: every call, and the text messages it "sends" (the SMS stand-in). */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    void log(String line) {
        log.add(line);
        System.out.println("[app server] " + line);
    }

    public JsonArray list(String name) {
        if (!db.has(name)) {
            db.add(name, new JsonArray());
        }
        return db.getAsJsonArray(name);
    }

    /** The first record of a collection whose field equals value, or null. */
    public JsonObject find(String collection, String field, String value) {
        for (JsonElement e : list(collection)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(value)) {
                return o;
            }
        }
        return null;
    }

    /** The records of a collection whose field equals value. */
    public JsonArray where(String collection, String field, String value) {
        JsonArray result = new JsonArray();
        for (JsonElement e : list(collection)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(value)) {
                result.add(o);
            }
        }
        return result;
    }

    /** The page the call asks for with start and offset (the whole list without them). */
    public static JsonArray page(JsonArray all, Call call) {
        int start = Math.max(0, call.num("start", 0));
        int end = Math.min(all.size(), start + Math.max(0, call.num("offset", all.size())));
        JsonArray result = new JsonArray();
        for (int i = start; i < end; i++) {
            result.add(all.get(i));
        }
        return result;
    }

    /** A new id for a collection: one more than the largest numeric id there. */
    public String nextId(String collection, String field) {
        long max = 0;
        for (JsonElement e : list(collection)) {
            try {
                max = Math.max(max, Long.parseLong(e.getAsJsonObject().get(field).getAsString()));
            } catch (RuntimeException ignored) {
                // a non-numeric id doesn't take part
            }
        }
        return Long.toString(max + 1);
    }

    public String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** An upload token the qiniu stand-in's uploads must carry. */
    public String newUploadToken() {
        String token = "upload-" + newToken();
        uploadTokens.add(token);
        return token;
    }

    /** A file uploaded or served here, by key. */
    public byte[] file(String key) {
        return files.get(key);
    }

    public void putFile(String key, byte[] content) {
        files.put(key, content);
    }

    public String fileUrl(String key) {
        return url("/files/" + key);
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void serveApi(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring(API_PATH.length());
        Map<String, String> fields = parseForm(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            fields.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        }
        String paramsJson = fields.containsKey("params") ? fields.get("params") : "{}";
        JsonObject reply = new JsonObject();
        try {
            Endpoint endpoint = endpoints.get(action);
            if (endpoint == null) {
                throw new Refusal("未知的接口: " + action);
            }
            String sign = md5(APP_ID + ACCESS_KEY + fields.get("ts") + md5(paramsJson));
            if (!APP_ID.equals(fields.get("appId")) || !sign.equals(fields.get("sign"))) {
                throw new Refusal("签名错误");
            }
            JsonObject params = new JsonParser().parse(paramsJson).getAsJsonObject();
            Object data;
            synchronized (this) {
                JsonObject user = null;
                if (!open.contains(action)) {
                    user = find("users", "token", String.valueOf(fields.get("token")));
                    if (user == null || fields.get("token").isEmpty()) {
                        throw new Refusal("登录已失效，请重新登录");
                    }
                }
                log(exchange.getRequestMethod() + " " + action + " " + paramsJson);
                data = endpoint.handle(new Call(action, params, user));
            }
            reply.addProperty("code", 1);
            reply.addProperty("message", data instanceof Message ? ((Message) data).text : "操作成功");
            reply.add("data", toJson(data instanceof Message ? ((Message) data).data : data));
        } catch (Refusal refusal) {
            log("refused " + action + ": " + refusal.getMessage());
            reply.addProperty("code", 0);
            reply.addProperty("message", refusal.getMessage());
            reply.add("data", JsonNull.INSTANCE);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply.addProperty("code", 0);
            reply.addProperty("message", "服务器错误: " + e);
            reply.add("data", JsonNull.INSTANCE);
        }
        send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A reply with its own success message. */
    public static class Message {
        final String text;
        final Object data;

        public Message(String text, Object data) {
            this.text = text;
            this.data = data;
        }
    }

    private static JsonElement toJson(Object data) {
        if (data == null) {
            return JsonNull.INSTANCE;
        }
        if (data instanceof JsonElement) {
            return (JsonElement) data;
        }
        if (data instanceof String) {
            return new JsonPrimitive((String) data);
        }
        if (data instanceof Number) {
            return new JsonPrimitive((Number) data);
        }
        return new Gson().toJsonTree(data);
    }

    /** The qiniu stand-in's upload: POST /upload?key=..&token=.. with the file's bytes. */
    private void serveUpload(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String key = query.get("key");
        JsonObject reply = new JsonObject();
        int status;
        if (key == null || key.isEmpty() || !uploadTokens.contains(query.get("token"))) {
            status = 401;
            reply.addProperty("error", "bad token or key");
        } else {
            files.put(key, body);
            log("upload " + key + " (" + body.length + " bytes)");
            status = 200;
            reply.addProperty("key", key);
            reply.addProperty("hash", md5(new String(body, StandardCharsets.ISO_8859_1)));
        }
        send(exchange, status, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String key = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/files/".length()), "UTF-8");
        byte[] content = files.get(key);
        if (content == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/octet-stream", content);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // one request a connection: the app's pooled client never reuses one the server has let go
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return result;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            result.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return result;
    }
}
