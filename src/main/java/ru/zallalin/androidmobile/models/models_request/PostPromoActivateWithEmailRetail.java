/*
 * Coupon activation body that, beyond the coupon code, names a rate and an email. The Java fields
 * are camelCase, but Gson writes the annotated snake_case keys coupon_code and rate_id.
 */
package ru.zallalin.androidmobile.models.models_request;

import com.google.gson.annotations.SerializedName;

public class PostPromoActivateWithEmailRetail {

    @SerializedName("coupon_code")
    String couponCode;
    @SerializedName("rate_id")
    String rateId;
    @SerializedName("email")
    String email;

    public PostPromoActivateWithEmailRetail(String couponCode, String rateId, String email) {
        this.couponCode = couponCode;
        this.rateId = rateId;
        this.email = email;
    }
}
