/*
 * Robolectric tests of the sign-in screen, run against the stub server that ServerTestBase
 * provides. Each test reaches ActivityEnter the way the onboarding opens it, fills the login and
 * password fields through type, and presses the main button. It then checks the activity started
 * next, the account stored in App.getSp(), the error text on a field, or the requests the stub
 * logged. waitFor wraps every result that only appears once a server answer has arrived.
 */
package ru.zallalin.androidmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import fessmax.samples.textinputlayoutcustom.TextInputLayoutCustom;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.ui.activities.ActivityEnter;
import ru.zallalin.androidmobile.ui.activities.ActivityOnBoarding;

public class SignInTest extends ServerTestBase {

    /** ActivityEnter as the onboarding's "I have an account" opens it. */
    private static ActivityEnter openSignIn() {
        ActivityOnBoarding onboarding = Robolectric.buildActivity(ActivityOnBoarding.class).setup().get();
        // Waits until the stub holds an account for this installation, so sign-in starts from the
        // device's virtual account; the isVirtual assertions compare against that account.
        waitFor(() -> stub.accountByDevice(App.getSp().getInstallationId()));
        onboarding.findViewById(R.id.btnSignIn).performClick();
        // The intent the onboarding asked to start is replayed, so ActivityEnter gets the same
        // extras the real button passes.
        Intent intent = shadowOf(onboarding).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityEnter.class, intent).setup().get();
    }

    private static TextInputLayoutCustom type(View screen, int field, String text) {
        TextInputLayoutCustom layout = screen.findViewById(field);
        ((EditText) ((ViewGroup) layout).getChildAt(0)).setText(text);
        return layout;
    }

    private static void signIn(ActivityEnter enter, String login, String password) {
        type(enter.getWindow().getDecorView(), R.id.tilc_email, login);
        type(enter.getWindow().getDecorView(), R.id.tilc_pass, password);
        enter.findViewById(R.id.main_button).performClick();
    }

    @Test
    public void signInWithEmail() {
        ActivityEnter enter = openSignIn();

        signIn(enter, "anna@example.com", "kino2020");

        // Null until the sign-in answer arrives, so the test polls instead of reading it once.
        Intent next = waitFor(() -> shadowOf(enter).getNextStartedActivity());
        assertEquals(ActivityCabinet.class.getName(), next.getComponent().getClassName());
        assertEquals("anna@example.com", App.getSp().getEmail());
        assertFalse(App.getSp().isVirtual());
        assertFalse(enter.findViewById(R.id.alarm_view).isShown());
    }

    @Test
    public void aSubscriberWhoSignsInIsNotOfferedASubscription() {
        JsonObject subscription = new JsonObject();
        subscription.addProperty("googleplay_id", "startfilm_month");
        // access_date is in seconds, one hour after now, so the subscription counts as active for
        // the whole test.
        subscription.addProperty("access_date", System.currentTimeMillis() / 1000 + 3600);
        // The subscription is attached to the stub's email account before the screen opens, so the
        // sign-in answer already carries it.
        stub.accountByEmail("anna@example.com").getAsJsonArray("subscriptions").add(subscription);
        ActivityEnter enter = openSignIn();
        waitFor(() -> App.getRepo().getSideButtonStatusData().getValue()); // the device's virtual account is offered one

        signIn(enter, "anna@example.com", "kino2020");
        ActivityCabinet cabinet = Robolectric.buildActivity(ActivityCabinet.class, waitFor(() -> shadowOf(enter).getNextStartedActivity())).setup().get();

        // Passes only once the signed-in account's status has replaced the virtual one and the
        // side button is gone.
        waitFor(() -> cabinet.findViewById(R.id.btnSideMain).getVisibility() == View.GONE);
    }

    @Test
    public void signInWithPhone() {
        ActivityEnter enter = openSignIn();

        signIn(enter, "79001234567", "kino2020");

        waitFor(() -> shadowOf(enter).getNextStartedActivity());
        // The phone number resolves to the same stub account as the email login.
        assertEquals("acc-anna", App.getSp().getAccountId());
        assertEquals("79001234567", App.getSp().getPhone());
    }

    @Test
    public void wrongOrInvalidInputShowsItsError() {
        ActivityEnter enter = openSignIn();
        View screen = enter.getWindow().getDecorView();

        signIn(enter, "anna@example.com", "wrong-password");
        TextInputLayoutCustom pass = screen.findViewById(R.id.tilc_pass);
        // A wrong password is reported on the password field, not on the login field.
        assertEquals(enter.getString(R.string.error_login_email_invalid), waitFor(pass::getError));

        // Cleared so the check below sees only the requests made by the invalid attempt.
        stub.requests.clear();
        signIn(enter, "", "123");
        assertEquals(enter.getString(R.string.error_email_phone_is_empty), ((TextInputLayoutCustom) screen.findViewById(R.id.tilc_email)).getError());
        assertEquals(enter.getString(R.string.error_pass_login_is_too_short), pass.getError());
        // An empty login and a three-character password are rejected on the device, so no auth
        // request reaches the stub and the virtual account stays.
        assertFalse(stub.requests.stream().anyMatch(r -> r.startsWith("POST /auth/")));
        assertTrue(App.getSp().isVirtual());
    }

    @Test
    public void aServerErrorPageIsAnUnknownError() {
        ActivityEnter enter = openSignIn();
        // An HTML page instead of JSON must end in the generic unknown error, not in a parse
        // failure or a raw server message.
        stub.failNextWithPage("/auth/email/login", 502, "<html><body>502 Bad Gateway</body></html>");

        signIn(enter, "anna@example.com", "kino2020");
        TextInputLayoutCustom pass = enter.findViewById(R.id.tilc_pass);
        assertEquals(enter.getString(R.string.error_unknown), waitFor(pass::getError));
    }

    @Test
    public void theRegistrationSwitchIsShownWhereTheScreenAllowsIt() {
        // Built directly with newIntent rather than through the onboarding, so only these flags
        // decide whether the header button shows.
        Intent intent = ActivityEnter.newIntent(RuntimeEnvironment.getApplication(), true, true, true, false);
        ActivityEnter enter = Robolectric.buildActivity(ActivityEnter.class, intent).setup().get();

        TextView registration = enter.findViewById(R.id.header_additional_button);
        assertTrue(registration.isShown());
        assertEquals(enter.getString(R.string.registration_login_header_button), registration.getText().toString());
    }

    @Test
    public void restorePasswordByEmail() {
        ActivityEnter enter = openSignIn();
        enter.findViewById(R.id.restore_pass_button).performClick();
        // Runs the pending fragment transaction, otherwise the restore screen is not yet in the
        // fragment list.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        java.util.List<androidx.fragment.app.Fragment> fragments = enter.getSupportFragmentManager().getFragments();
        // The restore screen is the fragment added last.
        View screen = fragments.get(fragments.size() - 1).requireView();

        type(screen, R.id.tilc_email, "anna@");
        screen.findViewById(R.id.main_button).performClick();
        // "anna@" fails local validation before any request is sent.
        assertEquals(enter.getString(R.string.error_email_is_not_valid), ((TextInputLayoutCustom) screen.findViewById(R.id.tilc_email)).getError());

        type(screen, R.id.tilc_email, "anna@example.com");
        screen.findViewById(R.id.main_button).performClick();
        // The success toast is formatted with the email that was entered.
        assertEquals(enter.getString(R.string.pass_restore_success, "anna@example.com"), waitFor(ShadowToast::getTextOfLatestToast));
        assertTrue(stub.requests.contains("POST /auth/password/reset"));
    }
}
