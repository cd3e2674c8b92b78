/*
 * Runs onboarding: FrOnboarding is placed once on a fresh start, and this activity serves it as
 * billing host, progress indicator and billing listener. Successful purchases and restores both
 * leave through openCabinet, which starts the cabinet and finishes this activity, so Back does not
 * return to onboarding.
 */
package ru.zallalin.androidmobile.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;

import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.billing.IBillingHelper;
import ru.zallalin.androidmobile.billing.google.GoogleBillingHelper;
import ru.zallalin.androidmobile.ui.dialogs.DiGooglePlayError;
import ru.zallalin.androidmobile.ui.fragments.FrOnboarding;
import ru.zallalin.androidmobile.utils.UtilWithoutContext;

/**
 * Онбординг нового пользователя: предложение подписки и её покупка через Google Play
 */
public class ActivityOnBoarding extends ActivityBasic implements IBillingActivity, IProgressActivity, IBillingHelper.IBillingHelperListener {
    private IBillingHelper billingHelper;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        billingHelper = new GoogleBillingHelper(this);
        // Only on a fresh start; after recreation the FragmentManager restores the fragment, and
        // replacing it again would rebuild it.
        if (savedInstanceState == null)
            ActivityUtilsKt.replaceFragment(this, FrOnboarding.newInstance(), R.id.container);
    }

    @Override
    protected void onDestroy() {
        // The billing helper is released before super.onDestroy.
        billingHelper.destroy();
        super.onDestroy();
    }

    public IBillingHelper getBillingHelper() {
        return billingHelper;
    }

    @Override
    public void openSignIn() {
        startActivity(ActivityEnter.newIntent(this, true, true, false, true));
    }

    @Override
    public void openCabinet(boolean needToOpenFrRegister) {
        UtilWithoutContext.startActivityCabinet(this, null);
        finish();
    }

    @Override
    public void showProgress() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    @Override
    public void onBillingSetupFinished(IBillingHelper.BillingResponseCode responseCode) {
        // Any setup result other than SUCCESS shows the Google Play error dialog at once, before
        // any purchase is attempted.
        if (responseCode != IBillingHelper.BillingResponseCode.SUCCESS)
            new DiGooglePlayError().show(getSupportFragmentManager(), "FR_TAG_DI_GOOGLE_PLAY_ERROR");
    }

    @Override
    public void onPurchaseSuccess() {
        openCabinet(false);
    }

    @Override
    public void onPurchaseFail(IBillingHelper.BillingResponseCode responseCode, String message) {
        // BILLING_UNAVAILABLE shows the error dialog and CANCELED stays silent; every other code
        // shows the message as a toast.
        if (responseCode == IBillingHelper.BillingResponseCode.BILLING_UNAVAILABLE)
            new DiGooglePlayError().show(getSupportFragmentManager(), "FR_TAG_DI_GOOGLE_PLAY_ERROR");
        else if (responseCode != IBillingHelper.BillingResponseCode.CANCELED)
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRestoreSuccess(boolean manual) {
        openCabinet(false);
    }

    @Override
    public void onRestoreFail(boolean manual) {
    }
}
