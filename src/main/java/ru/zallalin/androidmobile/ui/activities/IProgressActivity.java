/*
 * Contract for activities that can show and hide a progress indicator.
 */
package ru.zallalin.androidmobile.ui.activities;

public interface IProgressActivity {
	void showProgress();
	void hideProgress();
}
