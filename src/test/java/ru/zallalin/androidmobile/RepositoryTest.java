package ru.zallalin.androidmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.lifecycle.LiveData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import ru.zallalin.androidmobile.api.ConstResp;
import ru.zallalin.androidmobile.data.EnumServerResponse;
import ru.zallalin.androidmobile.data.SharedPrefCustom;
import ru.zallalin.androidmobile.services.CustomFirebaseMessagingService;

/** The rules the screens rest on, through the Repository as App creates it, against the stub server. */
public class RepositoryTest extends ServerTestBase {

    /** The first value the LiveData gives, null included. */
    static <T> T first(LiveData<T> data) {
        AtomicReference<T> value = new AtomicReference<>();
        boolean[] given = new boolean[1];
        data.observeForever(v -> {
            value.set(v);
            given[0] = true;
        });
        waitFor(() -> given[0]);
        return value.get();
    }

    @Test
    public void offlineCatalogueAnswersNullAndSendsNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        assertNull(first(App.getRepo().getGenres()));
        assertNull(stub.accountByDevice(App.getSp().getInstallationId()));
    }

    @Test
    public void loginAnswersTheServersErrorOrStoresTheAccount() {
        assertEquals(EnumServerResponse.Invalidemailorpassword, first(App.getRepo().postAuthLogin("anna@example.com", "wrong", null)));
        assertEquals(EnumServerResponse.Usernotfound, first(App.getRepo().postAuthLogin("nobody@example.com", "kino2020", null)));
        assertEquals(EnumServerResponse.Invalidphoneorpassword, first(App.getRepo().postAuthLogin("79001234567", "wrong", null)));

        assertEquals(EnumServerResponse.Valid, first(App.getRepo().postAuthLogin("79001234567", "kino2020", null)));
        SharedPrefCustom sp = App.getSp();
        assertFalse(sp.isVirtual());
        assertEquals("acc-anna", sp.getAccountId());
        assertEquals("anna@example.com", sp.getEmail());
        assertEquals("prof-anna", sp.getProfileId());
    }

    @Test
    public void unauthorisedAnswerSetsTheStatus() {
        App.getSp().setAuthenticationToken("expired");
        AtomicReference<String> status = new AtomicReference<>();
        App.getRepo().getAuthorisedStatus().observeForever(status::set);

        assertNull(first(App.getRepo().getProfiles()));
        assertEquals(ConstResp.UNAUTHORIZED, waitFor(status::get));
    }

    @Test
    public void newPushTokenReachesTheServer() {
        first(App.getRepo().getAvatars(false)); // the device has its account
        CustomFirebaseMessagingService service = Robolectric.buildService(CustomFirebaseMessagingService.class).create().get();

        service.onNewToken("fcm-token-1");

        assertEquals("fcm-token-1", waitFor(() -> stub.fcmTokens.get(App.getSp().getInstallationId())));
    }
}
