/*
 * Checks A/B grouping. The splash screen fetches the tags config from the stub and stores it. A
 * later screen then puts the device into one of the configured groups, writes that group as the
 * account's only tag and sends one experiment_distribution event. The stub account is looked up by
 * the installation id kept in App.getSp().
 */
package ru.zallalin.androidmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.Map;
import org.robolectric.Robolectric;

import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.ui.activities.ActivitySplash;

public class ExperimentsTest extends ServerTestBase {

    @Test
    public void deviceIsPutInAGroupAndItsTagsAreReplaced() {
        // Sets up one experiment with two groups, splash_a and splash_b, each bound to its own
        // screen.
        stub.data.add("tags_config", JsonParser.parseString("[{\"experiment_name\": \"splash_look\", \"android_app_version\": \"1.0.0\","
                + " \"initialization_screen\": \"SPLASH\", \"initialization_tag\": \"splash_init\","
                + " \"group_tags\": [{\"name\": \"splash_a\", \"screens\": [\"main1\"]}, {\"name\": \"splash_b\", \"screens\": [\"main2\"]}]}]"));
        Robolectric.buildActivity(ActivitySplash.class).setup();
        // The first start only fetches and stores the config.
        waitFor(() -> App.getSp().getAuthenticationTagsConfig());

        // the next start of the app meets the experiment's screen with the config known
        Robolectric.buildActivity(ActivitySplash.class).setup();
        JsonArray tags = stub.accountByDevice(App.getSp().getInstallationId()).getAsJsonArray("tags");
        waitFor(() -> tags.size() == 1);
        String group = tags.get(0).getAsString();
        assertTrue(group, group.equals("splash_a") || group.equals("splash_b"));
        // Exactly one distribution event is expected, so the device is assigned a group only once.
        assertEquals(1, waitFor(() -> events().stream().filter(e -> "experiment_distribution".equals(e.get("action_id"))).count()).intValue());
    }

    @Test
    public void mainScreenEventsCarryTheDevicesGroup() {
        Robolectric.buildActivity(ActivitySplash.class).setup();
        waitFor(() -> App.getSp().getAuthenticationTagsConfig());

        Robolectric.buildActivity(ActivityCabinet.class).setup(); // the main screen puts the device in a group
        JsonArray tags = stub.accountByDevice(App.getSp().getInstallationId()).getAsJsonArray("tags");
        String group = waitFor(() -> tags.size() == 1 ? tags.get(0).getAsString() : null);
        Map<String, String> distribution = waitFor(() -> events().stream().filter(e -> "experiment_distribution".equals(e.get("action_id"))).findFirst().orElse(null));
        // The event's ab tag field must hold the same group that was written to the account.
        assertEquals(group, distribution.get("screen_attributes_ab_tag"));
    }
}
