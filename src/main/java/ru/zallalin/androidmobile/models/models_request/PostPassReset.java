/*
 * Password reset request body that holds only the account email, sent under the key email.
 */
package ru.zallalin.androidmobile.models.models_request;

import com.google.gson.annotations.SerializedName;

public class PostPassReset {
    @SerializedName("email")
    String email;

    public PostPassReset(String email) {
        this.email = email;
    }
}
