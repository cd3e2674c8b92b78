/*
 * Request body carrying one boolean, which Gson serializes under the key status_gdpr to update the
 * account's GDPR status.
 */
package ru.zallalin.androidmobile.models.models_request;

import com.google.gson.annotations.SerializedName;

public class PostAccountGdprUpdate {
    @SerializedName("status_gdpr")
    boolean statusGdpr;

    public PostAccountGdprUpdate(boolean statusGdpr) {
        this.statusGdpr = statusGdpr;
    }
}
