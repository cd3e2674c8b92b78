/*
 * Robolectric tests of what ActivitySplash does against the stub server. They cover the screen it
 * opens for a new install, a forced update when the app is below the configured minimum version,
 * an app link, and a failing config request. Each test changes the stub's data or queues a failure
 * before the splash is built, then reads the activity the splash starts through nextScreen, which
 * polls until one exists.
 */
package ru.zallalin.androidmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.ui.activities.ActivityForceUpdate;
import ru.zallalin.androidmobile.ui.activities.ActivityOnBoarding;
import ru.zallalin.androidmobile.ui.activities.ActivitySplash;
import ru.zallalin.androidmobile.ui.fragments.FrMovieData;

public class SplashTest extends ServerTestBase {

    private static Intent nextScreen(Activity activity) {
        // Null until the splash has finished its requests, hence the polling.
        return waitFor(() -> shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newUserGetsVirtualAccountAndOnboarding() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();

        assertEquals(ActivityOnBoarding.class.getName(), nextScreen(splash).getComponent().getClassName());
        // The stub keys the virtual account by the installation id the app stores, so this finds
        // the account the splash created.
        JsonObject account = stub.accountByDevice(App.getSp().getInstallationId());
        assertEquals("virtual", account.get("type").getAsString());
        assertEquals(account.get("_id").getAsString(), App.getSp().getAccountId());
        assertTrue(App.getSp().isVirtual());
        // events() holds the analytics events sent so far; the splash must report its own screen
        // view.
        assertTrue(events().stream().anyMatch(e -> "show_screen".equals(e.get("action_id")) && "SPLASH".equals(e.get("screen_type"))));
    }

    @Test
    public void olderThanMinimalVersionMustUpdateFromStore() {
        // Raising the first config entry's minimum to 9.0.0 makes the installed app count as too
        // old.
        stub.data.getAsJsonArray("config").get(0).getAsJsonObject().addProperty("min_version_android", "9.0.0");
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();

        Intent next = nextScreen(splash);
        assertEquals(ActivityForceUpdate.class.getName(), next.getComponent().getClassName());
        ActivityForceUpdate update = Robolectric.buildActivity(ActivityForceUpdate.class, next).setup().get();
        update.findViewById(R.id.btnUpdate).performClick();
        // The update button opens the store page for this package.
        assertEquals("market://details?id=ru.zallalin.androidmobile", shadowOf(update).getNextStartedActivity().getDataString());
    }

    @Test
    public void appLinkOpensItsProductPage() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://zallalin.ru/mobile/ledyanoy-reys"));
        // Checks the manifest routes this URL to the splash before the splash is started with it.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(ActivitySplash.class.getName(), handler.activityInfo.name);
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, link).setup().get();

        Intent next = nextScreen(splash);
        assertEquals(ActivityCabinet.class.getName(), next.getComponent().getClassName());
        // The link's path is handed to the cabinet, which opens the matching product.
        assertEquals("/mobile/ledyanoy-reys", next.getStringExtra("EX_CABINET_ALIAS"));
        ActivityCabinet cabinet = Robolectric.buildActivity(ActivityCabinet.class, next).setup().get();
        FrMovieData product = CabinetTest.opened(cabinet, FrMovieData.class);
        // The product title appears only after the product page has loaded, so it is polled.
        waitFor(() -> "Ледяной рейс".contentEquals(((TextView) product.requireView().findViewById(R.id.txtName)).getText()));
    }

    @Test
    public void serverErrorIsKeptForTheScreensAndSplashGoesOn() {
        // The config request fails once with a 503 and a message; the splash must still move to
        // the onboarding while the message reaches the repository's error LiveData.
        stub.failNext("/mobile/config", 503, "Сервис временно недоступен");
        // A one-element array, so the observer lambda can store the value it receives.
        String[] error = new String[1];
        App.getRepo().getError().observeForever(e -> error[0] = e);
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();

        assertEquals(ActivityOnBoarding.class.getName(), nextScreen(splash).getComponent().getClassName());
        assertEquals("Сервис временно недоступен", waitFor(() -> error[0]));
    }
}
