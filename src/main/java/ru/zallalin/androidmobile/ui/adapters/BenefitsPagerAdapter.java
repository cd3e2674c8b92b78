/*
 * Supplies a view pager with exactly one page, a fresh trial fragment built on demand; the
 * position argument is ignored because getCount always reports one page.
 */
package ru.zallalin.androidmobile.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import ru.zallalin.androidmobile.ui.fragments.FrTrialNew;

public class BenefitsPagerAdapter extends FragmentStatePagerAdapter {

    public BenefitsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return FrTrialNew.Companion.newInstance();
    }

    @Override
    public int getCount() {
        return 1;
    }
}
