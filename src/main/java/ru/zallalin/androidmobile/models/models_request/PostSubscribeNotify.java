/*
 * Notification subscription body that sends an apikey and an auth_token together, both stored
 * unchanged from the constructor.
 */
package ru.zallalin.androidmobile.models.models_request;

import com.google.gson.annotations.SerializedName;

public class PostSubscribeNotify {
    @SerializedName("apikey")
    String apikey;
    @SerializedName("auth_token")
    String auth_token;

    public PostSubscribeNotify(String apikey, String auth_token) {
        this.apikey = apikey;
        this.auth_token = auth_token;
    }
}
