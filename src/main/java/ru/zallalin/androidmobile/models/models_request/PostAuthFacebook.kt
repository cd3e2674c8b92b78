/*
 * Request body whose Facebook token Gson serializes under access_token.
 */
package ru.zallalin.androidmobile.models.models_request

import com.google.gson.annotations.SerializedName

class PostAuthFacebook(@SerializedName("access_token") internal var token: String?)
