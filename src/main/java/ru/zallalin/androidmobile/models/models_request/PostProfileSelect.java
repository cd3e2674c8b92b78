/*
 * Request body carrying the profile_id of the profile to select, stored unchanged.
 */
package ru.zallalin.androidmobile.models.models_request;

import com.google.gson.annotations.SerializedName;

public class PostProfileSelect {
    @SerializedName("profile_id")
    String profile_id;

    public PostProfileSelect(String profile_id) {
        this.profile_id = profile_id;
    }
}
