/*
 * Shows the continue-watching list from the activity-scoped VmActivityCabinet and offers a search
 * button. The fragment observes getMobileContinueWatching() directly, with no update flag. Each
 * emission is parsed as a JSON object whose optional items array feeds a new RaSfUpdates adapter.
 * Nested scrolling is turned off on the list, and the progress dialog is shown and dismissed
 * around each emission.
 */
package ru.zallalin.androidmobile.ui.fragments;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.EnumScreenAttribute;
import ru.zallalin.androidmobile.data.EnumScreenType;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;
import ru.zallalin.androidmobile.models.view_models.VmActivityCabinet;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.ui.adapters.RaSfUpdates;
import ru.zallalin.androidmobile.ui.elements.EnumFragmentTag;
import ru.zallalin.androidmobile.ui.elements.FirstTopItemActionBarDecoration;
import ru.zallalin.androidmobile.ui.elements.LastBottomItemDecoration;
import ru.zallalin.androidmobile.ui.elements.MiddleVertItemDecoration;
import ru.zallalin.androidmobile.utils.UtilWithContext;

public class FrSfUpdates extends FrBasic {


    private ImageView itemMenuSearch; //поиск


    private RecyclerView rvSfUpdates;

    private TextView emptyView;
    private UtilWithContext utilWithContext;
    private VmActivityCabinet vmCabinet;

    private void initialize(View view) {
        ((ActivityCabinet) getActivity()).initializeFragmentActionBar(view, getString(R.string.screen_continue_watching_title), true, true);

        rvSfUpdates = view.findViewById(R.id.rvSfUpdates);

        emptyView = view.findViewById(R.id.empty_view);
        itemMenuSearch = view.findViewById(R.id.itemMenuSearch);
        utilWithContext = new UtilWithContext(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sf_updates, container, false);
        screenInfo = new ScreenInfo(
                EnumScreenType.CONTINUE_WATCHING,
                EnumScreenAttribute.CONTINUE_WATCHING.getNameString(),
                App.getReferer_screen_info());
        App.getExpHandler().activateExperimentByScreen(this, screenInfo);
        vmCabinet = new ViewModelProvider(Objects.requireNonNull(getActivity())).get(VmActivityCabinet.class);
        ((ActivityCabinet) getActivity()).hideSideNavigation();
        initialize(view);
        setHasOptionsMenu(true);
        // The dialog is visible immediately and stays up until the first continue-watching value
        // is delivered.
        ProgressDialog progress = ProgressDialog.show(getActivity(), null, null, true, true);
        progress.setContentView(R.layout.elemento_progress_splash);
        // getWindow() is used without a null check, so a dialog without a window throws here.
        progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Nested scrolling is disabled both through ViewCompat and directly on the RecyclerView.
        ViewCompat.setNestedScrollingEnabled(rvSfUpdates, false);
        rvSfUpdates.setNestedScrollingEnabled(false);
        rvSfUpdates.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvSfUpdates.addItemDecoration(new FirstTopItemActionBarDecoration(getActivity()));
        rvSfUpdates.addItemDecoration((new LastBottomItemDecoration(getActivity())));
        rvSfUpdates.addItemDecoration((new MiddleVertItemDecoration(getActivity())));
        // The list starts with an empty RaSfUpdates adapter and is replaced on every emission.
        rvSfUpdates.setAdapter(new RaSfUpdates(new JSONArray(), vmCabinet, getActivity()));


        // LiveData delivers the current value once the view lifecycle starts, so a value already
        // held by the view model fills the list without a new request.
        vmCabinet.getMobileContinueWatching().observe(getViewLifecycleOwner(), continueWatching -> {
            if (!progress.isShowing()) {
                progress.show();
            }
            if (continueWatching != null) {
                try {
                    JSONObject carouselJson = new JSONObject(continueWatching);
                    JSONArray carouselItems;
                    // A missing items key gives an empty list; for example {"items":[a,b]} gives 2
                    // rows and {} gives 0. A present key whose value is not an array throws
                    // JSONException.
                    if (carouselJson.has("items")) {
                        carouselItems = carouselJson.getJSONArray("items");
                    } else {
                        carouselItems = new JSONArray();
                    }
                    utilWithContext.changeRvVisibility(carouselItems.length(), rvSfUpdates, emptyView);
                    rvSfUpdates.setAdapter(new RaSfUpdates(carouselItems, vmCabinet, getActivity()));
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
            // Dismissal runs for every emission, whether it was null, parsed or failed.
            if (progress != null) {
                progress.dismiss();
            }

        });


        // The search icon opens the activity's search query screen.
        itemMenuSearch.setOnClickListener(view1 -> ((ActivityCabinet) getActivity()).openSearchQueryScreen());

        return view;
    }

    @Override
    public EnumFragmentTag getCurrentEnumFragmentTag() {
        return EnumFragmentTag.FR_START_FILM_UPDATES;
    }
}
