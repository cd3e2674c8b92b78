package ru.zallalin.androidmobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import stubserver.StubServer;

/**
 * Starts the stub server once, on a free loopback port, and points the app at it before App is created.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    /**
     * Static, so a single server serves every test class run in the same JVM.
     */
    protected static StubServer stub;

    @BeforeClass
    public static void startStub() throws IOException {
        // The null check starts the server only once. The property is set before App is created,
        // so the app's API url points at the stub.
        if (stub == null) {
            // Port 0 lets the system pick a free port.
            stub = StubServer.start(0);
            System.setProperty(App.API_URL_PROPERTY, stub.url());
        }
    }

    @After
    public void resetStub() throws IOException {
        // Runs after each test, so changes a test makes to stub.data or its records do not leak
        // into the next test.
        stub.reset();
    }

    /** Runs the main looper (and its clock) until the value is there (not null, not false), for at most 10 s. */
    protected static <T> T waitFor(Supplier<T> value) {
        // The deadline is 10 seconds from now.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the app's clock goes on too
            T v = value.get();
            // Null and Boolean.FALSE mean "not yet"; any other value, 0 included, is returned.
            if (v != null && !Boolean.FALSE.equals(v))
                return v;
            try {
                // The real sleep gives the app's background network threads time to answer.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The stub's catalogue entry of this product, to change for one test. */
    protected static JsonObject product(String alias) {
        for (JsonElement p : stub.data.getAsJsonArray("products"))
            if (alias.equals(p.getAsJsonObject().get("alias").getAsString()))
                return p.getAsJsonObject();
        throw new AssertionError("no product " + alias);
    }

    /** Logger events this installation sent to the stub. */
    protected static List<Map<String, String>> events() {
        String device = App.getSp().getInstallationId();
        // Only events carrying this device's device_uid are kept, so events from other
        // installations are not counted.
        return stub.events.stream().filter(e -> device.equals(e.get("device_uid"))).collect(Collectors.toList());
    }
}
