/*
 * Request body that pairs a token with a googleplay_id, each sent under its own snake_case key
 * exactly as passed to the constructor.
 */
package ru.zallalin.androidmobile.models.models_request;

import com.google.gson.annotations.SerializedName;

public class PostAuthAndroid {
    @SerializedName("token")
    String token;
    @SerializedName("googleplay_id")
    String googleplay_id;

    public PostAuthAndroid(String token, String googleplay_id) {
        this.token = token;
        this.googleplay_id = googleplay_id;
    }
}
