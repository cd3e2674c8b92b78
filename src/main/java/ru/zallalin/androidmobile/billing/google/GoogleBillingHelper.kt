/*
 * Implements IBillingHelper on top of GoogleBillingManager and turns the manager's callbacks into
 * IBillingHelperListener calls on the activity. Subscription details arrive asynchronously in
 * onSkuDetailsResponse, which both caches the SkuDetails that buySubscription needs and answers
 * the LiveData handed out by getSubscriptionInfoData. Purchase updates and restores both end in
 * handlePurchases, which registers the first purchase with the backend repository before reporting
 * success. The manualRestore flag carries the caller's choice from restoreSubscription to the
 * later restore callbacks.
 */
package ru.zallalin.androidmobile.billing.google

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent

import ru.zallalin.androidmobile.App
import ru.zallalin.androidmobile.R
import ru.zallalin.androidmobile.billing.IBillingHelper
import ru.zallalin.androidmobile.billing.PurchaseInfo

class GoogleBillingHelper(private val mActivity: AppCompatActivity) : IBillingHelper(),
    SkuDetailsResponseListener, GoogleBillingManager.BillingUpdatesListener {

    companion object {
        private const val TAG = "GoogleBillingHelper"
    }

    /**
     * The activity itself acts as the listener; if it does not implement IBillingHelperListener
     * this is null and every result is dropped.
     */
    private val listener: IBillingHelperListener? = mActivity as? IBillingHelperListener

    private var subInfoLiveData: MutableLiveData<PurchaseInfo?>? = null
    private var subscription: SkuDetails? = null
    /**
     * This helper is passed as the manager's listener for setup, purchase and restore callbacks.
     */
    internal val mBillingManager = GoogleBillingManager(mActivity, this)

    override fun destroy() {
        mBillingManager.destroy()
    }

    override fun getSubscriptionInfoData(): LiveData<PurchaseInfo?> {
       // A new LiveData is created only when none is pending; it is cleared after one result is
       // posted, so each query answers one LiveData.
       if(subInfoLiveData == null){
           subInfoLiveData = MutableLiveData()
        }

        // When the side button status is true the subscription SKU is queried; when it is false,
        // null is posted and the pending LiveData is dropped.
        App.repo.sideButtonStatusData.observe(mActivity, Observer {
            if(it) {
                val skuListToQuerySubscriptions = arrayListOf(App.sp.gpIdOriginal)
                mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuListToQuerySubscriptions, this)
            } else {
                subInfoLiveData?.postValue(null)
                subInfoLiveData = null
            }
        })
        return subInfoLiveData!!
    }

    override fun buySubscription() {
        // The local copy keeps the null check valid inside the anonymous listener below.
        val subscription = subscription
        if (subscription != null) {
            // A restore is tried first and the purchase flow starts only if it fails, so an
            // existing purchase is restored rather than bought again.
            mBillingManager.queryRestorePurchases(object : GoogleBillingManager.BillingRestoreFailListener {
                override fun onRestoreFail() {
                    mBillingManager.queryPurchaseFlow(subscription)
                }
            })
        } else {
            // With no SKU details loaded yet, ITEM_UNAVAILABLE is mapped to ERROR with the generic
            // billing error message.
            onPurchasesFailed(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, null)
        }
    }

    override fun restoreSubscription(manual: Boolean) {
        // Stored for the restore callbacks, which pass it back to the listener.
        manualRestore = manual
        mBillingManager.queryRestorePurchases(object : GoogleBillingManager.BillingRestoreFailListener {
            override fun onRestoreFail() {
                onPurchaseRestoreFailed()
            }
        })
    }

    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        // Only the first SKU is used; a non-OK response or an empty list yields null, which clears
        // the cached subscription and posts null price info.
        val subscriptionLocal = if (billingResult == null || billingResult.responseCode != BillingClient.BillingResponseCode.OK) null else {
            if (skuDetailsList == null || skuDetailsList.size == 0) null else skuDetailsList[0]
        }
        subscription = subscriptionLocal
        subInfoLiveData?.postValue(PurchaseInfo.from(subscriptionLocal))
        // Dropped after one post, so the next getSubscriptionInfoData call builds a fresh
        // LiveData.
        subInfoLiveData = null
    }

    override fun onBillingClientSetupFinished(responseCode: Int) {
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            listener?.onBillingSetupFinished(BillingResponseCode.SUCCESS)
        } else {
            listener?.onBillingSetupFinished(BillingResponseCode.ERROR)
        }
    }

    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        handlePurchases(purchases, false)
    }

    override fun onPurchasesRestored(purchases: List<Purchase>?) {
        handlePurchases(purchases, true)
    }

    /**
     * Defaults to false, so restores not started through restoreSubscription report false until a
     * call sets it.
     */
    private var manualRestore = false

    private fun handlePurchases(purchases: List<Purchase>?, fromRestore: Boolean) {
        when {
            // A null list from a restore is ignored, while a null list from a purchase update is
            // reported as ITEM_UNAVAILABLE.
            purchases == null -> {
                if (!fromRestore) {
                    onPurchasesFailed(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, purchases)
                }
            }
            else -> {
                for(purchase in purchases){
                    if(!fromRestore) {
                        // Only a true trial flag picks the trial event; false or null logs a
                        // payment success.
                        val trial = App.sp.trialIsAvailable
                        val logKeyStr = if (trial == true) "android_trial_success" else "android_payment_success"
                        Answers.getInstance().logCustom(CustomEvent(logKeyStr))
                    }

                    val token: String = purchase.purchaseToken
                    // The first product ID of the purchase is sent with its token to the backend.
                    val productId: String = purchase.skus[0]
                    // Success is reported on each emission of the sign-up LiveData while the
                    // activity's lifecycle allows, not at the moment the purchase arrives.
                    App.repo.billingSignUp(App.referer_screen_info, token, productId).observe(mActivity, Observer {
                        if (fromRestore) listener?.onRestoreSuccess(manualRestore) else listener?.onPurchaseSuccess()
                    })
                    // Only the first purchase in the list is ever handled.
                    break
                }
            }
        }
    }

    override fun onPurchasesFailed(responseCode: Int, purchases: List<Purchase>?) {
        var message: String? = null
        // Maps platform codes to BillingResponseCode with a user message: a user cancel gives
        // CANCELED with a null message, service timeout, disconnect or unavailability give
        // BILLING_UNAVAILABLE with a connection message, and unlisted codes give ERROR.
        val billingCode = when (responseCode) {
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                BillingResponseCode.CANCELED
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                message = App.context.resources.getString(R.string.error_gp_billing_crash)
                BillingResponseCode.BILLING_UNAVAILABLE
            }
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                message = App.context.resources.getString(R.string.error_billing_crash)
                BillingResponseCode.ERROR
            }
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT,
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                message = App.context.resources.getString(R.string.error_check_internet_connection_and_restart)
                BillingResponseCode.BILLING_UNAVAILABLE
            }
            else -> {
                message = App.context.resources.getString(R.string.error_unknown)
                BillingResponseCode.ERROR
            }
        }
        listener?.onPurchaseFail(billingCode, message)
    }

    override fun onPurchaseRestoreFailed() {
        listener?.onRestoreFail(manualRestore)
    }
}
