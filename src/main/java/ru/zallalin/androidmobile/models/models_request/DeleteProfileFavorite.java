/*
 * Request body that Gson writes as a single product_id field, naming the favorite to remove.
 */
package ru.zallalin.androidmobile.models.models_request;

import com.google.gson.annotations.SerializedName;

public class DeleteProfileFavorite {
    @SerializedName("product_id")
    String product_id;

    public DeleteProfileFavorite(String product_id) {
        this.product_id = product_id;
    }
}
