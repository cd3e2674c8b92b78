/*
 * Request body whose tags are serialized as a JSON array under the key tags.
 */
package ru.zallalin.androidmobile.models.models_request;

import com.google.gson.annotations.SerializedName;

public class PostAccountTags {
    @SerializedName("tags")
    String[] tags;

    public PostAccountTags(String[] tags) {
        this.tags = tags;
    }

    /**
     * Wraps one tag in a one-element array, so "news" is sent as ["news"].
     */
    public PostAccountTags(String tags) {
        this.tags = new String[] {tags};
    }
}
