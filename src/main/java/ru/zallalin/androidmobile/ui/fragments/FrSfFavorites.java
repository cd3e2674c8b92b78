/*
 * Lists the user's favorites from the activity-scoped VmActivityCabinet and offers a search
 * button. When needToUpdateFavorites is true, the fragment subscribes to getFavorites(). Each
 * non-null value is parsed as a JSON array and turned into a new RaSfFavorites adapter, and the
 * flag is then reset. Unlike the downloads screens, nothing is delayed or read through
 * UtilWithContext: the data comes straight from the view model's LiveData.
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

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.EnumScreenAttribute;
import ru.zallalin.androidmobile.data.EnumScreenType;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;
import ru.zallalin.androidmobile.models.view_models.VmActivityCabinet;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.ui.adapters.RaMvSame;
import ru.zallalin.androidmobile.ui.adapters.RaSfFavorites;
import ru.zallalin.androidmobile.ui.elements.EnumFragmentTag;
import ru.zallalin.androidmobile.ui.elements.FirstTopItemActionBarDecoration;
import ru.zallalin.androidmobile.ui.elements.LastBottomItemDecoration;
import ru.zallalin.androidmobile.ui.elements.MiddleVertItemDecoration;
import ru.zallalin.androidmobile.utils.UtilWithContext;

public class FrSfFavorites extends FrBasic {


    private ImageView itemMenuSearch; //поиск


    private RecyclerView rvSfFav;

    private TextView emptyView;
    private UtilWithContext utilWithContext;
    private VmActivityCabinet vmCabinet;

    /**
     * Looks up the list, empty view and search icon in the inflated layout and sets the action bar
     * title; onCreateView needs these references, so it calls this before anything else touches
     * them.
     */
    private void initialize(View view) {
        ((ActivityCabinet) getActivity()).initializeFragmentActionBar(view, getString(R.string.screen_favorites_title), true, true);

        rvSfFav = view.findViewById(R.id.rvSfFav);

        emptyView = view.findViewById(R.id.empty_view);
        itemMenuSearch = view.findViewById(R.id.itemMenuSearch);
        utilWithContext = new UtilWithContext(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sf_favorites, container, false);


        // The screen type FAVOURITES and the attribute FAVORITES come from separate enums, each
        // with its own spelling.
        screenInfo = new ScreenInfo(
                EnumScreenType.FAVOURITES,
                EnumScreenAttribute.FAVORITES.getNameString(),
                App.getReferer_screen_info());

        App.getExpHandler().activateExperimentByScreen(this, screenInfo);
        vmCabinet = new ViewModelProvider(Objects.requireNonNull(getActivity())).get(VmActivityCabinet.class);
        ((ActivityCabinet) getActivity()).hideSideNavigation();
        initialize(view);
        setHasOptionsMenu(true);

        // A local dialog is enough because only the lambdas below use it. show() displays it at
        // once, and requireNonNull makes a dialog without a window fail with an exception here.
        ProgressDialog progress = ProgressDialog.show(getActivity(), null, null, true, true);
        progress.setContentView(R.layout.elemento_progress_splash);
        Objects.requireNonNull(progress.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        rvSfFav.setHasFixedSize(true);
        rvSfFav.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvSfFav.addItemDecoration(new FirstTopItemActionBarDecoration(getActivity()));
        rvSfFav.addItemDecoration((new LastBottomItemDecoration(getActivity())));
        rvSfFav.addItemDecoration((new MiddleVertItemDecoration(getActivity())));

        // The list holds an empty RaMvSame adapter until the first favorites value arrives.
        rvSfFav.setAdapter(new RaMvSame(new JSONArray(), getActivity(), null));

        // Setting true before observing triggers the first subscription once the view lifecycle
        // starts.
        vmCabinet.needToUpdateFavorites.setValue(true);
        vmCabinet.needToUpdateFavorites.observe(getViewLifecycleOwner(), needUpdate -> {
            if (needUpdate != null && needUpdate) {
                // Each true registers another getFavorites observer bound to the view lifecycle,
                // and that observer is removed only when the view is destroyed.
                vmCabinet.getFavorites().observe(getViewLifecycleOwner(), favorites -> {
                    if (favorites != null) {
                        if (!progress.isShowing()) {
                            progress.show();
                        }
                        try {
                            // The favorites value is expected to be a JSON array string: for
                            // example, a string holding two objects gives two rows and an
                            // empty-array string gives zero.
                            JSONArray carouselFavorites = new JSONArray(favorites);
                            utilWithContext.changeRvVisibility(carouselFavorites.length(), rvSfFav, emptyView);
                            rvSfFav.setAdapter(new RaSfFavorites(carouselFavorites, vmCabinet, getActivity()));

                            // Reached only after a successful parse. After a JSONException the
                            // flag stays true, the exception is logged to Crashlytics, and the
                            // previous adapter is kept.
                            vmCabinet.needToUpdateFavorites.postValue(false);
                        } catch (JSONException e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                        }
                    }
                    // The dialog is dismissed after every emission, including a null value that
                    // changed nothing.
                    if (progress != null) {
                        progress.dismiss();
                    }

                });
            }
        });


        itemMenuSearch.setOnClickListener(view1 -> ((ActivityCabinet) getActivity()).openSearchQueryScreen());

        return view;
    }

    @Override
    public EnumFragmentTag getCurrentEnumFragmentTag() {
        return EnumFragmentTag.FR_START_FILM_FAVORITES;
    }
}
