/*
 * Request body whose Google auth code Gson serializes under auth_code.
 */
package ru.zallalin.androidmobile.models.models_request

import com.google.gson.annotations.SerializedName

class PostAuthGoogle(@SerializedName("auth_code") internal var code: String?)
