/*
 * Holds a subscription price in micros with its currency code; from turns billing SKU details into
 * it, giving null for null details.
 */
package ru.zallalin.androidmobile.billing

import com.android.billingclient.api.SkuDetails

data class PurchaseInfo(
    val priceMicros: Long,
    val currencyCode: String
) {

    companion object {
        fun from(skuDetails: SkuDetails?): PurchaseInfo? {
            if (skuDetails == null) return null
            return PurchaseInfo(skuDetails.priceAmountMicros, skuDetails.priceCurrencyCode)
        }
    }

}
