/*
 * Robolectric UI tests of the main screen against the stub server from ServerTestBase, with state
 * shared through App's singletons and the stub's JSON. The helpers sign in with the stub account
 * and select a profile. They then build ActivityCabinet and wait for its list before a test goes
 * on. Others find views by their visible text, tap them, and wait until a given fragment is on top
 * of the container. The tests cover the profile-specific catalogue, offline start, favourites,
 * back navigation, product details, subscription and playback with a saved position, the partner
 * offer, the adult gate and the VPN dialog.
 */
package ru.zallalin.androidmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.zallalin.androidmobile.data.EnumBillingSignupDealStatus;
import ru.zallalin.androidmobile.data.EnumServerResponse;
import ru.zallalin.androidmobile.services.download.DownloadData;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.ui.activities.ActivityPlayer;
import ru.zallalin.androidmobile.ui.activities.ActivityRestricted18;
import ru.zallalin.androidmobile.ui.dialogs.DiPartner;
import ru.zallalin.androidmobile.ui.dialogs.DiVPN;
import ru.zallalin.androidmobile.ui.fragments.FrMenu;
import ru.zallalin.androidmobile.ui.fragments.FrMovieData;
import ru.zallalin.androidmobile.ui.fragments.FrSfDownloads;
import ru.zallalin.androidmobile.ui.fragments.FrSliderFeatureItem;
import ru.zallalin.androidmobile.ui.fragments.FrTrialNew;

public class CabinetTest extends ServerTestBase {

    /** The main screen as it opens after signing in with the stub's account (its profile chosen first). */
    static ActivityCabinet signedInHome(String profileId) {
        // Sign-in must return Valid before anything else; RepositoryTest.first takes the first
        // value the LiveData emits.
        assertEquals(EnumServerResponse.Valid, RepositoryTest.first(App.getRepo().postAuthLogin("anna@example.com", "kino2020", null)));
        App.getRepo().postProfileSelect(profileId);
        // Waits until the chosen profile is stored in preferences, so the cabinet is built for
        // that profile.
        waitFor(() -> profileId.equals(App.getSp().getProfileId()));
        ActivityCabinet cabinet = Robolectric.buildActivity(ActivityCabinet.class).setup().get();
        // Returns only once the main list has rows, so callers can look for texts straight away.
        waitFor(() -> ((RecyclerView) cabinet.findViewById(R.id.rvMain)).getAdapter().getItemCount() > 0);
        return cabinet;
    }

    /**
     * Collects visible, non-empty texts depth first in child order; hidden views and their text
     * are left out.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /**
     * Depth-first search for the first visible TextView whose text equals this one exactly; null
     * if none.
     */
    static View viewWithText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static Fragment top(ActivityCabinet cabinet) {
        return cabinet.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the view with this text (its clickable row or card), once it is shown. */
    static void tap(View root, String text) {
        View view = waitFor(() -> viewWithText(root, text));
        // The text is usually inside a card, so the search climbs parents until a view with a
        // click listener is found.
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
    }

    /** The fragment of this type, once it is the main screen's top one. */
    static <T extends Fragment> T opened(ActivityCabinet cabinet, Class<T> type) {
        // The supplier returns null until the top fragment has this type, and waitFor keeps
        // polling until then.
        return type.cast(waitFor(() -> type.isInstance(top(cabinet)) ? top(cabinet) : null));
    }

    /** An entry of the side navigation, with the drawer opened as the user opens it. */
    static void menu(ActivityCabinet cabinet, int entry) {
        ((DrawerLayout) cabinet.findViewById(R.id.drawer)).openDrawer(GravityCompat.START, false);
        // The drawer opens without animation, so its entry can be clicked at once.
        cabinet.findViewById(entry).performClick();
    }

    /** Taps the home card with this title; the product page shows its title. */
    static FrMovieData openProduct(ActivityCabinet cabinet, String title) {
        tap(cabinet.getWindow().getDecorView(), title);
        FrMovieData product = opened(cabinet, FrMovieData.class);
        // The title loads asynchronously, so the page is returned only after it shows.
        waitFor(() -> title.contentEquals(((TextView) product.requireView().findViewById(R.id.txtName)).getText()));
        return product;
    }

    /** The image of the featured slider's banner whose argument has this value, its page turned to as the user swipes. */
    static View featuredBanner(ActivityCabinet cabinet, String argument, String value) {
        ViewPager pager = cabinet.findViewById(R.id.pager);
        Fragment banner = null;
        // Turns the pages one by one and stops at the first banner whose argument matches; idling
        // the main looper lets the page's fragment attach before the search.
        for (int i = 0; banner == null && i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            banner = top(cabinet).getChildFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof FrSliderFeatureItem && value.equals(f.requireArguments().getString(argument)))
                    .findFirst().orElse(null);
        }
        // Fails the test with a NullPointerException if no page had such a banner.
        return Objects.requireNonNull(banner).requireView().findViewById(R.id.imgVideo);
    }

