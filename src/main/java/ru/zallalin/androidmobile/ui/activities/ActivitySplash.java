/*
 * Routes the app at launch: it activates experiments for the splash screen, optionally waits for
 * the account-tags config, then checks the server's minimum Android version. checkForceUpdate
 * either opens the force-update screen or calls startNext, which picks a cabinet link from the
 * launch intent or falls back to onboarding or the post-onboarding flow. A re-entry launch marked
 * with EX_SPLASH_FROM_RE_ENTER skips the tags fetch and always goes past onboarding.
 */
package ru.zallalin.androidmobile.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.EnumScreenAttribute;
import ru.zallalin.androidmobile.data.EnumScreenType;
import ru.zallalin.androidmobile.data.SharedPrefCustom;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;
import ru.zallalin.androidmobile.experiments.ExperimentAppVersion;
import ru.zallalin.androidmobile.utils.UtilWithoutContext;

public class ActivitySplash extends ActivityBasic {
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		screenInfo = new ScreenInfo(
				EnumScreenType.SPLASH,
				EnumScreenAttribute.SPLASH.getNameString(),
				App.getReferer_screen_info()
		);
		App.getExpHandler().activateExperimentByScreen(this, screenInfo);
		Intent intent = getIntent();
		// True only when the launching intent carries EX_SPLASH_FROM_RE_ENTER set to true.
		boolean fromReEnter = intent != null && getIntent().getBooleanExtra("EX_SPLASH_FROM_RE_ENTER", false);
		if (fromReEnter) {
			checkForceUpdate(fromReEnter);
		} else {
			// On a normal launch the version check waits until the account-tags config delivers a
			// value.
			App.getRepo().getAccountTagsConfig(App.getExpHandler()).observe(this, accountTags -> {
				checkForceUpdate(fromReEnter);
			});
		}
	}

	private void checkForceUpdate(boolean fromReEnter) {
		App.getRepo().getConfig().observe(this, response -> {
			try {
				// Reads min_version_android from the first element of the config response. Any
				// failure, such as an empty list, a missing field or a null response, lands in the
				// catch block and continues normally.
				String version = response.get(0).getAsJsonObject().get("min_version_android").getAsString();
				ExperimentAppVersion experimentAppVersion = new ExperimentAppVersion(version);
				// A positive result against "1.0.6" sends the user to the force-update screen and
				// closes the splash.
				if (experimentAppVersion.compare("1.0.6") > 0) {
					startActivity(ActivityForceUpdate.Companion.newIntent(this));
					finish();
				} else {
					startNext(fromReEnter);
				}
			} catch (Exception e) {
				Log.e("forceUpdate", e.getMessage(), e);
				startNext(fromReEnter);
			}
		});
	}

	private void startNext(boolean fromReEnter) {
		// Link sources are tried in order: the intent data path, then the "deeplink_payload"
		// extra, then the "target" extra. Only the first non-null one is used, and each logs the
		// same custom event.
		String appLinkAlias = (getIntent() != null && getIntent().getData() != null && getIntent().getData().getPath() != null)
				? getIntent().getData().getPath()
				: null;
		String deeplinkPayload = (getIntent() != null && getIntent().hasExtra("deeplink_payload"))
				? getIntent().getStringExtra("deeplink_payload")
				: null;
		String cabinetLink = (getIntent() != null && getIntent().getExtras() != null)
				? getIntent().getExtras().getString("target")
				: null;
		if (appLinkAlias != null) {
			Answers.getInstance().logCustom(new CustomEvent("PUSH_WITH_LINK_OPEN"));
			UtilWithoutContext.startActivityCabinet(this, new Pair<>("EX_CABINET_ALIAS", appLinkAlias));
		} else if (deeplinkPayload != null) {
			Answers.getInstance().logCustom(new CustomEvent("PUSH_WITH_LINK_OPEN"));
			UtilWithoutContext.startActivityCabinet(this, new Pair<>("EX_CABINET_DATA", deeplinkPayload));
		} else if (cabinetLink != null) {
			Answers.getInstance().logCustom(new CustomEvent("PUSH_WITH_LINK_OPEN"));
			UtilWithoutContext.startActivityCabinet(this, new Pair<>("EX_CABINET_LINK", cabinetLink));
		} else {
			SharedPrefCustom sp = App.getSp();
			// Re-entry, or a user who has seen onboarding and is not virtual, goes to the
			// post-onboarding flow; everyone else sees onboarding.
			if (fromReEnter || (sp.isOnboardingShown() && !sp.isVirtual())) {
				UtilWithoutContext.startAfterOnboarding(this);
				// Returning here skips finishAffinity, so this path leaves the splash for
				// startAfterOnboarding to handle.
				return;
			} else {
				startActivity(new Intent(this, ActivityOnBoarding.class));
			}
		}
		// Closes this activity and those below it in the task that share its affinity.
		finishAffinity();
	}
}
