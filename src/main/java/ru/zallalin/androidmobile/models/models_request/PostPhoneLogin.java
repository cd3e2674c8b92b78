/*
 * Phone-and-password login body with the same device fields as the email login body. Unlike that
 * body, the constructor Base64-encodes the password before storing it.
 */
package ru.zallalin.androidmobile.models.models_request;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;

public class PostPhoneLogin {
    @SerializedName("phone")
    String phone;
    @SerializedName("password")
    String password;
    @SerializedName("device_id")
    String device_id;
    @SerializedName("device_type")
    String device_type;
    @SerializedName("device_name")
    String device_name;
    @SerializedName("traffic_source")
    String traffic_source;

    public PostPhoneLogin(String phone, String password, String device_id, String device_type, String device_name, String traffic_source) {
        this.phone = phone;
        // The password's UTF-8 bytes are Base64-encoded with NO_WRAP, so no line break is added;
        // for example, "abc" becomes "YWJj". A null password throws NullPointerException here.
        this.password = Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        this.device_id = device_id;
        this.device_type = device_type;
        this.device_name = device_name;
        this.traffic_source = traffic_source;

    }
}
