/*
 * Hosts FrEnterPromocode and activates the codes it submits through the view model. Every response
 * goes to the fragment's callback first. On SUCCESS the activity shows a toast, posts true to
 * renewSideButton and finishes with RESULT_OK. Any other response opens DiCouponActivateError.
 */
package ru.zallalin.androidmobile.ui.activities;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.data.CouponActivateResponse;
import ru.zallalin.androidmobile.models.view_models.VmActivityPromocode;
import ru.zallalin.androidmobile.ui.dialogs.DiCouponActivateError;
import ru.zallalin.androidmobile.ui.fragments.FrEnterPromocode;
import ru.zallalin.androidmobile.ui.validation.IValidationServerResult;

/**
 * Активация промокода
 */
public class ActivityPromocode extends ActivityWithAlarm implements FrEnterPromocode.IFrEnterPromocodeListener {
    private VmActivityPromocode vmPromocode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promocode);
        vmPromocode = new ViewModelProvider(this).get(VmActivityPromocode.class);
        // The fragment is added only on first creation; after recreation the fragment manager
        // brings back the one already added.
        if (savedInstanceState == null)
            ActivityUtilsKt.replaceFragment(this, FrEnterPromocode.Companion.newInstance(), R.id.container);
    }

    @Override
    public void onPromocodeClick(String promocode, IValidationServerResult<CouponActivateResponse> callback) {
        vmPromocode.getPromocodeActivate(promocode).observe(this, response -> {
            // The fragment gets the response before the activity may finish, so it can show its
            // validation state.
            if (callback != null)
                callback.onValidationResult(response);
            if (response.getResponse() == CouponActivateResponse.Response.SUCCESS) {
                Toast.makeText(this, response.getResponse().getMessage(this), Toast.LENGTH_LONG).show();
                // postValue is used, so the update reaches observers on the main thread after this
                // callback.
                App.renewSideButton.postValue(true);
                setResult(RESULT_OK);
                finish();
            } else {
                DiCouponActivateError.newInstance(response).show(getSupportFragmentManager(), "FR_TAG_DI_COUPON_ACTIVATE_ERROR");
            }
        });
    }

    @Override
    public void onBackButtonPressed() {
        // The fragment's own back button acts like the system back.
        onBackPressed();
    }
}
