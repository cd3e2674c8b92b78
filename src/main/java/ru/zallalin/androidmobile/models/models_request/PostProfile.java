/*
 * Profile creation body with a display name, an avatar string and a child flag.
 */
package ru.zallalin.androidmobile.models.models_request;

import com.google.gson.annotations.SerializedName;

public class PostProfile {
    @SerializedName("fullname")
    String fullname;
    @SerializedName("avatar")
    String avatar;
    /**
     * A boxed Boolean rather than a boolean, so the flag may be null as well as true or false.
     */
    @SerializedName("child")
    Boolean child;

    public PostProfile(String fullname, String avatar, Boolean child) {
        this.fullname = fullname;
        this.avatar = avatar;
        this.child = child;
    }
}
