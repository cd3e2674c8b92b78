/*
 * Login request body that identifies the device rather than a user, sending device_id,
 * device_type, device_name and traffic_source under those keys.
 */
package ru.zallalin.androidmobile.models.models_request;

import com.google.gson.annotations.SerializedName;

public class PostDeviceLogin {
    @SerializedName("device_id")
    String device_id;
    @SerializedName("device_type")
    String device_type;
    @SerializedName("device_name")
    String device_name;
    @SerializedName("traffic_source")
    String traffic_source;

    /**
     * All four arguments are Strings stored as given, so the compiler will not catch them if they
     * are passed out of order.
     */
    public PostDeviceLogin(String device_id, String device_type, String device_name, String traffic_source) {
        this.device_id = device_id;
        this.device_type = device_type;
        this.device_name = device_name;
        this.traffic_source = traffic_source;
    }
}
