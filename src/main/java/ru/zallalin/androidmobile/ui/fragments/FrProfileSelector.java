/*
 * Presents the available profiles as a two-column grid themed with SF_BASE, and lets two side
 * strips drag the grid by touch. Opening it clears the profile-selector flag that FrOnboarding
 * sets. Profile data arrives as a JSON string from the activity-scoped VmActivityCabinet and is
 * handed, with the view model itself, to RaProfileSelector.
 */
package ru.zallalin.androidmobile.ui.fragments;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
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
import ru.zallalin.androidmobile.ui.adapters.RaProfileSelector;
import ru.zallalin.androidmobile.ui.elements.EnumFragmentTag;

public class FrProfileSelector extends FrBasic {

    private RecyclerView rvProfiles;
    private View lScroll;
    private View rScroll;
    private VmActivityCabinet vmCabinet;

    private void initialize(View v) {
        rvProfiles = v.findViewById(R.id.rv_profiles);
        lScroll = v.findViewById(R.id.add_scroll_left);
        rScroll = v.findViewById(R.id.add_scroll_right);
    }

    @Override
    public EnumFragmentTag getCurrentEnumFragmentTag() {
        return EnumFragmentTag.FR_PROFILE_SELECTOR;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cloning the inflater with a ContextThemeWrapper applies SF_BASE to this layout
        // regardless of the activity theme.
        LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.SF_BASE));
        View v = themedInflater.inflate(R.layout.fragment_profile_selector, container, false);

        // Screen record with type PROFILE_CHOOSE and the PROFILE_CHANGE attribute name, stored
        // before experiments are activated.
        screenInfo = new ScreenInfo(EnumScreenType.PROFILE_CHOOSE, EnumScreenAttribute.PROFILE_CHANGE.getNameString(), App.getReferer_screen_info());
        App.getExpHandler().activateExperimentByScreen(this, screenInfo);

        // requireNonNull fails fast with a NullPointerException if the fragment has no activity.
        vmCabinet = new ViewModelProvider(Objects.requireNonNull(getActivity()))
                .get(VmActivityCabinet.class);
        ((ActivityCabinet) getActivity()).hideSideNavigation();

        initialize(v);

        App.getSp().setNeedProfileSelectorShow(false);

        rvProfiles.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        // One listener instance serves both strips, so they share sx and sy. Each event stores its
        // coordinates, and on a move the grid scrolls by previous minus current, so the content
        // follows the finger. For example, a drag from y=200 to y=170 gives dy=30 and scrolls 30
        // px down. The int cast drops fractions, so 0.7 becomes 0. Returning true consumes
        // ACTION_DOWN, which is needed to receive the following moves.
        View.OnTouchListener touchScroll = new View.OnTouchListener() {
            float sx = 0;
            float sy = 0;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    float dx = sx - motionEvent.getX();
                    float dy = sy - motionEvent.getY();
                    rvProfiles.scrollBy((int) dx, (int) dy);
                }
                sx = motionEvent.getX();
                sy = motionEvent.getY();
                return true;
            }
        };

        lScroll.setOnTouchListener(touchScroll);
        rScroll.setOnTouchListener(touchScroll);

        vmCabinet.getProfiles().observe(getViewLifecycleOwner(), profiles -> {
            // Null or empty strings are skipped and any existing adapter is kept; malformed JSON
            // is logged to Crashlytics.
            if (profiles != null && profiles.length() > 0) {
                try {
                    JSONArray profilesJson = new JSONArray(profiles);
                    rvProfiles.setAdapter(new RaProfileSelector(profilesJson, getActivity(), vmCabinet));
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        });
        return v;
    }
}
