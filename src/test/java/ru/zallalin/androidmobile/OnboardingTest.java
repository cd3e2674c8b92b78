/*
 * Drives the onboarding screen under Robolectric against the stub server and checks three
 * outcomes: no billing service, a purchase the stub has registered, and one it has not. Each test
 * builds the activity through onboarding(), which also waits until the stub holds an account for
 * this installation, so later reads of that account's subscriptions find it. Purchases are
 * injected by calling the billing manager's update callback directly with a hand-built Purchase.
 * The app then sends the token on, and the stub either grants the subscription or reports it
 * unconfirmed.
 */
package ru.zallalin.androidmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import ru.zallalin.androidmobile.billing.google.GoogleBillingHelper;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.ui.activities.ActivityOnBoarding;

public class OnboardingTest extends ServerTestBase {

    /**
     * The wait matters because the device's account is created in the background; without it, the
     * accountByDevice lookups in the tests could return null.
     */
    private ActivityOnBoarding onboarding() {
        ActivityOnBoarding activity = Robolectric.buildActivity(ActivityOnBoarding.class).setup().get();
        waitFor(() -> stub.accountByDevice(App.getSp().getInstallationId()));
        return activity;
    }

    /** What Google Play would hand the app after a purchase (the test's own call: no store runs here). */
    private static void deliverPurchase(ActivityOnBoarding activity, String token) throws JSONException {
        // The token is spliced into the purchase JSON so each test chooses one the stub has or has
        // not registered; purchaseState 1 marks it as purchased, and the signature is left empty.
        Purchase purchase = new Purchase("{\"productId\": \"startfilm_month\", \"purchaseToken\": \"" + token + "\", \"purchaseState\": 1}", "");
        ((GoogleBillingHelper) activity.getBillingHelper()).getMBillingManager$androidmobile()
                .onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                        Collections.singletonList(purchase));
    }

    @Test
    public void withoutGooglePlayTheUserIsToldAndGoesOnUnpaid() {
        ActivityOnBoarding activity = onboarding();

        // No store runs here, so the screen shows its Play error dialog; waitFor keeps polling the
        // fragment manager until the tagged dialog exists.
        assertNotNull(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("FR_TAG_DI_GOOGLE_PLAY_ERROR")));
        // Onboarding counts as shown even though nothing was bought.
        assertTrue(App.getSp().isOnboardingShown());
        activity.findViewById(R.id.btnContinue).performClick();
        // Continue starts the cabinet and finishes this activity.
        assertEquals(ActivityCabinet.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The account exists but has an empty subscriptions array.
        assertEquals(0, stub.accountByDevice(App.getSp().getInstallationId()).getAsJsonArray("subscriptions").size());
    }

    @Test
    public void confirmedPurchaseSubscribesAndOpensTheMainScreen() throws JSONException {
        ActivityOnBoarding activity = onboarding();
        // Registering the token first is what makes the stub confirm it; without this line the
        // test would take the forged-token path.
        stub.registerPurchase("purchase-ok", "startfilm_month");

        deliverPurchase(activity, "purchase-ok");

        // The cabinet is started only after the stub answers, so the next started activity is
        // polled for rather than read at once.
        assertEquals(ActivityCabinet.class.getName(), waitFor(() -> shadowOf(activity).getNextStartedActivity()).getComponent().getClassName());
        assertEquals("startfilm_month", stub.accountByDevice(App.getSp().getInstallationId())
                .getAsJsonArray("subscriptions").get(0).getAsJsonObject().get("googleplay_id").getAsString());
    }

    @Test
    public void unknownPurchaseTokenGrantsNothing() throws JSONException {
        ActivityOnBoarding activity = onboarding();
        // A one-element array lets the lambda store the observed error, since locals captured by
        // lambdas must be effectively final.
        String[] error = new String[1];
        // observeForever needs no lifecycle owner, so the observer receives values for the rest of
        // the test.
        App.getRepo().getError().observeForever(e -> error[0] = e);

        deliverPurchase(activity, "purchase-forged");

        // The stub rejects the unregistered token, and its message reaches the repository's error
        // LiveData.
        assertEquals("Purchase not confirmed", waitFor(() -> error[0]));
        assertEquals(0, stub.accountByDevice(App.getSp().getInstallationId()).getAsJsonArray("subscriptions").size());
    }
}