    private static void play(FrMovieData product) {
        // Allows mobile traffic in preferences before tapping the play image imgPre.
        App.getSp().setIsMobileTrafficAvailable(true);
        product.requireView().findViewById(R.id.imgPre).performClick();
    }

    @Test
    public void homeShowsTheCatalogueForTheProfile() {
        ActivityCabinet cabinet = signedInHome("prof-anna");

        // The slider holds 4 featured items and 2 banners, so 6 pages.
        assertEquals(6, ((ViewPager) cabinet.findViewById(R.id.pager)).getAdapter().getCount()); // 4 featured, 2 banners
        // Row headings are picked as the texts that equal their own upper-case form.
        List<String> rows = texts(cabinet.findViewById(R.id.rvMain)).stream().filter(t -> t.equals(t.toUpperCase())).collect(Collectors.toList());
        assertEquals(List.of("НОВИНКИ", "СЕРИАЛЫ", "ДЛЯ ВСЕЙ СЕМЬИ", "ПОДБОРКИ", "МУЛЬТФИЛЬМЫ"), rows);
        // Finished before signing in again, so the kids profile gets its own cabinet.
        cabinet.finish();

        ActivityCabinet kids = signedInHome("prof-masha");
        List<String> kidsTexts = texts(kids.findViewById(R.id.rvMain));
        assertTrue(kidsTexts.toString(), kidsTexts.contains("Бобёр Борис и большая стройка"));
        // The kids profile leaves out these two titles shown to the adult profile.
        assertFalse(kidsTexts.contains("Ночной патруль"));
        assertFalse(kidsTexts.contains("Последний рубеж"));
    }

    @Test
    public void offlineHomeOpensTheDownloads() {
        assertEquals(EnumServerResponse.Valid, RepositoryTest.first(App.getRepo().postAuthLogin("anna@example.com", "kino2020", null)));
        DownloadTest.download(new DownloadData("film-1", "Product.Movie", "Фильм", "uid-1", stub.url() + "/media/film.mp4"));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Drops the active network after the download, so the cabinet starts offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        ActivityCabinet cabinet = Robolectric.buildActivity(ActivityCabinet.class).setup().get();

        waitFor(() -> top(cabinet) instanceof FrSfDownloads);
    }

