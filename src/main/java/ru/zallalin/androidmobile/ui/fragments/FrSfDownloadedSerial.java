/*
 * Shows the downloads that belong to one series, whose URL, title and alias arrive in the
 * fragment's arguments. onCreateView reads those arguments, builds the screen's ScreenInfo, sets
 * up the list and a translucent progress dialog, then observes the activity-scoped
 * needToUpdateDownloads flag in VmActivityCabinet. Each time that flag turns true, a load is
 * posted one second later. The load reads the checked downloads through UtilWithContext, puts in a
 * fresh RaSfDownloadedSerial adapter, clears the flag and dismisses the dialog. The view model
 * comes from the activity, so code holding that activity's VmActivityCabinet can set the flag and
 * trigger a reload here.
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
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import org.json.JSONArray;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.blockable.ToolbarBlock;
import ru.zallalin.androidmobile.data.EnumScreenType;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;
import ru.zallalin.androidmobile.models.view_models.VmActivityCabinet;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.ui.adapters.RaMvSame;
import ru.zallalin.androidmobile.ui.adapters.RaSfDownloadedSerial;
import ru.zallalin.androidmobile.ui.elements.EnumFragmentTag;
import ru.zallalin.androidmobile.ui.elements.FirstTopItemActionBarDecoration;
import ru.zallalin.androidmobile.ui.elements.LastBottomItemDecoration;
import ru.zallalin.androidmobile.ui.elements.MiddleVertItemDecoration;
import ru.zallalin.androidmobile.utils.UtilWithContext;

public class FrSfDownloadedSerial extends FrBasic {


    private UtilWithContext utilWithContext;
    private JSONArray jsonArrayDownloadsInSerial = new JSONArray();
    private RaSfDownloadedSerial rvSfDownloadsAdapter;
    private RecyclerView rvSfDownloads;
    /**
     * The three screen values are filled from the arguments in onCreateView and stay null when the
     * fragment was created without arguments.
     */
    private String screenProductUrl;
    private String screenProductTitle;
    private String screenProductAlias;
    private VmActivityCabinet vmCabinet;
    private TextView emptyView;
    /**
     * Set for the length of a delayed load; a delayed load that finds it already set skips its
     * work entirely.
     */
    private boolean isRunning = false;
    private ToolbarBlock toolbar;
    /**
     * Kept as a field so the delayed load and the view-destroyed callback can reach the same
     * dialog.
     */
    private ProgressDialog progress;

    /**
     * Stores the values under the same three keys that onCreateView reads back; the keys must
     * match on both sides or the screen receives nulls.
     */
    public static FrSfDownloadedSerial newInstance(String screenProductUrl, String screenProductTitle, String screenProductAlias) {
        FrSfDownloadedSerial fragment = new FrSfDownloadedSerial();
        Bundle args = new Bundle();
        args.putString("EX_PRODUCT_URL", screenProductUrl);
        args.putString("EX_PRODUCT_TITLE", screenProductTitle);
        args.putString("EX_PRODUCT_ALIAS", screenProductAlias);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public EnumFragmentTag getCurrentEnumFragmentTag() {
        return EnumFragmentTag.FR_START_FILM_DOWNLOADS_SERIAL;
    }

    /**
     * МЕТОДЫ ИНИЦИАЛИЗАЦИИ: FRAGMENT BASIC METHODS
     */


    private void initialize(View view) {
        ((ActivityCabinet) getActivity()).initializeFragmentActionBar(view, "", false, true);

        rvSfDownloads = view.findViewById(R.id.rvSfDownloads);
        emptyView = view.findViewById(R.id.empty_view);
        toolbar = view.findViewById(R.id.toolbar);
        utilWithContext = new UtilWithContext(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_sf_downloads_serial, container, false);

        // Without arguments, all three values stay null, so the toolbar title is null and a null
        // URL is passed on to getJsonArrayDownloadsForSerial.
        if (getArguments() != null) {
            screenProductUrl = getArguments().getString("EX_PRODUCT_URL");
            screenProductTitle = getArguments().getString("EX_PRODUCT_TITLE");
            screenProductAlias = getArguments().getString("EX_PRODUCT_ALIAS");
        }


        // The series alias, not a fixed attribute, goes into ScreenInfo, and that same object is
        // handed to the experiment handler and to every adapter built below.
        screenInfo = new ScreenInfo(EnumScreenType.DOWNLOADS, screenProductAlias, App.getReferer_screen_info());
        App.getExpHandler().activateExperimentByScreen(this, screenInfo);

        vmCabinet = new ViewModelProvider(Objects.requireNonNull(getActivity())).get(VmActivityCabinet.class);
        ((ActivityCabinet) getActivity()).hideSideNavigation();
        initialize(view);
        setHasOptionsMenu(true);

        // The trailing true, true make the dialog indeterminate and cancelable and show it at
        // once, before any load is scheduled; the splash layout replaces its content and the
        // transparent window background leaves only that layout visible.
        progress = ProgressDialog.show(getActivity(), null, null, true, true);
        progress.setContentView(R.layout.elemento_progress_splash);
        onViewDestroyed(progress::dismiss);
        Window window = progress.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        toolbar.setTitle(screenProductTitle);
        rvSfDownloadsAdapter = new RaSfDownloadedSerial(jsonArrayDownloadsInSerial, getActivity(), this, screenInfo);

        rvSfDownloads.setHasFixedSize(true);
        rvSfDownloads.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvSfDownloads.addItemDecoration(new FirstTopItemActionBarDecoration(getActivity()));
        rvSfDownloads.addItemDecoration((new LastBottomItemDecoration(getActivity())));
        rvSfDownloads.addItemDecoration((new MiddleVertItemDecoration(getActivity())));

        // The list starts with an empty RaMvSame adapter, and the delayed load replaces it with
        // the real RaSfDownloadedSerial adapter.
        rvSfDownloads.setAdapter(new RaMvSame(new JSONArray(), getActivity(), null));

        // Setting true before observing means the observer receives true once the view lifecycle
        // starts, so the first load runs with no outside trigger.
        vmCabinet.needToUpdateDownloads.setValue(true);
        vmCabinet.needToUpdateDownloads.observe(getViewLifecycleOwner(), needUpdate -> {
            if (needUpdate != null && needUpdate) {
                // On later reloads the dialog is shown again only if it is hidden and the activity
                // reports downloads as visible.
                if (progress != null && !progress.isShowing() && getActivity() != null && ((ActivityCabinet) getActivity()).isDownloadsVisible()) {
                    getActivity().runOnUiThread(progress::show);
                }
                // The Handler is created inside a LiveData callback, which runs on the main
                // thread, so the posted runnable also runs on the main thread after 1000 ms.
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    if (!isRunning) {
                        isRunning = true;
                        String current_downloads = utilWithContext.getAllCheckedDownloadsString();
                        JSONArray carouselDownloads = utilWithContext.getJsonArrayDownloadsForSerial(current_downloads, screenProductUrl);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                utilWithContext.changeRvVisibility(carouselDownloads.length(), rvSfDownloads, emptyView);
                                rvSfDownloads.setAdapter(new RaSfDownloadedSerial(carouselDownloads, getActivity(), this, screenInfo));
                            });
                        }
                        // postValue(false) makes the observer fire with false, which the
                        // needUpdate check ignores, so only a later true starts another load.
                        vmCabinet.needToUpdateDownloads.postValue(false);
                        if (getActivity() != null && progress != null) {
                            getActivity().runOnUiThread(progress::dismiss);
                        }
                        isRunning = false;
                    }
                }, 1000);
            }
        });
        return view;
    }
}
