/*
 * Stand-in for the StartFilm API server (the product's own backend, which can't be had here).
 * Java 17 on the JDK's com.sun.net.httpserver with Gson; state in memory, seeded from catalogue.json beside
 * this file. Every answer comes from that state and the request. Tests start it in-process on a free
 * loopback port (StubServer.start(0)); `main` starts it for the README's start command.
 * This class keeps accounts, tokens, profiles, subscriptions and the logger; Catalogue answers the content.
 */
package stubserver;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {
    public static final Path DATA = Path.of("stubs/server/catalogue.json");
    private static final long DAY = 24 * 3600;

    private final HttpServer http;
    private final Catalogue catalogue = new Catalogue(this);
    /** The data file's state: "config", "tags_config", "accounts", the catalogue, ... */
    public JsonObject data;
    /** Logger events received (GET /logger/event), each as its query parameters. */
    public final List<Map<String, String>> events = new CopyOnWriteArrayList<>();
    /** Every request received, as "METHOD path". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** FCM tokens received, by device id. */
    public final Map<String, String> fcmTokens = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> accountsByToken = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> accountsByDevice = new ConcurrentHashMap<>();
    private final Map<String, String[]> failures = new ConcurrentHashMap<>();
    private final Map<String, String> purchases = new ConcurrentHashMap<>();
    private final Set<String> coupons = ConcurrentHashMap.newKeySet();

    private StubServer(int port) throws IOException {
        reset();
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

    /** The next request to this path is answered with this HTTP error and a page that is not JSON (a proxy's). */
    public void failNextWithPage(String path, int code, String page) {
        failures.put(path, new String[]{String.valueOf(code), null, page});
    }

    /** A Google Play purchase token the store would confirm, for this subscription. */
    public void registerPurchase(String token, String googleplayId) {
        purchases.put(token, googleplayId);
    }

    /** A promo code that grants a subscription once. */
    public void registerCoupon(String code) {
        coupons.add(code);
    }

    public JsonObject accountByDevice(String deviceId) {
        return accountsByDevice.get(deviceId);
    }

    public JsonObject accountByEmail(String email) {
        for (JsonElement a : data.getAsJsonArray("accounts"))
            if (email.equals(str(a.getAsJsonObject(), "email")))
                return a.getAsJsonObject();
        return null;
    }

    /** The profile the account has selected (its main profile until one is selected). */
    public JsonObject profile(JsonObject account) {
        return profileById(account, str(account, "current_profile"));
    }

    public JsonObject profileById(JsonObject account, String id) {
        for (JsonElement p : profiles(account))
            if (p.getAsJsonObject().get("_id").getAsString().equals(id))
                return p.getAsJsonObject();
        return profiles(account).get(0).getAsJsonObject();
    }

    /** An active subscription: one whose access date is still ahead. */
    public boolean subscribed(JsonObject account) {
        for (JsonElement s : account.getAsJsonArray("subscriptions"))
            if (s.getAsJsonObject().get("access_date").getAsLong() > now())
                return true;
        return false;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestMethod() + " " + path);
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        JsonObject body = readBody(ex);
        String[] failure = failures.remove(path);
        if (failure != null) {
            send(ex, Integer.parseInt(failure[0]), failure.length > 2 ? new JsonPrimitive(failure[2]) : error(failure[1]));
            return;
        }
        if (path.startsWith("/media/") && data.getAsJsonObject("media").has(path.substring(7))) {
            byte[] media = data.getAsJsonObject("media").get(path.substring(7)).getAsString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, media.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(media);
            }
            return;
        }
        JsonObject account = accountsByToken.get(String.valueOf(query.get("auth_token")));
        try {
            JsonElement answer = answer(ex.getRequestMethod(), path, query, body, account);
            if (answer == null)
                answer = catalogue.answer(ex.getRequestMethod(), path, query, body, account);
            if (answer == null)
                throw new HttpError(404, "Not found: " + path);
            send(ex, 200, answer);
        } catch (HttpError e) {
            send(ex, e.code, error(e.getMessage()));
        }
    }

    private JsonElement answer(String method, String path, Map<String, String> query, JsonObject body, JsonObject account) {
        String route = method + " " + path;
        switch (route) {
            case "GET /mobile/config":
                return data.get("config");
            case "GET /account/tags/config":
                return data.get("tags_config");
            case "GET /remote_config":
                return data.get("remote_config");
            case "GET /logger/event":
                events.add(query);
                return new JsonPrimitive(String.valueOf(events.size()));
            case "POST /auth/device/login":
                return session(accountsByDevice.computeIfAbsent(str(body, "device_id"), id -> newAccount("virtual", body)));
            case "POST /auth/email/login":
                return login(accountByEmail(str(body, "email")), str(body, "password"), "Invalid email or password", body);
            case "POST /auth/phone/login":
                return login(accountByPhone(str(body, "phone")),
                        new String(Base64.getDecoder().decode(str(body, "password")), StandardCharsets.UTF_8), "Invalid phone or password", body);
            case "POST /auth/email/register":
                return register(body);
            case "POST /auth/password/reset":
                if (accountByEmail(str(body, "email")) == null)
                    throw new HttpError(404, "User not found");
                return message("Password reset link sent to " + str(body, "email"));
            case "POST /auth/google/login":
            case "POST /auth/facebook/login":
                throw new HttpError(400, path.contains("google") ? "GOOGLE_ERROR" : "FB_ERROR");
            default:
                break;
        }
        if (!path.startsWith("/account/") && !path.startsWith("/auth/") && !path.startsWith("/profile") && !path.startsWith("/avatars")
                && !path.startsWith("/support/") && !path.startsWith("/billing/") && !path.startsWith("/coupon/"))
            return null;
        if (account == null)
            throw new HttpError(401, "Unauthorized");
        JsonObject profile = profile(account);
        switch (route) {
            case "POST /auth/refresh":
                return session(account);
            case "PUT /auth/email/change":
                if (!str(body, "password").equals(str(account, "password")))
                    throw new HttpError(400, "Invalid password");
                if (accountByEmail(str(body, "email_new")) != null)
                    throw new HttpError(400, "User has already been registered");
                account.addProperty("email", str(body, "email_new"));
                return withMessage(accountView(account), "E-mail изменён на " + str(body, "email_new"));
            case "POST /account/tags/add":
            case "DELETE /account/tags/remove":
                return changeTags(account, body.getAsJsonArray("tags"), method.equals("POST"));
            case "GET /account/person":
                return accountView(account);
            case "POST /account/person":
                return changePerson(account, body);
            case "POST /account/gdpr/update":
                account.addProperty("status_gdpr", body.get("status_gdpr").getAsBoolean() ? 1 : 0);
                return new JsonPrimitive(account.get("status_gdpr").toString());
            case "GET /account/devices":
                return account.get("devices");
            case "GET /account/subscriptions":
                return account.get("subscriptions");
            case "POST /account/notify/save_fcm_token":
                fcmTokens.put(str(body, "device_id"), str(body, "fcm_token"));
                return message("Token of " + str(body, "device_id") + " saved");
            case "GET /support/email":
                return data.getAsJsonObject("support").get("email");
            case "GET /support/phone":
                return data.getAsJsonObject("support").get("phone");
            case "GET /avatars":
                return data.getAsJsonObject("avatars").get(Boolean.parseBoolean(query.get("for_kids")) ? "kids" : "adults");
            case "GET /profile/list":
                return profiles(account);
            case "GET /profile":
                return profileView(profile);
            case "POST /profile":
                return profileView(addProfile(account, body, false));
            case "PUT /profile":
                JsonObject edited = ownProfile(account, str(body, "profile_id"));
                edited.add("fullname", body.get("fullname"));
                edited.add("avatar", body.get("avatar"));
                edited.add("child", body.get("child"));
                return profileView(edited);
            case "POST /profile/select":
                account.addProperty("current_profile", ownProfile(account, str(body, "profile_id")).get("_id").getAsString());
                return profileView(profile(account));
            case "POST /profile/history/playback/":
                JsonObject viewed = new JsonObject();
                viewed.add("position", body.get("position"));
                viewed.addProperty("time", System.nanoTime());
                ownProfile(account, str(body, "profile_id")).getAsJsonObject("history").add(str(body, "content_id"), viewed);
                return message("Position saved");
            case "GET /billing/subscriptions":
                return billingOffers(account);
            case "POST /billing/signup/android":
            case "POST /auth/android":
                String googleplayId = purchases.remove(str(body, "token"));
                if (googleplayId == null || !googleplayId.equals(str(body, "googleplay_id")))
                    throw new HttpError(400, "Purchase not confirmed");
                subscribe(account, googleplayId);
                return accountView(account);
            case "POST /coupon/activate":
                return activateCoupon(account, str(body, "coupon_code"));
            default:
                break;
        }
        String[] parts = path.split("/");
        if (path.startsWith("/profile/favorites/")) {
            JsonArray favorites = ownProfile(account, parts[3]).getAsJsonArray("favorites");
            if (method.equals("GET"))
                return null; // the catalogue lists them
            JsonPrimitive product = new JsonPrimitive(str(body, "product_id"));
            favorites.remove(product);
            if (method.equals("POST"))
                favorites.add(product);
            return favorites;
        }
        if (method.equals("GET") && path.startsWith("/profile/history/playback/")) {
            JsonObject position = ownProfile(account, parts[4]).getAsJsonObject("history").getAsJsonObject(parts[5]);
            return position == null ? new JsonPrimitive(0) : position.get("position");
        }
        if (path.startsWith("/profile/")) {
            JsonObject target = ownProfile(account, parts[2]);
            if (method.equals("DELETE")) {
                if (target.get("main").getAsBoolean())
                    throw new HttpError(400, "Main profile can not be deleted");
                profiles(account).remove(target);
                return message("Profile deleted");
            }
            return profileView(target);
        }
        return null;
    }

    // accounts

    private JsonObject newAccount(String type, JsonObject body) {
        JsonObject account = new JsonObject();
        account.addProperty("_id", "acc" + UUID.randomUUID().toString().replace("-", ""));
        account.addProperty("type", type);
        account.addProperty("date_created", now());
        account.addProperty("country_code", data.get("country_code").getAsString());
        account.addProperty("status_gdpr", -1);
        account.add("tags", new JsonArray());
        account.add("subscriptions", new JsonArray());
        account.add("devices", new JsonArray());
        account.add("profiles", new JsonArray());
        addDevice(account, body);
        JsonObject main = new JsonObject();
        main.addProperty("fullname", data.get("main_profile_name").getAsString());
        main.add("avatar", data.getAsJsonObject("avatars").getAsJsonArray("adults").get(0));
        main.addProperty("child", false);
        addProfile(account, main, true);
        return account;
    }

    private JsonObject register(JsonObject body) {
        String email = str(body, "email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new HttpError(400, "Email has wrong format");
        if (accountByEmail(email) != null)
            throw new HttpError(400, "User has already been registered");
        JsonObject account = newAccount("email", body);
        account.addProperty("email", email);
        account.addProperty("password", str(body, "password"));
        account.addProperty("status_gdpr", body.get("status_gdpr").getAsBoolean() ? 1 : 0);
        data.getAsJsonArray("accounts").add(account);
        return session(account);
    }

    private JsonObject login(JsonObject account, String password, String refusal, JsonObject body) {
        if (account == null)
            throw new HttpError(404, "User not found");
        if (!password.equals(str(account, "password")))
            throw new HttpError(400, refusal);
        addDevice(account, body);
        return session(account);
    }

    private JsonObject accountByPhone(String phone) {
        for (JsonElement a : data.getAsJsonArray("accounts"))
            if (phone != null && phone.equals(str(a.getAsJsonObject(), "phone")))
                return a.getAsJsonObject();
        return null;
    }

    private void addDevice(JsonObject account, JsonObject body) {
        JsonArray devices = account.getAsJsonArray("devices");
        for (JsonElement d : devices)
            if (d.getAsJsonObject().get("device_id").getAsString().equals(str(body, "device_id"))) {
                d.getAsJsonObject().addProperty("last_use", now());
                return;
            }
        JsonObject device = new JsonObject();
        device.addProperty("device_id", str(body, "device_id"));
        device.addProperty("name", body.has("device_name") ? str(body, "device_name") : str(body, "device_type"));
        device.addProperty("last_use", now());
        devices.add(device);
    }

    private JsonObject session(JsonObject account) {
        String token = UUID.randomUUID().toString();
        accountsByToken.put(token, account);
        JsonObject answer = new JsonObject();
        answer.addProperty("auth_token", token);
        answer.add("account", accountView(account));
        return answer;
    }

    /** The account as the app sees it: no password, the selected profile. */
    private JsonObject accountView(JsonObject account) {
        JsonObject view = account.deepCopy();
        view.remove("password");
        view.remove("profiles");
        view.add("profile", profileView(profile(account)));
        return view;
    }

    /** Name, gender (male/female) and birthday (dd-MM-yyyy, kept as yyyy-MM-ddT00:00:00); the answer names what changed. */
    private JsonObject changePerson(JsonObject account, JsonObject body) {
        List<String> changed = new ArrayList<>();
        if (str(body, "gender") != null && !str(body, "gender").matches("male|female"))
            throw new HttpError(400, "Gender has wrong format");
        if (str(body, "birthday") != null) {
            String[] date = str(body, "birthday").split("-");
            if (!str(body, "birthday").matches("\\d{2}-\\d{2}-\\d{4}"))
                throw new HttpError(400, "Birthday has wrong format");
            account.addProperty("birthday", date[2] + "-" + date[1] + "-" + date[0] + "T00:00:00");
            changed.add("дата рождения");
        }
        if (str(body, "name") != null) {
            account.addProperty("name", str(body, "name"));
            changed.add("имя");
        }
        if (str(body, "gender") != null) {
            account.addProperty("gender", str(body, "gender"));
            changed.add("пол");
        }
        return withMessage(accountView(account), "Сохранено: " + String.join(", ", changed));
    }

    private static JsonObject withMessage(JsonObject answer, String text) {
        answer.addProperty("message", text);
        return answer;
    }

    private JsonArray changeTags(JsonObject account, JsonArray tags, boolean add) {
        JsonArray accountTags = account.getAsJsonArray("tags");
        for (JsonElement tag : tags) {
            if (!knownTag(tag.getAsString()))
                throw new HttpError(400, "Unknown tag " + tag.getAsString());
            accountTags.remove(tag);
            if (add)
                accountTags.add(tag);
        }
        return accountTags;
    }

    /** Tags are the experiments' initialization and group tags of the tags config. */
    private boolean knownTag(String tag) {
        for (JsonElement experiment : data.getAsJsonArray("tags_config")) {
            JsonObject e = experiment.getAsJsonObject();
            if (tag.equals(str(e, "initialization_tag")))
                return true;
            for (JsonElement group : e.getAsJsonArray("group_tags"))
                if (tag.equals(str(group.getAsJsonObject(), "name")))
                    return true;
        }
        return false;
    }

    // profiles: one main per account, the others created by the user (children among them)

    private static JsonArray profiles(JsonObject account) {
        return account.getAsJsonArray("profiles");
    }

    private JsonObject addProfile(JsonObject account, JsonObject body, boolean main) {
        if (str(body, "fullname") == null || str(body, "fullname").isBlank())
            throw new HttpError(400, "Profile name is empty");
        JsonObject profile = new JsonObject();
        profile.addProperty("_id", "prof" + UUID.randomUUID().toString().replace("-", ""));
        profile.add("fullname", body.get("fullname"));
        profile.add("avatar", body.get("avatar"));
        profile.add("child", body.get("child"));
        profile.addProperty("main", main);
        profile.add("favorites", new JsonArray());
        profile.add("history", new JsonObject());
        profiles(account).add(profile);
        return profile;
    }

    private JsonObject ownProfile(JsonObject account, String id) {
        for (JsonElement p : profiles(account))
            if (p.getAsJsonObject().get("_id").getAsString().equals(id))
                return p.getAsJsonObject();
        throw new HttpError(404, "Profile not found");
    }

    private static JsonObject profileView(JsonObject profile) {
        JsonObject view = new JsonObject();
        for (String field : new String[]{"_id", "fullname", "avatar", "child", "main"})
            view.add(field, profile.get(field));
        return view;
    }

    // subscriptions: from a registered purchase token or promo code only

    private JsonArray billingOffers(JsonObject account) {
        JsonArray offers = new JsonArray();
        for (JsonElement o : data.getAsJsonArray("billing_subscriptions")) {
            JsonObject offer = o.getAsJsonObject().deepCopy();
            offer.addProperty("trial_available", account.getAsJsonArray("subscriptions").size() == 0);
            offer.addProperty("subscribed", subscribed(account));
            offers.add(offer);
        }
        return offers;
    }

    private void subscribe(JsonObject account, String googleplayId) {
        JsonObject subscription = new JsonObject();
        subscription.addProperty("googleplay_id", googleplayId);
        subscription.addProperty("access_date", now() + 30 * DAY);
        account.getAsJsonArray("subscriptions").add(subscription);
    }

    private JsonObject activateCoupon(JsonObject account, String code) {
        if (code == null || !coupons.contains(code)) {
            JsonArray used = data.getAsJsonArray("used_coupons");
            throw new HttpError(400, used.contains(new JsonPrimitive(String.valueOf(code))) ? "CouponAlreadyUsed" : "CouponDoesNotExist");
        }
        coupons.remove(code);
        data.getAsJsonArray("used_coupons").add(code);
        subscribe(account, "coupon");
        return accountView(account);
    }

    // plumbing

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String str(JsonObject object, String field) {
        return object != null && object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : null;
    }

    private static JsonObject message(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", text);
        return answer;
    }

    private static JsonObject error(String message) {
        return message(message);
    }

    private static JsonObject readBody(HttpExchange ex) throws IOException {
        JsonElement body = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
        return body.isJsonObject() ? body.getAsJsonObject() : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return params;
    }

    private static void send(HttpExchange ex, int code, JsonElement answer) throws IOException {
        byte[] bytes = answer.isJsonPrimitive() && answer.getAsJsonPrimitive().isString()
                ? answer.getAsString().getBytes(StandardCharsets.UTF_8) : new GsonBuilder().serializeNulls().create().toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An HTTP error answer: {"message": ...} with this code. */
    static class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
