/*
 * Maps an error response body from the server to an enum entry carrying the string resource shown
 * to the user, by comparing the JSON code and message fields against entry names.
 */
package ru.zallalin.androidmobile.data

import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import ru.zallalin.androidmobile.R

enum class EnumServerResponse(val resId: Int) {
    Valid(-1),
    Unknown(R.string.error_unknown),
    //auth server error codes
    Userhasalreadybeenregistered(R.string.error_registration_already_exist),
    Emailhaswrongformat(R.string.error_registration_wrong_format),
    Usernotfound(R.string.error_user_not_found),
    Invalidemailorpassword(R.string.error_login_email_invalid),
    Invalidphoneorpassword(R.string.error_login_phone_invalid),
    //socials error codes
    ACCOUNT_CONFLICT(R.string.auth_error_account_conflict),
    /**
     * These Google sign-in entries share one message resource, so they differ only by name for
     * matching.
     */
    GOOGLE_SIGN_IN_FAILED(R.string.auth_google_error),
    GOOGLE_SIGN_IN_CANCELLED(R.string.auth_google_error),
    GOOGLE_SIGN_IN_CURRENTLY_IN_PROGRESS(R.string.auth_google_error),
    AUTH_CODE_IS_EXPIRED(R.string.auth_google_error),
    GOOGLE_ERROR(R.string.auth_google_error),
    GOOGLE_ACCOUNT_CONFLICT(R.string.auth_google_error_account_conflict),
    FB_ERROR(R.string.auth_facebook_error),
    EMAIL_IS_NEEDED(R.string.auth_facebook_need_email_error),
    FB_ACCOUNT_CONFLICT(R.string.auth_facebook_error_account_conflict);

    companion object {
        /**
         * Reading the body with string() consumes it; a null body, non-JSON text or no matching
         * field yields Unknown.
         */
        fun getEnumByMessage(errorBody: ResponseBody?): EnumServerResponse {
            val jsonString = errorBody?.string()
            if (jsonString != null) {
                val jObj = try { JSONObject(jsonString) } catch (e: JSONException) { return Unknown }
                val code = if (jObj.has("code")) jObj.getString("code") else ""
                val message: String = if (jObj.has("message")) jObj.getString("message") else ""
                // Strips punctuation and then all whitespace, so "User not found." becomes
                // "Usernotfound" and matches that entry's name.
                val cleanMessage = message.replace("[^a-zA-Z0-9\\s]".toRegex(), "").replace("\\s+".toRegex(), "")
                // Entries are checked in declaration order and the first whose name equals the
                // cleaned message or the raw code wins; for example code "FB_ERROR" selects
                // FB_ERROR.
                for (type in values()) {
                    if (type.name == cleanMessage || type.name == code) {
                        return type
                    }
                }
            }
            return Unknown
        }
    }
}
