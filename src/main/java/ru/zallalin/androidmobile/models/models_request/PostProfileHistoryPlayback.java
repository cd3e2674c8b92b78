/*
 * Playback history body that ties a profile and a content item to two long values, position and
 * delta, sent as JSON numbers.
 */
package ru.zallalin.androidmobile.models.models_request;

import com.google.gson.annotations.SerializedName;

public class PostProfileHistoryPlayback {
    @SerializedName("profile_id")
    String profileId;
    @SerializedName("content_id")
    String contentId;
    @SerializedName("position")
    long position;
    @SerializedName("delta")
    long delta;

    /**
     * Both longs are copied without checks, so negative or zero values are sent as they are.
     */
    public PostProfileHistoryPlayback(String profileId, String contentId, long position, long delta) {
        this.profileId = profileId;
        this.contentId = contentId;
        this.position = position;
        this.delta = delta;
    }
}
