/*
 * Covers how a signed-in profile uses favourites, continue watching, playback history and offline
 * downloads from the main screen, against the stub server. The helpers chain the CabinetTest
 * navigation with DownloadTest's network and service helpers. downloaded taps download on the film
 * page and runs the service to completion. play builds the player activity from the intent the
 * play button recorded, since Robolectric does not start it. watchTo adds a seek and a wait for
 * the stub's history to change, so later steps start from a stored position.
 */
package ru.zallalin.androidmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zallalin.androidmobile.CabinetTest.menu;
import static ru.zallalin.androidmobile.CabinetTest.openProduct;
import static ru.zallalin.androidmobile.CabinetTest.opened;
import static ru.zallalin.androidmobile.CabinetTest.signedInHome;
import static ru.zallalin.androidmobile.CabinetTest.tap;
import static ru.zallalin.androidmobile.CabinetTest.texts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.SilenceMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import ru.zallalin.androidmobile.data.EnumBillingSignupDealStatus;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.ui.activities.ActivityPlayer;
import ru.zallalin.androidmobile.ui.dialogs.DiFileRemoveConfirm;
import ru.zallalin.androidmobile.ui.dialogs.DiMobileInetConfirmDownload;
import ru.zallalin.androidmobile.ui.dialogs.DiOfflineAccessClosed;
import ru.zallalin.androidmobile.ui.fragments.FrMovieData;
import ru.zallalin.androidmobile.ui.fragments.FrMvSeasons;
import ru.zallalin.androidmobile.ui.fragments.FrSfDownloadedSerial;
import ru.zallalin.androidmobile.ui.fragments.FrSfDownloads;
import ru.zallalin.androidmobile.ui.fragments.FrSfFavorites;
import ru.zallalin.androidmobile.ui.fragments.FrSfUpdates;

/** Favourites, continue watching and offline downloads, from the main screen. */
public class LibraryTest extends ServerTestBase {
    private static final String FILM = "Ледяной рейс";
    private static final String SERIES = "Дом у озера";

    /**
     * Waits for the first fragment of this dialog type in the activity's fragment manager and
     * casts it, since the dialog is shown asynchronously after the tap.
     */
    private static <T extends DialogFragment> T dialog(ActivityCabinet cabinet, Class<T> type) {
        return type.cast(waitFor(() -> cabinet.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().orElse(null)));
    }

    /** The film downloaded from its product page, as a user does it (on Wi-Fi). */
    private static FrMovieData downloaded(ActivityCabinet cabinet) {
        FrMovieData product = openProduct(cabinet, FILM);
        DownloadTest.networkValidated();
        product.requireView().findViewById(R.id.btnDownload).performClick();
        // The download id is the film's product id, prod-ledyanoy-reys, which other tests look up
        // in the tracker.
        DownloadTest.runDownloadService("prod-ledyanoy-reys");
        return product;
    }

    /** The player that the play button of this home card's product page opens. */
    private static Activity play(ActivityCabinet cabinet, String title) {
        FrMovieData product = openProduct(cabinet, title);
        // Mobile traffic is allowed before the tap. With it off, mobileDataAsksBeforeDownloading
        // gets a confirmation dialog instead of a download.
        App.getSp().setIsMobileTrafficAvailable(true);
        product.requireView().findViewById(R.id.imgPre).performClick();
        // The cabinet starts the player for a result, and Robolectric only records that start, so
        // the activity is built from the recorded intent.
        Intent player = waitFor(() -> shadowOf(cabinet).getNextStartedActivityForResult()).intent;
        return Robolectric.buildActivity(ActivityPlayer.class, player).setup().get();
    }

