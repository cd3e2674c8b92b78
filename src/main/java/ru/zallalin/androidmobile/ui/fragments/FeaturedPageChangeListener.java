/*
 * Sends a slider-impression statistic for the featured pager, once on the first scroll at position
 * 0 and again on every page selection. Each event reads the alias and _id of the adapter's JSON
 * item at that position. It reports them with a one-based slot and the screen info of the menu
 * fragment reached through the observer.
 */
package ru.zallalin.androidmobile.ui.fragments;

import android.util.Log;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.ui.adapters.FeaturesSmallPagerAdapter;

class FeaturedPageChangeListener implements ViewPager.OnPageChangeListener {
    final ProfilesObserver observer;
    final FeaturesSmallPagerAdapter pagerAdapter;
    /**
     * Starts true and is cleared on the first scroll callback at position 0, so each listener
     * reports that page this way only once; a new listener is made each time the pager adapter is
     * rebuilt.
     */
    private boolean firstScroll;

    FeaturedPageChangeListener(ProfilesObserver observer, FeaturesSmallPagerAdapter pagerAdapter) {
        this.observer = observer;
        this.pagerAdapter = pagerAdapter;
        firstScroll = true;
    }

    private void sendLoggerEvent(int position) {
        try {
            JSONObject jsonObject = pagerAdapter.getDataAt(position);

            String alias = jsonObject.getString("alias");
            String id = jsonObject.getString("_id");

            // position + 1 turns the zero-based pager index into a one-based slot, so the third
            // page is reported as 3.
            App.getRepo().postStatShowSlider(id, "product", alias, position + 1, "featured", 1, observer.menu.screenInfo);
        } catch (JSONException exc) {
            // An item missing alias or _id sends no event; the failure is only logged.
            exc.printStackTrace();
            Log.e("feature", exc.getMessage(), exc);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Later visits to page 0 are reported only through onPageSelected, because the flag is
        // already cleared.
        if (position == 0 && firstScroll) {
            firstScroll = false;
            sendLoggerEvent(position);
        }
    }

    @Override
    public void onPageSelected(int position) {
        sendLoggerEvent(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
