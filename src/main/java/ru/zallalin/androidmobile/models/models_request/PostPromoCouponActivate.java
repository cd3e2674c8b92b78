/*
 * Coupon activation body with only coupon_code, the smaller form of the email-and-rate variant.
 */
package ru.zallalin.androidmobile.models.models_request;

import com.google.gson.annotations.SerializedName;

public class PostPromoCouponActivate {
    @SerializedName("coupon_code")
    String coupon_code;

    public PostPromoCouponActivate(String coupon_code) {
        this.coupon_code = coupon_code;
    }
}