    @Test
    public void productPageAndFavourites() {
        ActivityCabinet cabinet = signedInHome("prof-anna");
        FrMovieData product = openProduct(cabinet, "Дом у озера");
        // A live array in the stub's account, so waitFor sees the server-side change.
        JsonArray favorites = stub.accountByEmail("anna@example.com").getAsJsonArray("profiles").get(0).getAsJsonObject().getAsJsonArray("favorites");

        assertTrue(((TextView) product.requireView().findViewById(R.id.txtDescription)).getText().toString().startsWith("Семья"));
        product.requireView().findViewById(R.id.btnFav).performClick();
        waitFor(() -> favorites.contains(new JsonPrimitive("prod-dom-u-ozera")));
        waitFor(() -> cabinet.getString(R.string.added_to_favorites).equals(ShadowToast.getTextOfLatestToast()));
        product.requireView().findViewById(R.id.btnFav).performClick();
        // A second tap removes the film again, which leaves the list empty in the stub's data.
        waitFor(() -> favorites.size() == 0);
        waitFor(() -> cabinet.getString(R.string.removed_from_favorites).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void goingBackWhileTheDownloadButtonRefreshesShowsHome() {
        ActivityCabinet cabinet = signedInHome("prof-anna");
        openProduct(cabinet, "Дом у озера");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The back navigation runs while the download button's refresh is still pending.
        looper.idle();
        for (int i = 0; i < 100 && looper.isIdle(); i++)
            looper.runOneTask(); // up to the 500 ms refresh, which posts the button's update
        cabinet.getSupportFragmentManager().popBackStack();
        cabinet.getSupportFragmentManager().executePendingTransactions();
        // Back from the product page returns to FrMenu.
        waitFor(() -> top(cabinet) instanceof FrMenu);
    }

    @Test
    public void productWithANullLogotypeShowsItsYearAndDescription() {
        FrMovieData product = openProduct(signedInHome("prof-anna"), "Ночной патруль");

        assertEquals("2020", ((TextView) product.requireView().findViewById(R.id.txtYear)).getText().toString());
        assertTrue(((TextView) product.requireView().findViewById(R.id.txtDescription)).getText().toString().startsWith("Двое"));
    }

    @Test
    public void paidFilmOffersTheSubscriptionThenPlaysAndKeepsThePosition() {
        ActivityCabinet cabinet = signedInHome("prof-anna");
        play(openProduct(cabinet, "Последний рубеж"));
        // Without a subscription, play opens FrTrialNew instead of the player.
        waitFor(() -> top(cabinet) instanceof FrTrialNew);

        stub.registerPurchase("purchase-2", "startfilm_month");
        // The stub accepts this purchase, so the account now has the subscription.
        assertEquals(EnumBillingSignupDealStatus.SUCCESS, RepositoryTest.first(App.getRepo().billingSignUp(null, "purchase-2", "startfilm_month")));
        cabinet.getSupportFragmentManager().popBackStack();
        FrMovieData product = waitFor(() -> top(cabinet) instanceof FrMovieData ? (FrMovieData) top(cabinet) : null);
        waitFor(() -> "Последний рубеж".contentEquals(((TextView) product.requireView().findViewById(R.id.txtName)).getText()));
        play(product);
        // With the subscription, play starts ActivityPlayer for a result.
        ShadowActivity.IntentForResult started = waitFor(() -> shadowOf(cabinet).getNextStartedActivityForResult());
        Intent player = started.intent;
        assertEquals(ActivityPlayer.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getStringExtra("EX_STREAM_URL"), player.getStringExtra("EX_STREAM_URL").contains("/stream/"));

        // the user watched to 42 s and closed the player
        Activity playing = Robolectric.buildActivity(ActivityPlayer.class, player).setup().get();
        ((PlayerView) playing.findViewById(R.id.playerView)).getPlayer().seekTo(42_000);
        // Back goes through the player's close(), which posts 42000 to the profile history checked
        // below.
        playing.onBackPressed();
        String contentId = player.getStringExtra("EX_CONTENT_ID");
        assertEquals(42_000L, waitFor(() -> stub.accountByEmail("anna@example.com").getAsJsonArray("profiles").get(0).getAsJsonObject()
                .getAsJsonObject("history").getAsJsonObject(contentId)).get("position").getAsLong());
        // The player's result is handed to the cabinet as if the player had finished.
        shadowOf(cabinet).receiveResult(player, Activity.RESULT_OK, shadowOf(playing).getResultIntent());

        play(product);
        Intent again = waitFor(() -> shadowOf(cabinet).getNextStartedActivityForResult()).intent;
        // The second start carries the saved 42000 as its resume position.
        assertEquals(42_000L, again.getLongExtra("EX_RESUME_POSITION", 0));
    }

    @Test
    public void partnerOfferWithoutAPeriodIsShownAsItsText() {
        // The partner object has only message and url, no period.
        JsonObject partner = new JsonObject();
        partner.addProperty("message", "Кино в подарок клиентам банка");
        partner.addProperty("url", "bank.example/kino");
        stub.accountByEmail("anna@example.com").add("partner", partner);
        ActivityCabinet cabinet = signedInHome("prof-anna");
        play(openProduct(cabinet, "Последний рубеж"));

        // The offer dialog is found by its fragment tag once it is shown.
        DiPartner offer = (DiPartner) waitFor(() -> cabinet.getSupportFragmentManager().findFragmentByTag("FR_TAG_DI_PARTNER"));
        assertEquals("Кино в подарок клиентам банка", ((TextView) offer.requireDialog().findViewById(R.id.txtMessage)).getText().toString());
    }

    @Test
    public void adultFilmAsksFirst() {
        ActivityCabinet cabinet = signedInHome("prof-anna");
        openProduct(cabinet, "Ночной патруль");
        // Opening an adult film first starts ActivityRestricted18.
        ShadowActivity.IntentForResult ask = waitFor(() -> shadowOf(cabinet).getNextStartedActivityForResult());
        assertEquals(ActivityRestricted18.class.getName(), ask.intent.getComponent().getClassName());

        Activity restricted = Robolectric.buildActivity(ActivityRestricted18.class, ask.intent).setup().get();
        restricted.findViewById(R.id.button_refuse).performClick();
        shadowOf(cabinet).receiveResult(ask.intent, shadowOf(restricted).getResultCode(), shadowOf(restricted).getResultIntent());
        // Refusing returns to FrMenu instead of showing the product.
        waitFor(() -> top(cabinet) instanceof FrMenu);

        openProduct(cabinet, "Ночной патруль");
        ask = waitFor(() -> shadowOf(cabinet).getNextStartedActivityForResult());
        restricted = Robolectric.buildActivity(ActivityRestricted18.class, ask.intent).setup().get();
        restricted.findViewById(R.id.button_agree).performClick();
        shadowOf(cabinet).receiveResult(ask.intent, shadowOf(restricted).getResultCode(), shadowOf(restricted).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After agreeing, the product page is on top and the agreement is stored for the profile.
        assertTrue(top(cabinet) instanceof FrMovieData);
        assertTrue(App.getSp().getRestricted18Agree("prof-anna"));
    }

    @Test
    public void anonymizerShowsTheVpnDialog() {
        ActivityCabinet cabinet = signedInHome("prof-anna");
        FrMovieData product = openProduct(cabinet, "Ледяной рейс");
        // Set after the page has opened, so only the play request gets the 403 with
        // USER_USE_ANONYMIZER.
        stub.failNext("/mobile/play/prod-ledyanoy-reys", 403, "USER_USE_ANONYMIZER");

        play(product);

        // The 403 makes the cabinet show DiVPN.
        waitFor(() -> cabinet.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DiVPN));
    }
}
