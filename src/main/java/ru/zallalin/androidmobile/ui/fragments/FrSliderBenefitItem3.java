/*
 * Builds the third fixed onboarding benefit slide. newInstance creates the fragment with
 * onboarding screen info and an empty argument bundle, and onCreateView inflates its own layout
 * and sets the title from the shared string array.
 */
package ru.zallalin.androidmobile.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.EnumScreenAttribute;
import ru.zallalin.androidmobile.data.EnumScreenType;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;
import ru.zallalin.androidmobile.ui.elements.EnumFragmentTag;

public class FrSliderBenefitItem3 extends FrBasic {

    public static FrSliderBenefitItem3 newInstance() {
        Bundle args = new Bundle();
        FrSliderBenefitItem3 frTab = new FrSliderBenefitItem3();
        // Turns off the inherited flag and sets the screen info at creation, tagged as an
        // onboarding screen with the ON_BOARDING4 attribute and the referer App holds at that
        // moment.
        frTab.updateScreenInfoFromOnResume = false;
        frTab.screenInfo = new ScreenInfo(EnumScreenType.ONBOARDING, EnumScreenAttribute.ON_BOARDING4.getNameString(),
                App.getReferer_screen_info());
        frTab.setArguments(args);
        return frTab;
    }

    @Override
    public EnumFragmentTag getCurrentEnumFragmentTag() {
        // No fragment tag is reported for this slide.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_slider_benefit_item3, container, false);

        TextView txtTitle = rootView.findViewById(R.id.txtTitle);
        // Takes entry 3 of onboarding_title_arrays, so the array needs at least four items; the
        // other benefit slides use entries 1 and 2.
        txtTitle.setText(getResources().getStringArray(R.array.onboarding_title_arrays)[3]);

        return rootView;
    }

}
