/*
 * Profile update body with the same fields as the create body plus the target profile's id.
 */
package ru.zallalin.androidmobile.models.models_request;

import com.google.gson.annotations.SerializedName;

public class PutProfile {
    @SerializedName("fullname")
    String fullname;
    @SerializedName("avatar")
    String avatar;
    /**
     * A boxed Boolean, so a null child value can be passed here, unlike with a primitive.
     */
    @SerializedName("child")
    Boolean child;
    /**
     * The field is named id in Java but is serialized as profile_id.
     */
    @SerializedName("profile_id")
    String id;

    public PutProfile(String fullname, String avatar, Boolean child, String id) {
        this.fullname = fullname;
        this.avatar = avatar;
        this.child = child;
        this.id = id;
    }
}
