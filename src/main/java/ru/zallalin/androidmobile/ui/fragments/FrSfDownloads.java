/*
 * Builds the top-level downloads list together with a search button in the action bar. The
 * fragment observes the activity-scoped needToUpdateDownloads flag in VmActivityCabinet, and each
 * true schedules a one-second delayed load. That load reads every checked download through
 * UtilWithContext, hands the result to a new RaSfDownloads adapter, resets the flag and dismisses
 * the progress dialog. Unlike the per-series screen, this one passes no product URL to
 * getJsonArrayDownloadsForSerial.
 */
package ru.zallalin.androidmobile.ui.fragments;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import org.json.JSONArray;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.EnumScreenAttribute;
import ru.zallalin.androidmobile.data.EnumScreenType;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;
import ru.zallalin.androidmobile.models.view_models.VmActivityCabinet;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.ui.adapters.RaMvSame;
import ru.zallalin.androidmobile.ui.adapters.RaSfDownloads;
import ru.zallalin.androidmobile.ui.elements.EnumFragmentTag;
import ru.zallalin.androidmobile.ui.elements.FirstTopItemActionBarDecoration;
import ru.zallalin.androidmobile.ui.elements.LastBottomItemDecoration;
import ru.zallalin.androidmobile.ui.elements.MiddleVertItemDecoration;
import ru.zallalin.androidmobile.utils.UtilWithContext;

public class FrSfDownloads extends FrBasic {


    private ImageView itemMenuSearch; //поиск

    private UtilWithContext utilWithContext;
    private RecyclerView rvSfDownloads;
    private VmActivityCabinet vmCabinet;
    private TextView emptyView;
    /**
     * Checked when a load is scheduled and set only while the delayed runnable executes, so the
     * guard only covers triggers that arrive during that execution.
     */
    private boolean isRunning = false;
    private ProgressDialog progress;

    @Override
    public EnumFragmentTag getCurrentEnumFragmentTag() {
        return EnumFragmentTag.FR_START_FILM_DOWNLOADS;
    }

    /**
     * МЕТОДЫ ИНИЦИАЛИЗАЦИИ: FRAGMENT BASIC METHODS
     */


    private void initialize(View view) {
        ((ActivityCabinet) getActivity()).initializeFragmentActionBar(view, getString(R.string.screen_downloads_title), true, true);

        rvSfDownloads = view.findViewById(R.id.rvSfDownloads);
        emptyView = view.findViewById(R.id.empty_view);
        itemMenuSearch = view.findViewById(R.id.itemMenuSearch);
        utilWithContext = new UtilWithContext(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sf_downloads, container, false);

        // The attribute comes from EnumScreenAttribute.DOWNLOAD rather than from a product alias,
        // because this screen is not tied to one product.
        screenInfo = new ScreenInfo(
                EnumScreenType.DOWNLOADS,
                EnumScreenAttribute.DOWNLOAD.getNameString(),
                App.getReferer_screen_info());
        App.getExpHandler().activateExperimentByScreen(this, screenInfo);

        vmCabinet = new ViewModelProvider(Objects.requireNonNull(getActivity())).get(VmActivityCabinet.class);
        ((ActivityCabinet) getActivity()).hideSideNavigation();
        initialize(view);
        setHasOptionsMenu(true);
        // The dialog is indeterminate, cancelable and visible immediately; the splash layout and
        // transparent background make only that layout show.
        progress = ProgressDialog.show(getActivity(), null, null, true, true);
        progress.setContentView(R.layout.elemento_progress_splash);
        onViewDestroyed(progress::dismiss);
        Window window = progress.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        rvSfDownloads.setHasFixedSize(true);

        rvSfDownloads.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvSfDownloads.addItemDecoration(new FirstTopItemActionBarDecoration(getActivity()));
        rvSfDownloads.addItemDecoration((new LastBottomItemDecoration(getActivity())));
        rvSfDownloads.addItemDecoration((new MiddleVertItemDecoration(getActivity())));
        // An empty RaMvSame adapter fills the list until the first delayed load puts in
        // RaSfDownloads.
        rvSfDownloads.setAdapter(new RaMvSame(new JSONArray(), getActivity(), null));

        // Setting true before observe makes the first load run as soon as the view lifecycle
        // starts.
        vmCabinet.needToUpdateDownloads.setValue(true);
        vmCabinet.needToUpdateDownloads.observe(getViewLifecycleOwner(), needUpdate -> {
            if (needUpdate != null && needUpdate) {
                if (!isRunning) {
                    // Here the dialog is shown directly, since the observer already runs on the
                    // main thread.
                    if (progress != null && !progress.isShowing() && ((ActivityCabinet) getActivity()).isDownloadsVisible()) {
                        progress.show();
                    }
                    // The Handler belongs to the main thread's looper, so after 1000 ms the
                    // runnable runs there.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        isRunning = true;
                        String current_downloads = utilWithContext.getAllCheckedDownloadsString();
                        JSONArray carouselDownloads = utilWithContext.getJsonArrayDownloadsForSerial(current_downloads);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                utilWithContext.changeRvVisibility(carouselDownloads.length(), rvSfDownloads, emptyView);
                                rvSfDownloads.setAdapter(new RaSfDownloads(carouselDownloads, getActivity(), this, screenInfo));
                            });
                        }
                        // Posting false makes the observer fire once more and skip, leaving it
                        // idle until the next true.
                        vmCabinet.needToUpdateDownloads.postValue(false);
                        if (getActivity() != null && progress != null) {
                            getActivity().runOnUiThread(progress::dismiss);
                        }
                        isRunning = false;
                    }, 1000);
                }
            }
        });

        // The search icon opens the activity's search query screen.
        itemMenuSearch.setOnClickListener(view1 -> ((ActivityCabinet) getActivity()).openSearchQueryScreen());

        return view;
    }

}
