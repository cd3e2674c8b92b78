/*
 * Request body that names one product by product_id, with the same single field as the favorite
 * delete body.
 */
package ru.zallalin.androidmobile.models.models_request;

import com.google.gson.annotations.SerializedName;

public class PostProfileFavorite {
    @SerializedName("product_id")
    String product_id;

    public PostProfileFavorite(String product_id) {
        this.product_id = product_id;
    }

}
