package ru.zallalin.androidmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.zallalin.androidmobile.ui.activities.ActivityOnBoarding;
import ru.zallalin.androidmobile.ui.activities.ActivitySplash;

public class SplashTest extends ServerTestBase {

    @Test
    public void newUserGetsVirtualAccountAndOnboarding() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();

        Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity());
        assertEquals(ActivityOnBoarding.class.getName(), next.getComponent().getClassName());
        JsonObject account = stub.accountByDevice(App.getSp().getInstallationId());
        assertEquals("virtual", account.get("type").getAsString());
        assertEquals(account.get("_id").getAsString(), App.getSp().getAccountId());
        assertTrue(App.getSp().isVirtual());
        assertTrue(events().stream().anyMatch(e -> "show_screen".equals(e.get("action_id")) && "SPLASH".equals(e.get("screen_type"))));
    }
}
