/*
 * Checks Repository behaviour directly, without screens: offline handling, login results, the
 * product cache, paid playback, unauthorised answers and push token upload. first() subscribes to
 * a LiveData and runs the main looper until one value arrives, and other test classes use it to
 * await repository calls. goOffline removes Robolectric's active network, so the app sees no
 * connection. Assertions read both SharedPrefCustom and the stub server's state.
 */
package ru.zallalin.androidmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.lifecycle.LiveData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import ru.zallalin.androidmobile.api.ConstResp;
import ru.zallalin.androidmobile.data.EnumBillingSignupDealStatus;
import ru.zallalin.androidmobile.data.EnumServerResponse;
import ru.zallalin.androidmobile.data.SharedPrefCustom;
import ru.zallalin.androidmobile.services.CustomFirebaseMessagingService;
import ru.zallalin.androidmobile.utils.UtilWithoutContext;

/** The rules the screens rest on, through the Repository as App creates it, against the stub server. */
public class RepositoryTest extends ServerTestBase {

    /** The first value the LiveData gives, null included. */
    static <T> T first(LiveData<T> data) {
        AtomicReference<T> value = new AtomicReference<>();
        // The separate flag is needed because null is a legitimate first value, which waitFor on
        // the value alone would treat as not yet arrived.
        boolean[] given = new boolean[1];
        // The observer is never removed; only the first emission is awaited.
        data.observeForever(v -> {
            value.set(v);
            given[0] = true;
        });
        waitFor(() -> given[0]);
        return value.get();
    }

    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info is how ConnectivityManager reports that no connection exists.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void offlineCatalogueAnswersNullAndSendsNothing() {
        goOffline();

        assertNull(first(App.getRepo().getGenres()));
        // No account for the device in the stub shows that no request reached it while offline.
        assertNull(stub.accountByDevice(App.getSp().getInstallationId()));
    }

    @Test
    public void loginAnswersTheServersErrorOrStoresTheAccount() {
        // The stub answers wrong passwords for email and phone logins with different codes, and an
        // unknown email with its own code.
        assertEquals(EnumServerResponse.Invalidemailorpassword, first(App.getRepo().postAuthLogin("anna@example.com", "wrong", null)));
        assertEquals(EnumServerResponse.Usernotfound, first(App.getRepo().postAuthLogin("nobody@example.com", "kino2020", null)));
        assertEquals(EnumServerResponse.Invalidphoneorpassword, first(App.getRepo().postAuthLogin("79001234567", "wrong", null)));

        // A phone login to the same account succeeds, and the prefs then hold that real account
        // and its default profile.
        assertEquals(EnumServerResponse.Valid, first(App.getRepo().postAuthLogin("79001234567", "kino2020", null)));
        SharedPrefCustom sp = App.getSp();
        assertFalse(sp.isVirtual());
        assertEquals("acc-anna", sp.getAccountId());
        assertEquals("anna@example.com", sp.getEmail());
        assertEquals("prof-anna", sp.getProfileId());
    }

    @Test
    public void lightProductComesFromTheCache() {
        String url = "/mobile/ledyanoy-reys";
        String product = first(App.getRepo().getProductData(url));
        assertTrue(product.contains("Ледяной рейс"));
        // The full answer is cached in prefs under the MD5 of the url.
        assertEquals(product, App.getSp().getProductCommon(UtilWithoutContext.MD5(url)));
        goOffline();

        AtomicReference<String> light = new AtomicReference<>();
        App.getRepo().getProductDataLight(url).observeForever(light::set);
        // Offline, the light variant still yields the same JSON, so it must come from that cache.
        assertEquals(product, waitFor(light::get));
    }

    @Test
    public void paidFilmPlaysOnlyWithASubscription() throws Exception {
        // The product's playback_options value is what getStreamData is asked for.
        String playback = new JSONObject(first(App.getRepo().getProductData("/mobile/posledniy-rubezh"))).getString("playback_options");

        JSONObject stream = new JSONObject(first(App.getRepo().getStreamData(playback, false)).getPlaybackOptionsResult());
        // Without a subscription there are no playlists, and the upgrade options name the monthly
        // product.
        assertEquals(0, stream.getJSONArray("playlists").length());
        assertEquals("startfilm_month", stream.getJSONArray("upgrade_options").getJSONObject(0).getString("googleplay_id"));

        stub.registerPurchase("purchase-1", "startfilm_month");
        // The sign-up only succeeds because the token was registered on the line above.
        assertEquals(EnumBillingSignupDealStatus.SUCCESS, first(App.getRepo().billingSignUp(null, "purchase-1", "startfilm_month")));
        stream = new JSONObject(first(App.getRepo().getStreamData(playback, false)).getPlaybackOptionsResult());
        // The same request now returns one playlist.
        assertEquals(1, stream.getJSONArray("playlists").length());
    }

    @Test
    public void unauthorisedAnswerSetsTheStatus() {
        // The stub does not know this token, so it answers unauthorised.
        App.getSp().setAuthenticationToken("expired");
        AtomicReference<String> status = new AtomicReference<>();
        App.getRepo().getAuthorisedStatus().observeForever(status::set);

        // The profiles call yields null, while the authorised status LiveData receives
        // UNAUTHORIZED.
        assertNull(first(App.getRepo().getProfiles()));
        assertEquals(ConstResp.UNAUTHORIZED, waitFor(status::get));
    }

    @Test
    public void newPushTokenReachesTheServer() {
        // Fetching avatars first makes sure the device account exists before the token is sent.
        first(App.getRepo().getAvatars(false)); // the device has its account
        CustomFirebaseMessagingService service = Robolectric.buildService(CustomFirebaseMessagingService.class).create().get();

        service.onNewToken("fcm-token-1");

        // The stub keeps push tokens keyed by installation id.
        assertEquals("fcm-token-1", waitFor(() -> stub.fcmTokens.get(App.getSp().getInstallationId())));
    }
}
