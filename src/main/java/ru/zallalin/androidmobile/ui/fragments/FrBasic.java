/*
 * Base class for screen fragments that reports each shown screen to statistics and keeps the
 * app-wide referer chain up to date. Subclasses assign screenInfo while building their view. The
 * report then normally runs from onResume when the hosting activity says the fragment is on top.
 * When updateScreenInfoFromOnResume is false, onCreate clears the user-visible hint and the report
 * runs from setMenuVisibility instead, once the menu becomes visible.
 */
package ru.zallalin.androidmobile.ui.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;
import ru.zallalin.androidmobile.ui.activities.ICheckFragmentIsTop;
import ru.zallalin.androidmobile.ui.elements.EnumFragmentTag;

public abstract class FrBasic extends Fragment {
    protected ScreenInfo screenInfo;
    /**
     * Picks which path sends the report: true means onResume, false means setMenuVisibility. Both
     * methods check it, so exactly one of them acts.
     */
    boolean updateScreenInfoFromOnResume = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!updateScreenInfoFromOnResume)
            setUserVisibleHint(false);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (!updateScreenInfoFromOnResume && menuVisible)
            updateScreenInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts as true, so activities that do not implement ICheckFragmentIsTop treat every
        // resumed fragment as the top one.
        boolean isTopFragment = true;
        if (getActivity() instanceof ICheckFragmentIsTop)
            isTopFragment = ((ICheckFragmentIsTop) getActivity()).isOnTop(this);
        if (updateScreenInfoFromOnResume && isTopFragment)
            updateScreenInfo();
    }

    void updateScreenInfo() {
        // A subclass that never assigns screenInfo simply reports nothing.
        if (screenInfo != null) {
            updateScreenInfoReferer();
            //сохранение посещения фрагмента
            App.getRepo().postStatShowScreen(screenInfo);
        }
    }

    public void updateScreenInfoReferer() {
        // Identity check: on a repeated resume of the same screen, it stops the screen from
        // becoming its own referer.
        if (screenInfo != App.getReferer_screen_info()) {
            // First store the current referer on this screen, then make this screen the referer
            // for whatever opens next.
            screenInfo.updateReferer(App.getReferer_screen_info());
            App.setReferer_screen_info(screenInfo);
        }
    }

    public abstract EnumFragmentTag getCurrentEnumFragmentTag();

    /** Runs the action when the fragment's view is destroyed (a dialog or timer that must not outlive it). */
    void onViewDestroyed(Runnable action) {
        getViewLifecycleOwner().getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY)
                action.run();
        });
    }


}
