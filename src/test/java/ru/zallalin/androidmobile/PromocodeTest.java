/*
 * Covers coupon activation from the promo code screen in the side navigation, and the GDPR consent
 * dialog for an existing subscriber. promocodeScreen signs in through CabinetTest, opens the
 * screen from the menu and builds it from the started intent. activate fills in the code, ticks
 * the licence box and presses the main button, and errorMessage reads the text of the activation
 * error dialog. The stub holds the coupons each test registers and records the requests it
 * receives, which lets a test show that nothing was sent.
 */
package ru.zallalin.androidmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import fessmax.samples.textinputlayoutcustom.TextInputLayoutCustom;
import ru.zallalin.androidmobile.data.EnumBillingSignupDealStatus;
import ru.zallalin.androidmobile.data.EnumServerResponse;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.ui.activities.ActivityPromocode;

/** Promo codes from the side navigation, and the GDPR consent of an old subscriber. */
public class PromocodeTest extends ServerTestBase {

    private static ActivityPromocode promocodeScreen() {
        ActivityCabinet cabinet = CabinetTest.signedInHome("prof-anna");
        CabinetTest.menu(cabinet, R.id.navPromocode);
        Intent intent = shadowOf(cabinet).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityPromocode.class, intent).setup().get();
    }

    private static void activate(ActivityPromocode screen, String code) {
        TextInputLayoutCustom field = screen.findViewById(R.id.tilc_promocode);
        ((EditText) ((ViewGroup) field).getChildAt(0)).setText(code);
        ((CheckBox) screen.findViewById(R.id.license_agreement_checkbox)).setChecked(true);
        screen.findViewById(R.id.main_button).performClick();
    }

    private static String errorMessage(ActivityPromocode screen) {
        // The cast inside the lambda lets waitFor return the dialog already typed.
        DialogFragment dialog = waitFor(() -> (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("FR_TAG_DI_COUPON_ACTIVATE_ERROR"));
        return ((TextView) dialog.getDialog().findViewById(R.id.txtMsg)).getText().toString();
    }

    private static JsonObject anna() {
        return stub.accountByEmail("anna@example.com");
    }

    @Test
    public void emptyCodeIsNotSent() {
        ActivityPromocode screen = promocodeScreen();
        // Clearing after setup drops the sign-in and navigation requests, so the check below sees
        // only what the empty code caused.
        stub.requests.clear();

        activate(screen, "");

        assertEquals(screen.getString(R.string.error_promocode_is_empty), ((TextInputLayoutCustom) screen.findViewById(R.id.tilc_promocode)).getError());
        // Requests are recorded as method plus path, and the empty code must not produce the
        // activation call.
        assertFalse(stub.requests.contains("POST /coupon/activate"));
    }

    @Test
    public void registeredCodeGivesTheSubscription() {
        stub.registerCoupon("KINO-2026");
        ActivityPromocode screen = promocodeScreen();

        activate(screen, "KINO-2026");

        waitFor(screen::isFinishing);
        // A coupon grant appears in the stub as a subscription whose googleplay_id is "coupon".
        assertEquals("coupon", anna().getAsJsonArray("subscriptions").get(0).getAsJsonObject().get("googleplay_id").getAsString());
    }

    @Test
    public void unknownAndUsedCodesSayWhy() {
        stub.registerCoupon("ONCE");
        ActivityPromocode screen = promocodeScreen();
        activate(screen, "NO-SUCH-CODE");
        // A wrong code shows the error and leaves the screen open, so the same screen takes the
        // next attempt.
        assertEquals(screen.getString(R.string.error_coupon_wrong_or_notfound), errorMessage(screen));

        activate(screen, "ONCE");
        waitFor(screen::isFinishing);
        // The successful activation finished the first screen, so a fresh one is opened to try the
        // same coupon again.
        ActivityPromocode again = promocodeScreen();
        activate(again, "ONCE");
        assertEquals(again.getString(R.string.error_coupon_already_used), errorMessage(again));
    }

    @Test
    public void oldSubscriberAbroadAgreesToGdpr() {
        // A foreign country code on the stub account, together with the purchase signed up below,
        // is the setup under which the cabinet shows the consent dialog on start.
        anna().addProperty("country_code", "DE");
        stub.registerPurchase("purchase-gdpr", "startfilm_month");
        assertEquals(EnumServerResponse.Valid, RepositoryTest.first(App.getRepo().postAuthLogin("anna@example.com", "kino2020", null)));
        assertEquals(EnumBillingSignupDealStatus.SUCCESS, RepositoryTest.first(App.getRepo().billingSignUp(null, "purchase-gdpr", "startfilm_month")));

        ActivityCabinet cabinet = Robolectric.buildActivity(ActivityCabinet.class).setup().get();
        DialogFragment gdpr = waitFor(() -> (DialogFragment) cabinet.getSupportFragmentManager().findFragmentByTag("FR_TAG_DI_GDPR_SUB_EXISTS"));
        ((AlertDialog) gdpr.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Accepting must reach the stub first, then the locally stored status; the ternary below
        // maps "not yet" to null so waitFor keeps polling.
        waitFor(() -> anna().get("status_gdpr").getAsInt() == 1);
        assertEquals(1, waitFor(() -> App.getSp().getStatusGdpr() == 1 ? 1 : null).intValue());
    }
}
