/*
 * Wraps a Play Billing client for one activity. It opens a connection at construction, checks the
 * connection before each request and forwards purchase results to a BillingUpdatesListener.
 * Purchase, SKU-detail and restore requests are wrapped in Runnables and passed to
 * executeServiceRequest. That method runs them at once when the connected flag is set, or else
 * reconnects and runs them only if setup returns OK. The connected flag is shared between the
 * connection callbacks and that check.
 */
package ru.zallalin.androidmobile.billing.google

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

class GoogleBillingManager(private val mActivity: Activity,
                           private val mBillingUpdatesListener: BillingUpdatesListener)
    : PurchasesUpdatedListener {

    interface BillingRestoreFailListener {
        fun onRestoreFail()
    }

    /**
     * onBillingClientSetupFinished fires only for reconnects started by a queued request, not for
     * the connection opened in init.
     */
    interface BillingUpdatesListener {
        fun onBillingClientSetupFinished(responseCode: Int)

        fun onPurchasesRestored(purchases: List<Purchase>?)

        fun onPurchasesUpdated(purchases: List<Purchase>)

        fun onPurchasesFailed(responseCode: Int, purchases: List<Purchase>?)

        fun onPurchaseRestoreFailed()
    }

    private var mBillingClient: BillingClient? = null// A reference to BillingClient

    private var mIsServiceConnected: Boolean = false
    /**
     * Holds the last setup response code, written after each setup callback; stays at
     * BILLING_MANAGER_NOT_INITIALIZED until the first one arrives.
     */
    private var mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED

    init {
        mBillingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases()
                .setListener(this)
                .build()
        startServiceConnection(null)
    }

    /**
     * executeOnSuccess runs only when setup returns OK; a failed setup drops it without another
     * attempt.
     */
    private fun startServiceConnection(executeOnSuccess: Runnable?) {
        mBillingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val billingResponseCode = billingResult.responseCode
                Log.d(TAG, "Setup finished. Response code: $billingResponseCode")

                if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true
                    executeOnSuccess?.run()
                }
                // A non-null runnable marks a reconnect from executeServiceRequest, so only then
                // does the listener hear the setup result, OK or not, after the runnable has
                // already run.
                if (executeOnSuccess != null) {
                    mBillingUpdatesListener.onBillingClientSetupFinished(billingResponseCode)
                }
                mBillingClientResponseCode = billingResponseCode
            }

            // Clearing the flag makes the next request go through a reconnect instead of running
            // against a lost connection.
            override fun onBillingServiceDisconnected() {
                mIsServiceConnected = false
            }
        })
    }

    /**
     * Success needs both an OK code and a non-null list; for example a user cancel arrives as
     * USER_CANCELED and goes to onPurchasesFailed with whatever list the client passed.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val responseCode = billingResult.responseCode
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            mBillingUpdatesListener.onPurchasesUpdated(purchases)
        } else {
            mBillingUpdatesListener.onPurchasesFailed(responseCode, purchases)
        }
    }

    /**
     * Each request gets one reconnect attempt; if that setup is not OK the runnable is dropped,
     * and only onBillingClientSetupFinished reports the failing code.
     */
    private fun executeServiceRequest(runnable: Runnable) {
        if (mIsServiceConnected) {
            runnable.run()
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            // (feel free to introduce your retry policy here).
            startServiceConnection(runnable)
        }
    }

    fun destroy() {
        // The connection is ended and the reference cleared only when the client reports ready;
        // otherwise the client is left in place.
        if (mBillingClient != null && mBillingClient?.isReady!!) {
            mBillingClient?.endConnection()
            mBillingClient = null
        }
    }

    /**
     * Launches the purchase screen for the given SKU once connected; the outcome arrives later
     * through onPurchasesUpdated.
     */
    fun queryPurchaseFlow(skuDetails: SkuDetails) {
        val runnable = Runnable {
            val mParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
            mBillingClient?.launchBillingFlow(mActivity, mParams)
        }
        executeServiceRequest(runnable)
    }

    /**
     * The listener is called only if the query reaches the client, so a failed reconnect or a null
     * client leaves it uncalled.
     */
    fun querySkuDetailsAsync(@BillingClient.SkuType itemType: String,
                             skuList: List<String>,
                             listener: SkuDetailsResponseListener) {
        // Creating a runnable from the request to use it inside our
        // connection retry policy below
        val queryRequest = Runnable {
            // Query the SKU details async
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(itemType)
            if (mBillingClient != null)
                mBillingClient?.querySkuDetailsAsync(params.build())
                { billingResult: BillingResult, skuDetailsList: List<SkuDetails>? -> listener.onSkuDetailsResponse(billingResult, skuDetailsList) }
        }

        executeServiceRequest(queryRequest)
    }

    fun queryRestorePurchases(listener: BillingRestoreFailListener?) {
        val runnable = Runnable {
            // queryPurchases answers synchronously, and only subscriptions are queried.
            val purchasesResult = mBillingClient?.queryPurchases(BillingClient.SkuType.SUBS)
            // An empty list also counts as failure, so a user with no subscriptions gets
            // onRestoreFail and onPurchasesRestored(null), the same as a bad code or a null
            // client.
            if (mBillingClient == null || purchasesResult?.responseCode != BillingClient.BillingResponseCode.OK || purchasesResult.purchasesList.isNullOrEmpty()) {
                Log.e(TAG, "Billing client was null, result code (" + purchasesResult?.responseCode
                        + ") was bad or result isEmpty - quitting"
                )
                listener?.onRestoreFail()
                mBillingUpdatesListener.onPurchasesRestored(null)
            } else
                mBillingUpdatesListener.onPurchasesRestored(purchasesResult.purchasesList)
        }
        executeServiceRequest(runnable)
    }

    companion object {
        // Default value of mBillingClientResponseCode until BillingManager was not yet initialized
        const val BILLING_MANAGER_NOT_INITIALIZED = -1

        private var TAG = "GoogleBillingManager"
    }
}
