/*
 * Bundles a purchase token, a purchase count, a price amount and a currency code as public mutable
 * fields that the constructor fills and any holder can later overwrite.
 */
package ru.zallalin.androidmobile.models.billing_models;

public class CurrentPurchaseData {
    public String gpPurchaseToken;
    public int gpPurchasesCount;
    public long price_amount_micros;
    public String price_currency_code;

    public CurrentPurchaseData(String gpPurchaseToken, int gpPurchasesCount, long price_amount_micros, String price_currency_code) {
        this.gpPurchaseToken = gpPurchaseToken;
        this.gpPurchasesCount = gpPurchasesCount;
        this.price_amount_micros = price_amount_micros;
        this.price_currency_code = price_currency_code;
    }

}
