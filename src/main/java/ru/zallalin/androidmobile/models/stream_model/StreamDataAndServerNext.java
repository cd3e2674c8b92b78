/*
 * Carries the outcome of a stream-data request: either a failure code with its message, or
 * playback strings, partner contact details and a DRM flag. Callers check isCodeSuccess and
 * isEmpty before reading the playback values. Most string getters turn null or empty values into
 * an empty string, so views can bind them without null checks.
 */
package ru.zallalin.androidmobile.models.stream_model;

import android.text.TextUtils;

public class StreamDataAndServerNext {
    private static final int RESPONSE_OK = 200;
    /**
     * Defaults to 200, so objects built with the playback constructor always report success.
     */
    private int responseCode = RESPONSE_OK;
    private String responseMessage;
    private String playbackOptionsResult, playbackOptionNext, partnerLogo, partnerMessage, partnerPhone, partnerUrl;
    private boolean drmEncrypted;

    /**
     * Failure constructor: every playback field stays null and drmEncrypted stays false. With code
     * 404, isCodeSuccess is false, isEmpty is true and getPlaybackOptionNext returns an empty
     * string.
     */
    public StreamDataAndServerNext(int responseCode, String responseMessage) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public StreamDataAndServerNext(String playbackOptionsResult, String playbackOptionNext, String partnerLogo, String partnerMessage, String partnerPhone, String partnerUrl, boolean drmEncrypted) {
        this.playbackOptionsResult = playbackOptionsResult;
        this.playbackOptionNext = playbackOptionNext;
        this.partnerLogo = partnerLogo;
        this.partnerMessage = partnerMessage;
        this.partnerPhone = partnerPhone;
        this.partnerUrl = partnerUrl;
        this.drmEncrypted = drmEncrypted;
    }

    public String getPlaybackOptionNext() {
        return (TextUtils.isEmpty(playbackOptionNext)) ? "" : playbackOptionNext;
    }

    public boolean isCodeSuccess() {
        return responseCode == RESPONSE_OK;
    }

    /**
     * Looks only at playbackOptionNext, so a filled playbackOptionsResult alone still counts as
     * empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(playbackOptionNext);
    }

    /**
     * Unlike the partner getters, returns the raw value, which may be null.
     */
    public String getPlaybackOptionsResult() {
        return playbackOptionsResult;
    }

    public String getPartnerLogo() {
        return (TextUtils.isEmpty(partnerLogo)) ? "" : partnerLogo;
    }

    public String getPartnerMessage() {
        return (TextUtils.isEmpty(partnerMessage)) ? "" : partnerMessage;
    }

    public String getPartnerPhone() {
        return (TextUtils.isEmpty(partnerPhone)) ? "" : partnerPhone;
    }

    public String getPartnerUrl() {
        return (TextUtils.isEmpty(partnerUrl)) ? "" : partnerUrl;
    }

    public boolean getDrmEncrypted() {
        return drmEncrypted;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

}
