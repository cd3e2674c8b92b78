/*
 * Shows a genre screen for the genre held in the shared VmActivityCabinet. It sets the action-bar
 * title, builds the screenInfo for reporting, and loads the genre JSON by the genre's url. The
 * observer chooses between a flat list and a set of ribbons, depending on how many top-level
 * blocks the "items" array holds. A search icon in the layout opens the search screen through the
 * activity.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.data.EnumScreenType;
import ru.zallalin.androidmobile.data.samples.Genre;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;
import ru.zallalin.androidmobile.models.view_models.VmActivityCabinet;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.ui.adapters.RaGenreList;
import ru.zallalin.androidmobile.ui.adapters.RaGenreRibbons;
import ru.zallalin.androidmobile.ui.adapters.RaMvSame;
import ru.zallalin.androidmobile.ui.elements.EnumFragmentTag;
import ru.zallalin.androidmobile.ui.elements.FirstTopItemActionBarDecoration;
import ru.zallalin.androidmobile.ui.elements.FirstTopItemActionBarGenreDecoration;
import ru.zallalin.androidmobile.ui.elements.LastBottomItemDecoration;
import ru.zallalin.androidmobile.ui.elements.MiddleVertItemDecoration;

public class FrGenre extends FrBasic {
    private RecyclerView rvGenre;
    private ImageView itemMenuSearch;
    private VmActivityCabinet vmCabinet;

    private void initialize(View root){
        ((ActivityCabinet) getActivity()).initializeFragmentActionBar(root, "", true, true);
        rvGenre = root.findViewById(R.id.rvGenre);
        itemMenuSearch = root.findViewById(R.id.itemMenuSearch);
    }

    @Override
    public EnumFragmentTag getCurrentEnumFragmentTag(){
        // Reports the catalog tag rather than a genre-specific one.
        return EnumFragmentTag.FR_CATALOG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_genre, container, false);
        vmCabinet = ViewModelProviders.of(getActivity()).get(VmActivityCabinet.class);
        ((ActivityCabinet) getActivity()).hideSideNavigation();
        initialize(root);
        setHasOptionsMenu(true);

        // Indeterminate, cancelable dialog with a transparent window, so only the splash layout
        // shows. It is dismissed when the view is destroyed.
        ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, null, true, true);
        progressDialog.setContentView(R.layout.elemento_progress_splash);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        onViewDestroyed(progressDialog::dismiss);

        Genre genre = vmCabinet.genre;
        // With no genre chosen in the view model, an empty genre keeps the title, slug and url
        // non-null. The load is then requested with an empty url.
        if(genre==null)
            genre = new Genre("", "", "");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(genre.title);

        // Built here, before onResume, so FrBasic can report it. The current referer becomes this
        // screen's referer.
        screenInfo = new ScreenInfo(EnumScreenType.GENRE, genre.slug, App.getReferer_screen_info());
        App.getExpHandler().activateExperimentByScreen(this, screenInfo);

        ViewCompat.setNestedScrollingEnabled(rvGenre, false);
        rvGenre.setNestedScrollingEnabled(false);
        rvGenre.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Empty placeholder adapter until the genre data arrives.
        rvGenre.setAdapter(new RaMvSame(new JSONArray(), getActivity(), null));

        vmCabinet.getGenre(genre.url).observe(getViewLifecycleOwner(), s -> {
            if(!progressDialog.isShowing()){
                progressDialog.show();
            }

            if (s != null) {
                try {
                    JSONArray jaItems = new JSONObject(s).getJSONArray("items");
                    // Exactly one block means its inner "items" array is shown as a flat list. For
                    // example, {"items":[{"items":[a,b,c]}]} shows a, b and c as rows.
                    if(jaItems.length() == 1){
                        rvGenre.addItemDecoration(new FirstTopItemActionBarDecoration(getActivity()));
                        rvGenre.addItemDecoration(new LastBottomItemDecoration(getActivity()));
                        rvGenre.addItemDecoration(new MiddleVertItemDecoration(getActivity()));
                        // getJSONArray throws JSONException if that single block has no "items"
                        // array, and the catch below then logs it.
                        rvGenre.setAdapter(new RaGenreList(jaItems.getJSONObject(0).getJSONArray("items"), getActivity()));
                    }
                    else {
                        // Zero or several blocks are shown as ribbons, each block being one ribbon
                        // with its own decoration set.
                        rvGenre.addItemDecoration(new FirstTopItemActionBarGenreDecoration(getActivity()));
                        rvGenre.addItemDecoration(new LastBottomItemDecoration(getActivity()));
                        rvGenre.setAdapter(new RaGenreRibbons(jaItems, getActivity()));
                    }
                } catch (JSONException e) {
                    // Malformed JSON is logged and the placeholder adapter stays on screen.
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
            if(progressDialog != null)
                progressDialog.dismiss();
        });

        // Search is handled by the activity, not by this fragment.
        itemMenuSearch.setOnClickListener(v -> ((ActivityCabinet) getActivity()).openSearchQueryScreen());

        return root;
    }
}
