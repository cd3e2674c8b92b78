/*
 * Helpers and tests for offline downloads through the app's download tracker and its ExoPlayer
 * DownloadService subclass under Robolectric. Robolectric only records startService intents.
 * startDownloadService therefore takes the recorded intent and builds the service by hand, and
 * runDownloadService then polls the tracker until the download completes; LibraryTest reuses these
 * helpers. download follows the order a real download needs: a validated network, a media file on
 * the stub, startDownload, then the service run.
 */
package ru.zallalin.androidmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.Map;

import ru.zallalin.androidmobile.services.download.DownloadData;
import ru.zallalin.androidmobile.services.download.DownloadMediaService;
import ru.zallalin.androidmobile.utils.ParcelableUtil;

public class DownloadTest extends ServerTestBase {

    /** The device's network is up and validated, as DownloadManager requires. */
    static void networkValidated() {
        // Both the INTERNET and VALIDATED capabilities are set on the active network; without this
        // call the queued downloads stay waiting, which the cancelling test relies on.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
    }

    /** Android creates the download service the tracker started; it runs until the download is complete. */
    static Download runDownloadService(String id) {
        startDownloadService();
        return waitFor(() -> {
            Download d = App.getDownloadTracker().getDownload(id);
            // Only a completed download ends the wait; a missing, queued or running one yields
            // null.
            return d != null && d.state == Download.STATE_COMPLETED ? d : null;
        });
    }

    /** Android creates the download service the tracker started (to add or remove a download). */
    static void startDownloadService() {
        // a new process for each test: ExoPlayer keeps the service's DownloadManager in a static map
        try {
            Field helpers = DownloadService.class.getDeclaredField("downloadManagerHelpers");
            helpers.setAccessible(true);
            ((Map<?, ?>) helpers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Intent started = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Recorded starts of other services are skipped until the one for DownloadMediaService
        // turns up.
        while (!DownloadMediaService.class.getName().equals(started.getComponent().getClassName()))
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // create and then startCommand with flags 0 and start id 1 run the service's start path
        // for the recorded intent, as the system would.
        Robolectric.buildService(DownloadMediaService.class, started).create().startCommand(0, 1);
    }

    static Download download(DownloadData data) {
        networkValidated();
        // The stub serves this string as film.mp4, which is why the first test expects 20 bytes
        // downloaded: 4+1+4+1+4+1+5 characters.
        stub.data.getAsJsonObject("media").addProperty("film.mp4", "ftyp isom film bytes");
        App.getDownloadTracker().startDownload(data);
        return runDownloadService(data.getId());
    }

    @Test
    public void filmIsDownloadedAndListedByTheTracker() {
        DownloadData data = new DownloadData("film-1", "Product.Movie", "Фильм", "uid-1", stub.url() + "/media/film.mp4");

        Download download = download(data);
        assertTrue(App.getDownloadTracker().hasDownloads());
        assertEquals(1, App.getDownloadTracker().getAllDownloads().size());
        assertEquals(20, download.getBytesDownloaded());
        // The request data holds the DownloadData in parcelled form, so unmarshalling it must give
        // back an equal object.
        assertEquals(data, ParcelableUtil.unmarshall(download.request.data, DownloadData.CREATOR));
        // The finish event is sent asynchronously and must carry the DownloadData's product id and
        // content id.
        Map<String, String> e = waitFor(() -> events().stream().filter(x -> "download_finish".equals(x.get("action_id"))).findFirst().orElse(null));
        assertEquals("film-1", e.get("product_id"));
        assertEquals("uid-1", e.get("content_id"));
    }

    @Test
    public void cancellingOneDownloadKeepsTheOthers() {
        // the network is not validated: both downloads wait in the queue
        App.getDownloadTracker().startDownload(new DownloadData("film-1", "Product.Movie", "Фильм", "uid-1", stub.url() + "/media/film.mp4"));
        App.getDownloadTracker().startDownload(new DownloadData("film-2", "Product.Movie", "Фильм 2", "uid-2", stub.url() + "/media/film.mp4"));
        // Each startDownload records one service start, so two calls consume both.
        startDownloadService();
        startDownloadService();
        waitFor(() -> App.getDownloadTracker().getAllDownloads().size() == 2);

        // The cancel command goes through startService like any other, keyed by the content id
        // film-1.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), DownloadMediaService.class)
                .setAction("CANCEL_DOWNLOAD").putExtra(DownloadService.KEY_CONTENT_ID, "film-1"));
        // Every remaining recorded start, the cancel included, is run until none is left.
        while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null)
            startDownloadService();

        waitFor(() -> App.getDownloadTracker().getDownload("film-1") == null);
        Download other = App.getDownloadTracker().getDownload("film-2");
        // film-2 must still be tracked and must not be in the removing state.
        assertTrue(other != null && other.state != Download.STATE_REMOVING);
    }
}
