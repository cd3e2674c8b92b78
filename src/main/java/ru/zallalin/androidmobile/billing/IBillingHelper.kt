/*
 * Defines the billing contract a screen relies on: restore or buy a subscription, observe its
 * price info, and release resources. Results come back through IBillingHelperListener as a
 * platform-neutral BillingResponseCode.
 */
package ru.zallalin.androidmobile.billing

import androidx.lifecycle.LiveData

abstract class IBillingHelper {

    abstract fun restoreSubscription(manual: Boolean)

    abstract fun buySubscription()

    abstract fun getSubscriptionInfoData(): LiveData<PurchaseInfo?>

    abstract fun destroy()

    enum class BillingResponseCode {
        SUCCESS, //success
        ERROR, // error
        CANCELED, // user canceled
        BILLING_UNAVAILABLE
    }

    interface IBillingHelperListener {
        fun onBillingSetupFinished(responseCode: BillingResponseCode)

        fun onPurchaseSuccess()

        fun onPurchaseFail(responseCode: BillingResponseCode, message: String?)

        fun onRestoreSuccess(manual: Boolean)

        fun onRestoreFail(manual: Boolean)


    }
}
