/*
 * Billing signup request body that bundles a token with four device and tracking identifiers:
 * device_id, appsflyer_id, advertising_id and googleplay_id. The constructor stores each argument
 * unchanged, so the argument order must match the parameter list. All five are Strings, so a
 * swapped pair still compiles.
 */
package ru.zallalin.androidmobile.models.models_request;

import com.google.gson.annotations.SerializedName;

public class PostBillingSignup {
    @SerializedName("token")
    String token;
    @SerializedName("device_id")
    String device_id;
    @SerializedName("appsflyer_id")
    String appsflyer_id;
    @SerializedName("advertising_id")
    String advertising_id;
    @SerializedName("googleplay_id")
    String googleplay_id;

    public PostBillingSignup(String token, String device_id, String appsflyer_id, String advertising_id, String googleplay_id) {
        this.token = token;
        this.device_id = device_id;
        this.appsflyer_id = appsflyer_id;
        this.advertising_id = advertising_id;
        this.googleplay_id = googleplay_id;
    }
}
