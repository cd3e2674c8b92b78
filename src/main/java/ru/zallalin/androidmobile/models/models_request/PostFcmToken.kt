/*
 * Request body that pairs a device id with an FCM token; Gson also always sends kids as true.
 */
package ru.zallalin.androidmobile.models.models_request

import com.google.gson.annotations.SerializedName

class PostFcmToken(@SerializedName("device_id") var deviceId : String,
                   @SerializedName("fcm_token") var token : String)
{
    @SerializedName("kids")
    val kids = true
}