    /** The seasons list of a series' product page, once shown. */
    private static RecyclerView seasons(FrMovieData product) {
        // The seasons fragment is a child of the product page; its list is returned only once the
        // view exists and has at least one row.
        return waitFor(() -> product.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FrMvSeasons && f.getView() != null).findFirst()
                .map(f -> (RecyclerView) f.requireView().findViewById(R.id.rvMvSeasons)).filter(rv -> rv.getChildCount() > 0).orElse(null));
    }

    private static Player player(Activity playing) {
        return ((PlayerView) playing.findViewById(R.id.playerView)).getPlayer();
    }

    /** The profile's playback history on the stub. */
    private static JsonObject history() {
        return stub.accountByEmail("anna@example.com").getAsJsonArray("profiles").get(0).getAsJsonObject().getAsJsonObject("history");
    }

    /** Plays the product, seeks to the position, closes the player once the history has it and goes back home. */
    private static void watchTo(ActivityCabinet cabinet, String title, long position) {
        Activity playing = play(cabinet, title);
        player(playing).seekTo(position);
        // The history is captured before the player closes, so the wait below can tell that
        // closing saved the new position.
        String before = history().toString();
        playing.onBackPressed();
        waitFor(() -> !history().toString().equals(before));
        // Popping the product page returns to the home screen for the next step.
        cabinet.getSupportFragmentManager().popBackStack();
    }

    @Test
    public void favouritesListTheProfilesFavourites() {
        ActivityCabinet cabinet = signedInHome("prof-anna");
        openProduct(cabinet, FILM).requireView().findViewById(R.id.btnFav).performClick();
        // The toast confirms that the favourite was stored before the favourites list is opened.
        waitFor(() -> cabinet.getString(R.string.added_to_favorites).equals(ShadowToast.getTextOfLatestToast()));

        menu(cabinet, R.id.navFavorites);
        tap(opened(cabinet, FrSfFavorites.class).requireView(), FILM);
        opened(cabinet, FrMovieData.class);
    }

    @Test
    public void continueWatchingPlaysFromTheStoredPosition() {
        ActivityCabinet cabinet = signedInHome("prof-anna");
        watchTo(cabinet, FILM, 30_000);

        menu(cabinet, R.id.navContinue);
        tap(opened(cabinet, FrSfUpdates.class).requireView(), FILM);
        // Tapping the continue-watching entry starts the player directly, without going through
        // the product page.
        Intent resumed = waitFor(() -> shadowOf(cabinet).getNextStartedActivityForResult()).intent;
        Activity playing = Robolectric.buildActivity(ActivityPlayer.class, resumed).setup().get();
        // 30_000 ms is the position stored by watchTo, and the player must seek there on its own.
        waitFor(() -> player(playing).getCurrentPosition() == 30_000);
        playing.onBackPressed();
        // Closing the player leaves that same position in App.currentPosition.
        assertEquals(30_000L, App.currentPosition);
    }

    @Test
    public void anotherContentStartsAtItsOwnPosition() {
        ActivityCabinet cabinet = signedInHome("prof-anna");
        watchTo(cabinet, FILM, 30_000);

        Activity episode = play(cabinet, SERIES); // its first episode, never watched
        // Position 0 shows that the film's stored 30 000 ms did not carry over to different
        // content.
        assertEquals(0, player(episode).getCurrentPosition());
        episode.onBackPressed();
        // The episode gets its own history entry, written with position 0.
        assertEquals(0, waitFor(() -> history().getAsJsonObject("ep-dom-u-ozera-1-1")).get("position").getAsLong());
    }

    @Test
    public void theJumpToTheStoredPositionIsNotViewingTime() {
        ActivityCabinet cabinet = signedInHome("prof-anna");
        watchTo(cabinet, FILM, 30_000);
        // Playing the series in between means the film is no longer the last content played.
        watchTo(cabinet, SERIES, 0);

        Activity resumed = play(cabinet, FILM);
        waitFor(() -> player(resumed).getCurrentPosition() == 30_000);
        resumed.onBackPressed();
        // The automatic seek back to 30 000 ms on resume must not count as watching time, so
        // getRateLastMovieViewedTime stays 0.
        assertEquals(0, App.getSp().getRateLastMovieViewedTime());
    }

    @Test
    public void aStreamedEpisodePlayedToItsEndGoesOnToTheNext() {
        ActivityCabinet cabinet = signedInHome("prof-anna");
        Activity episode = play(cabinet, SERIES);

        // the episode plays to its end (the stub's streams are not media)
        SimpleExoPlayer exo = (SimpleExoPlayer) player(episode);
        // SilenceMediaSource takes its duration in microseconds, so 1000 gives one millisecond of
        // silence and playback reaches its end almost at once.
        exo.setMediaSource(new SilenceMediaSource(1000));
        exo.prepare();
        // Ending the episode finishes the player. Its result is handed to the cabinet by hand,
        // because Robolectric does not deliver it.
        waitFor(episode::isFinishing);
        shadowOf(cabinet).receiveResult(episode.getIntent(), shadowOf(episode).getResultCode(), shadowOf(episode).getResultIntent());

        Intent next = waitFor(() -> shadowOf(cabinet).getNextStartedActivityForResult()).intent;
        // The result leads to the next episode of the same season, ep-dom-u-ozera-1-2.
        assertEquals("ep-dom-u-ozera-1-2", next.getStringExtra("EX_CONTENT_ID"));
    }

    @Test
    public void downloadedFilmIsListedAndRemoved() {
        ActivityCabinet cabinet = signedInHome("prof-anna");
        App.getSp().setIsMobileTrafficAvailable(true);
        downloaded(cabinet);

        menu(cabinet, R.id.navDownloads);
        FrSfDownloads downloads = opened(cabinet, FrSfDownloads.class);
        waitFor(() -> texts(downloads.requireView()).contains(FILM));
        // The row's imgDownload asks for removal, and the confirm dialog's positive button sends
        // the remove command.
        downloads.requireView().findViewById(R.id.imgDownload).performClick();
        DiFileRemoveConfirm remove = dialog(cabinet, DiFileRemoveConfirm.class);
        ((AlertDialog) remove.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal also runs through the download service, so the recorded start must be run before
        // the tracker drops the download.
        DownloadTest.startDownloadService();
        waitFor(() -> App.getDownloadTracker().getDownload("prod-ledyanoy-reys") == null);
        // The list refreshes once the download is gone.
        waitFor(() -> !texts(downloads.requireView()).contains(FILM));
    }

    @Test
    public void seriesEpisodesAreGroupedInTheDownloads() {
        ActivityCabinet cabinet = signedInHome("prof-anna");
        App.getSp().setIsMobileTrafficAvailable(true);
        FrMovieData product = openProduct(cabinet, SERIES);
        RecyclerView seasons = seasons(product);
        seasons.getChildAt(0).performClick(); // the first season opens
        // The list grows past two rows only once the season's episodes are shown. Row 1 is the
        // episode whose id, ep-dom-u-ozera-1-1, is awaited below.
        View episode = waitFor(() -> seasons.getChildCount() > 2 ? seasons.getChildAt(1) : null);
        DownloadTest.networkValidated();
        episode.findViewById(R.id.imgDownload).performClick();
        DownloadTest.runDownloadService("ep-dom-u-ozera-1-1");

        menu(cabinet, R.id.navDownloads);
        // The downloads list shows the series once, under its title; tapping it opens the
        // downloaded episodes, where the episode title "Приезд" must appear.
        tap(opened(cabinet, FrSfDownloads.class).requireView(), "Дом у озера");
        FrSfDownloadedSerial serial = opened(cabinet, FrSfDownloadedSerial.class);
        waitFor(() -> texts(serial.requireView()).contains("Приезд"));
    }

    @Test
    public void anEpisodeTheAppCannotReadIsLeftOutOfItsSeason() {
        // Removes the description from the first episode of the first season on the stub before
        // sign-in.
        product("dom-u-ozera").getAsJsonArray("items").get(0).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject().remove("description");
        ActivityCabinet cabinet = signedInHome("prof-anna");
        FrMovieData product = openProduct(cabinet, SERIES);
        RecyclerView seasons = seasons(product);

        seasons.getChildAt(0).performClick(); // the first season opens
        // The season still opens and lists another episode, one whose title starts with "Старые
        // письма".
        waitFor(() -> texts(seasons).stream().anyMatch(t -> t.startsWith("Старые письма")));
    }

    @Test
    public void offlinePlayNeedsTheAccessDate() {
        ActivityCabinet cabinet = signedInHome("prof-anna");
        App.getSp().setIsMobileTrafficAvailable(true);
        // The purchase is registered on the stub and signed up through the repository first, so
        // the downloaded film is allowed to play offline.
        stub.registerPurchase("purchase-3", "startfilm_month");
        assertEquals(EnumBillingSignupDealStatus.SUCCESS, RepositoryTest.first(App.getRepo().billingSignUp(null, "purchase-3", "startfilm_month")));
        FrMovieData product = downloaded(cabinet);

        product.requireView().findViewById(R.id.imgPre).performClick();
        Intent offline = waitFor(() -> shadowOf(cabinet).getNextStartedActivityForResult()).intent;
        // While a network is still up, the downloaded film's play intent must carry stream type 3.
        assertEquals(3, offline.getIntExtra("EX_STREAM_TYPE", 0));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next tap on play has to take the offline path.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The access date is set one minute in the past, in seconds since the epoch, so the
        // offline-access-closed dialog is expected.
        App.getSp().setAccessDate(System.currentTimeMillis() / 1000 - 60);
        product.requireView().findViewById(R.id.imgPre).performClick();
        dialog(cabinet, DiOfflineAccessClosed.class);
    }

    @Test
    public void mobileDataAsksBeforeDownloading() {
        ActivityCabinet cabinet = signedInHome("prof-anna");
        App.getSp().setIsMobileTrafficAvailable(false);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is disconnected and mobile is connected while mobile traffic is off, so the
        // download button has to ask first.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        openProduct(cabinet, FILM).requireView().findViewById(R.id.btnDownload).performClick();

        dialog(cabinet, DiMobileInetConfirmDownload.class);
        // No download is queued while the confirmation dialog is open.
        assertTrue(App.getDownloadTracker().getDownload("prod-ledyanoy-reys") == null);
    }
}
