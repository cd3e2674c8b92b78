package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/** The catalogue side of the stub server (placeholder). */
final class Catalogue {
    private final StubServer server;

    Catalogue(StubServer server) {
        this.server = server;
    }

    JsonElement answer(String method, String path, Map<String, String> query, JsonObject body, JsonObject account) {
        return null;
    }
}
