/*
 * Adds promocode activation to the entry view model. It forwards the code to the repository and
 * returns its LiveData of the activation result, while keeping every inherited auth call.
 */
package ru.zallalin.androidmobile.models.view_models

import androidx.lifecycle.LiveData

import ru.zallalin.androidmobile.App
import ru.zallalin.androidmobile.data.CouponActivateResponse

class VmActivityPromocode : VmActivityEnter()
{
    fun getPromocodeActivate(promocode: String): LiveData<CouponActivateResponse>
    {
        return App.getRepo().getPromocodeActivate(promocode)
    }
}
