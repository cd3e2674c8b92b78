/*
 * Email-and-password login body that also carries the same four device fields as the device login
 * body: device_id, device_type, device_name and traffic_source. Every value, including the
 * password, is stored exactly as given. Unlike the phone login body, no encoding is applied here.
 */
package ru.zallalin.androidmobile.models.models_request;

import com.google.gson.annotations.SerializedName;

public class PostEmailLogin {
    @SerializedName("email")
    String email;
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

    public PostEmailLogin(String email, String password, String device_id, String device_type, String device_name, String traffic_source) {
        this.email = email;
        this.password = password;
        this.device_id = device_id;
        this.device_type = device_type;
        this.device_name = device_name;
        this.traffic_source = traffic_source;
    }

}
