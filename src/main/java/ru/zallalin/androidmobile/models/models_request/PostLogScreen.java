/*
 * Analytics event body for a screen view, matching the purchase log body plus screenId and
 * screenTitle. The fields trafficSource, userType, deviceType, os and env are preset and never
 * taken from the caller. All eleven constructor arguments are Strings, and each is replaced by
 * "undefined" when null.
 */
package ru.zallalin.androidmobile.models.models_request;

import com.google.gson.annotations.SerializedName;

public class PostLogScreen {
    @SerializedName("trafficSource")
    String trafficSource = "undefined";
    @SerializedName("userType")
    String userType = "undefined";
    @SerializedName("deviceType")
    String deviceType = "android";
    @SerializedName("os")
    String os = "android";
    @SerializedName("env")
    String env = "production";

    @SerializedName("account")
    String account;
    @SerializedName("deviceId")
    String deviceId;
    @SerializedName("timestamp")
    String timestamp;
    @SerializedName("osVersion")
    String osVersion;
    @SerializedName("vendor")
    String vendor;
    @SerializedName("deviceModel")
    String deviceModel;

    @SerializedName("name")
    String name;
    @SerializedName("sourceId")
    String sourceId;
    @SerializedName("sourceTitle")
    String sourceTitle;

    /**
     * These two fields are added on top of the shared ones. The player log body repeats them with
     * the same keys.
     */
    @SerializedName("screenId")
    String screenId;
    @SerializedName("screenTitle")
    String screenTitle;

    /**
     * Arguments are positional, eleven Strings in a row: the context fields first, then the event
     * name and source, then the screen. For instance, passing null for screenTitle yields
     * "undefined" in the sent field, while any non-null value passes through unchanged.
     */
    public PostLogScreen(String account, String deviceId, String timestamp, String osVersion,
                         String vendor, String deviceModel,
                         String name,
                         String sourceId, String sourceTitle,
                         String screenId, String screenTitle
    ) {
        this.account = account == null ? "undefined" : account;
        this.deviceId = deviceId == null ? "undefined" : deviceId;
        this.timestamp = timestamp == null ? "undefined" : timestamp;
        this.osVersion = osVersion == null ? "undefined" : osVersion;
        this.vendor = vendor == null ? "undefined" : vendor;
        this.deviceModel = deviceModel == null ? "undefined" : deviceModel;

        this.name = name == null ? "undefined" : name;
        this.sourceId = sourceId == null ? "undefined" : sourceId;
        this.sourceTitle = sourceTitle == null ? "undefined" : sourceTitle;

        this.screenId = screenId == null ? "undefined" : screenId;
        this.screenTitle = screenTitle == null ? "undefined" : screenTitle;
    }
}
