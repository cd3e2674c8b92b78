/*
 * Shows the onboarding benefit pages in a swipeable pager with a dot indicator. As soon as a page
 * is on screen, it writes two shared-preference flags: onboarding seen and profile selector
 * needed. FrProfileSelector clears the second flag when it opens. The preferences object is
 * fetched in onViewCreated before the pager listener that writes to it is attached.
 */
package ru.zallalin.androidmobile.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import me.relex.circleindicator.CircleIndicator;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.data.SharedPrefCustom;
import ru.zallalin.androidmobile.ui.activities.IBillingActivity;
import ru.zallalin.androidmobile.ui.activities.IProgressActivity;
import ru.zallalin.androidmobile.ui.adapters.BenefitsPagerAdapter;

public class FrOnboarding extends Fragment {

    private IBillingActivity billing;
    private IProgressActivity progress;
    private ViewPager vp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_benefits, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before initViewPager, because the page listener reads sp.
        sp = App.getSp();
        initViewPager(view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host is stored only if it implements each interface; otherwise the field stays null.
        if (context instanceof IBillingActivity) {
            billing = (IBillingActivity) context;
        }

        if (context instanceof IProgressActivity) {
            progress = (IProgressActivity) context;
        }
    }

    private SharedPrefCustom sp;

    private void initViewPager(View view) {
        vp = view.findViewById(R.id.pager);
        BenefitsPagerAdapter adapter = new BenefitsPagerAdapter(getChildFragmentManager());
        CircleIndicator indicator = view.findViewById(R.id.indicator);

        vp.setAdapter(adapter);
        // The indicator is bound after setAdapter so it can take its dot count from the pager's
        // adapter.
        indicator.setViewPager(vp);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // ViewPager does not report its initial page through onPageSelected. So the first
            // settled scroll callback (offset 0, 0 pixels) calls it for page 0, and this flag
            // skips later settled callbacks.
            Boolean first = true;
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (first && positionOffset == 0 && positionOffsetPixels == 0) {
                    onPageSelected(0);
                    first = false;
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Every selection rewrites both flags to true, so repeated swipes leave the same
                // state.
                sp.setIsOnboardingShown(true);
                sp.setNeedProfileSelectorShow(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public static Fragment newInstance() {
        FrOnboarding fragment = new FrOnboarding();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
}
