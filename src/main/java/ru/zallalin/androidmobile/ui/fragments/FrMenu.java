/*
 * Builds the main menu screen: it inflates the layout, records screen info and starts experiments
 * for it, shows a progress dialog and sets up an empty main list. Loading is handed to a
 * ProfilesObserver registered on cached profiles. That observer later fills the featured pager,
 * its indicator and the list, and dismisses the dialog, reading this fragment's package-visible
 * fields directly. The view model flag needToUpdateMain reruns the load and is then reset. A GDPR
 * dialog may open for existing subscribers, and the search icon opens the search screen.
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

import androidx.core.view.ViewCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.EnumScreenAttribute;
import ru.zallalin.androidmobile.data.EnumScreenType;
import ru.zallalin.androidmobile.data.SharedPrefCustom;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;
import ru.zallalin.androidmobile.models.view_models.VmActivityCabinet;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.ui.adapters.RaMain;
import ru.zallalin.androidmobile.ui.elements.EnumFragmentTag;
import ru.zallalin.androidmobile.ui.elements.LastBottomItemDecoration;

public class FrMenu extends FrBasic {

    /**
     * Obtained from the activity's ViewModelProviders scope, so its data and the needToUpdateMain
     * flag are shared with the activity rather than tied to this view.
     */
    VmActivityCabinet vmCabinet;
    SharedPrefCustom sp;
    /**
     * Shown in onCreateView and dismissed by ProfilesObserver when featured data is null or after
     * the main block has been handled.
     */
    ProgressDialog progress;
    private ImageView itemMenuSearch;

    private RecyclerView rvMain;
    /**
     * Created with an empty array; ProfilesObserver later replaces its data and profile id.
     */
    RaMain rvMainAdapter;
    private LinearLayoutManager rvMainLayoutManager;

    CircleIndicator indicator;
    ViewPager vp;

    private void initialize(View view) {
        vp = view.findViewById(R.id.pager);
        ((ActivityCabinet) getActivity()).initializeFragmentActionBar(view, "", true, true);
        rvMain = view.findViewById(R.id.rvMain);
        itemMenuSearch = view.findViewById(R.id.itemMenuSearch);
        indicator = view.findViewById(R.id.indicator);
        sp = App.getSp();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_menu, container, false);
        // Set first because the experiment handler, the list adapter and the featured slider
        // statistics all read this screen info.
        screenInfo = new ScreenInfo(EnumScreenType.MAIN, EnumScreenAttribute.MAIN.getNameString(), App.getReferer_screen_info());
        App.getExpHandler().activateExperimentByScreen(this, screenInfo);
        vmCabinet = ViewModelProviders.of(getActivity()).get(VmActivityCabinet.class);
        ((ActivityCabinet) getActivity()).hideSideNavigation();
        initialize(view);
        setHasOptionsMenu(true);
        // Indeterminate and cancelable; the custom splash layout and transparent window background
        // replace the stock dialog look.
        progress = ProgressDialog.show(getActivity(), null, null, true, true);
        progress.setContentView(R.layout.elemento_progress_splash);
        progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        rvMainAdapter = new RaMain(new JSONArray(), getActivity(), screenInfo);
        rvMain.setAdapter(rvMainAdapter);
        rvMainLayoutManager = new LinearLayoutManager(getActivity());
        rvMain.setLayoutManager(rvMainLayoutManager);
        ViewCompat.setNestedScrollingEnabled(rvMain, false);
        rvMain.setNestedScrollingEnabled(false);
        rvMain.setHasFixedSize(true);
        rvMain.addItemDecoration(new LastBottomItemDecoration(getActivity()));

        // Starts the first load; the same method runs again whenever needToUpdateMain becomes
        // true.
        updateFeaturedAndMainListener();

        try {
            // Subscribers created before the cutoff date, without a GDPR status and not fully in RU get the GDPR dialog
            if (new JSONArray(sp.getSubscriptions()).length() > 0 && sp.getDateCreated() < 1527811200 && sp.getStatusGdpr() == -1 && !(sp.getCountryCode().equals("RU") && sp.getCurrentCountryCode().equals("RU"))) {
                ((ActivityCabinet) getActivity()).openDiGdprSubExists();
            }
        } catch (Exception e) {
            // Any failure, such as unparsable subscriptions JSON or a null country code, is
            // reported and the dialog is not opened.
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        vmCabinet.needToUpdateMain.observe(getViewLifecycleOwner(), needToUpdate -> {
            if(needToUpdate != null && needToUpdate) {
                updateFeaturedAndMainListener();
                // Resetting to false stops a second reload for the same request; the false value
                // is ignored by the check above.
                vmCabinet.needToUpdateMain.postValue(false);
            }
        });

        itemMenuSearch.setOnClickListener(v -> ((ActivityCabinet) getActivity()).openSearchQueryScreen());

        return view;
    }

    private void updateFeaturedAndMainListener() {
        LiveData<String> cachedProfiles = App.getRepo().getCashedProfiles();
        // Each call registers a new ProfilesObserver, which removes itself after the first
        // non-null value, so only that value starts a load.
        cachedProfiles.observe(getViewLifecycleOwner(), new ProfilesObserver(this, cachedProfiles));
    }

    @Override
    public EnumFragmentTag getCurrentEnumFragmentTag() {
        return EnumFragmentTag.FR_MENU;
    }
}
