/*
 * Request body for changing an account's email, with the password sent alongside it.
 */
package ru.zallalin.androidmobile.models.models_request;

import com.google.gson.annotations.SerializedName;

public class PostEmailChange {
    /**
     * The Java field is named email, but Gson writes it as email_new.
     */
    @SerializedName("email_new")
    String email;
    @SerializedName("password")
    String password;

    public PostEmailChange(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
