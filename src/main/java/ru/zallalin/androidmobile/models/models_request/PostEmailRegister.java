/*
 * Registration body that combines email and password with the status_gdpr flag, so the GDPR status
 * is sent in the same request that creates the account.
 */
package ru.zallalin.androidmobile.models.models_request;

import com.google.gson.annotations.SerializedName;

public class PostEmailRegister {
    @SerializedName("email")
    String email;
    @SerializedName("password")
    String password;
    @SerializedName("status_gdpr")
    boolean statusGdpr;

    public PostEmailRegister(String email, String password, boolean statusGdpr) {
        this.email = email;
        this.password = password;
        this.statusGdpr = statusGdpr;
    }

}
