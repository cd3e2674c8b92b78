/*
 * Displays one person's page inside ActivityCabinet. The Person passed to newInstance supplies the
 * action-bar title, the alias for the screen record and the URL whose data the activity-scoped
 * VmActivityCabinet loads. While loading, a transparent progress dialog is shown. Each emission
 * from the view model is parsed as a JSON array and replaces the empty placeholder adapter with
 * RaPersonList. The fragment must be created through newInstance, because person fields are read
 * without a null check.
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

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.data.EnumScreenType;
import ru.zallalin.androidmobile.data.samples.Person;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;
import ru.zallalin.androidmobile.models.view_models.VmActivityCabinet;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.ui.adapters.RaMvSame;
import ru.zallalin.androidmobile.ui.adapters.RaPersonList;
import ru.zallalin.androidmobile.ui.elements.EnumFragmentTag;
import ru.zallalin.androidmobile.ui.elements.FirstTopItemActionBarDecoration;
import ru.zallalin.androidmobile.ui.elements.LastBottomItemDecoration;
import ru.zallalin.androidmobile.ui.elements.MiddleVertItemDecoration;

public class FrPerson extends FrBasic {

    public static FrPerson newInstance(Person person) {
        FrPerson frPerson = new FrPerson();
        Bundle args = new Bundle();
        // The same "EX_PERSON" key is read back in onCreateView.
        args.putParcelable("EX_PERSON", person);
        frPerson.setArguments(args);
        return frPerson;
    }

    private ImageView itemMenuSearch;
    private RecyclerView rvPerson;
    private Person person;
    private VmActivityCabinet vmCabinet;

    private void initialize(View v) {
        ((ActivityCabinet) getActivity()).initializeFragmentActionBar(v, "", false, true);
        rvPerson = v.findViewById(R.id.rvPerson);
        itemMenuSearch = v.findViewById(R.id.itemMenuSearch);
    }

    @Override
    public EnumFragmentTag getCurrentEnumFragmentTag() {
        return EnumFragmentTag.FR_PERSON;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_person, container, false);

        // Scoped to the activity, so this view model instance is shared with FrSearch and
        // FrProfileSelector, which obtain it the same way.
        vmCabinet = ViewModelProviders.of(getActivity()).get(VmActivityCabinet.class);
        ((ActivityCabinet) getActivity()).hideSideNavigation();

        initialize(v);

        if (getArguments() != null) {
            person = getArguments().getParcelable("EX_PERSON");
        }

        setHasOptionsMenu(true);

        // The dialog is indeterminate and cancelable, with null title and message. Its content is
        // replaced by a custom layout on a transparent window, so only that layout shows.
        ProgressDialog progress = ProgressDialog.show(getActivity(), null, null, true, true);
        progress.setContentView(R.layout.elemento_progress_splash);
        progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Dismissal is handed to onViewDestroyed so the dialog is tied to the view's teardown.
        onViewDestroyed(progress::dismiss);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(person.name);

        // Screen record with type PERSON, the person's alias as attribute and the referer taken
        // from App. It is stored in the inherited screenInfo field before experiments are
        // activated for this screen.
        screenInfo = new ScreenInfo(EnumScreenType.PERSON, person.alias, App.getReferer_screen_info());
        App.getExpHandler().activateExperimentByScreen(this, screenInfo);

        ViewCompat.setNestedScrollingEnabled(rvPerson, false);
        rvPerson.setNestedScrollingEnabled(false);
        rvPerson.setLayoutManager(new LinearLayoutManager(getActivity()));
        // An empty placeholder adapter keeps the list attached until the person data arrives.
        rvPerson.setAdapter(new RaMvSame(new JSONArray(), getActivity(), null));

        // Observed with the view lifecycle owner, so updates stop once the view is destroyed. Each
        // emission re-shows the dialog if it is hidden and dismisses it at the end. A null value
        // leaves the list unchanged, and a JSON error is logged to Crashlytics while the previous
        // adapter stays.
        vmCabinet.getPerson(person.url).observe(getViewLifecycleOwner(), s -> {
            if (!progress.isShowing()) {
                progress.show();
            }
            if (s != null) {
                try {
                    JSONArray jsonArray = new JSONArray(s);
                    rvPerson.addItemDecoration(new FirstTopItemActionBarDecoration(getActivity()));
                    rvPerson.addItemDecoration(new LastBottomItemDecoration(getActivity()));
                    rvPerson.addItemDecoration(new MiddleVertItemDecoration(getActivity()));
                    rvPerson.setAdapter(new RaPersonList(jsonArray, getActivity()));
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
            if (progress != null) {
                progress.dismiss();
            }
        });
        // The search icon delegates opening the search query screen to the activity.
        itemMenuSearch.setOnClickListener(v1 -> ((ActivityCabinet) getActivity()).openSearchQueryScreen());
        return v;
    }
}
