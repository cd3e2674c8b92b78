/*
 * Shows the first onboarding slide, whose title is the first entry of the onboarding title array.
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

public class FrSliderBenefitItem0 extends FrBasic {

    /**
     * ScreenInfo is fixed when the fragment is built, with updateScreenInfoFromOnResume set to
     * false; the Bundle stays empty because the slide reads no arguments.
     */
    public static FrSliderBenefitItem0 newInstance() {
        Bundle args = new Bundle();
        FrSliderBenefitItem0 fragment = new FrSliderBenefitItem0();
        fragment.updateScreenInfoFromOnResume = false;
        fragment.screenInfo = new ScreenInfo(EnumScreenType.ONBOARDING, EnumScreenAttribute.ON_BOARDING1.getNameString(), App.getReferer_screen_info());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public EnumFragmentTag getCurrentEnumFragmentTag() {
        // No fragment tag is returned for this slide, so callers of getCurrentEnumFragmentTag
        // receive null.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_slider_benefit_item0, container, false);
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        // Index 0 selects this slide's title, so the array must hold at least one entry or this
        // throws ArrayIndexOutOfBoundsException.
        txtTitle.setText(getResources().getStringArray(R.array.onboarding_title_arrays)[0]);
        return view;
    }

}
