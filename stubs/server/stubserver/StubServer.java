/*
 * Stand-in for the StartFilm API server (the product's own backend, which can't be had here).
 * Java 17 on the JDK's com.sun.net.httpserver with Gson; state in memory, seeded from catalogue.json beside
 * this file. Every answer comes from that state and the request. Tests start it in-process on a free
 * loopback port (StubServer.start(0)); `main` starts it for the README's start command.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {
    public static final Path DATA = Path.of("stubs/server/catalogue.json");

    private final HttpServer http;
    /** The catalogue and settings: "config", "tags_config", ... */
    public JsonObject data;
    /** Logger events received (GET /logger/event), each as its query parameters. */
    public final List<Map<String, String>> events = new CopyOnWriteArrayList<>();
    private final Map<String, JsonObject> accountsByToken = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> accountsByDevice = new ConcurrentHashMap<>();
    private final Map<String, String[]> failures = new ConcurrentHashMap<>();

    private StubServer(int port) throws IOException {
        data = JsonParser.parseString(Files.readString(DATA)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StartFilm stub server at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Back to the data file's state, no failures pending. */
    public void reset() throws IOException {
        data = JsonParser.parseString(Files.readString(DATA)).getAsJsonObject();
        failures.clear();
    }

    /** The next request to this path is answered with this HTTP error and message. */
    public void failNext(String path, int code, String message) {
        failures.put(path, new String[]{String.valueOf(code), message});
    }

    public JsonObject accountByDevice(String deviceId) {
        return accountsByDevice.get(deviceId);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        JsonObject body = readBody(ex);
        String[] failure = failures.remove(path);
        if (failure != null) {
            send(ex, Integer.parseInt(failure[0]), error(failure[1]));
            return;
        }
        JsonObject account = accountsByToken.get(String.valueOf(query.get("auth_token")));
        String route = ex.getRequestMethod() + " " + path;
        try {
            switch (route) {
                case "GET /mobile/config" -> send(ex, 200, data.get("config"));
                case "GET /account/tags/config" -> send(ex, 200, data.get("tags_config"));
                case "POST /auth/device/login" -> send(ex, 200, deviceLogin(body));
                case "POST /account/tags/add", "DELETE /account/tags/remove" -> {
                    if (account == null) {
                        send(ex, 401, error("Unauthorized"));
                        return;
                    }
                    send(ex, 200, changeTags(account, body.getAsJsonArray("tags"), route.startsWith("POST")));
                }
                case "GET /logger/event" -> {
                    events.add(query);
                    send(ex, 200, new com.google.gson.JsonPrimitive(String.valueOf(events.size())));
                }
                default -> send(ex, 404, error("Not found: " + route));
            }
        } catch (BadRequest e) {
            send(ex, 400, error(e.getMessage()));
        }
    }

    private JsonObject deviceLogin(JsonObject body) {
        String deviceId = body.get("device_id").getAsString();
        JsonObject account = accountsByDevice.computeIfAbsent(deviceId, id -> {
            JsonObject created = new JsonObject();
            created.addProperty("_id", "acc" + UUID.randomUUID().toString().replace("-", ""));
            created.addProperty("type", "virtual");
            created.addProperty("device_name", body.get("device_name").getAsString());
            created.add("tags", new JsonArray());
            return created;
        });
        return session(account);
    }

    private JsonObject session(JsonObject account) {
        String token = UUID.randomUUID().toString();
        accountsByToken.put(token, account);
        JsonObject answer = new JsonObject();
        answer.addProperty("auth_token", token);
        answer.add("account", account);
        return answer;
    }

    /** Tags are the experiments' initialization and group tags of the tags config. */
    private JsonArray changeTags(JsonObject account, JsonArray tags, boolean add) {
        JsonArray accountTags = account.getAsJsonArray("tags");
        for (JsonElement tag : tags) {
            if (!knownTag(tag.getAsString()))
                throw new BadRequest("Unknown tag " + tag.getAsString());
            accountTags.remove(tag);
            if (add)
                accountTags.add(tag);
        }
        return accountTags;
    }

    private boolean knownTag(String tag) {
        for (JsonElement experiment : data.getAsJsonArray("tags_config")) {
            JsonObject e = experiment.getAsJsonObject();
            if (e.has("initialization_tag") && e.get("initialization_tag").getAsString().equals(tag))
                return true;
            for (JsonElement group : e.getAsJsonArray("group_tags"))
                if (group.getAsJsonObject().get("name").getAsString().equals(tag))
                    return true;
        }
        return false;
    }

    private static JsonObject readBody(HttpExchange ex) throws IOException {
        JsonElement body = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
        return body.isJsonObject() ? body.getAsJsonObject() : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return params;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        return error;
    }

    private static void send(HttpExchange ex, int code, JsonElement answer) throws IOException {
        byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class BadRequest extends RuntimeException {
        BadRequest(String message) {
            super(message);
        }
    }
}
