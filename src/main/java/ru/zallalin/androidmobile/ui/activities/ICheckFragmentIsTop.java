/*
 * Lets a caller ask whether a given fragment is currently the topmost one.
 */
package ru.zallalin.androidmobile.ui.activities;

import androidx.fragment.app.Fragment;

public interface ICheckFragmentIsTop {
	boolean isOnTop(Fragment fragment);
}
