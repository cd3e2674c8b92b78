/*
 * Maps each block attribute constant to a string resource and turns it into display text on
 * demand. A caller picks a constant, reads nameString, and gets the text that resources.getString
 * returns for the stored id, using the context from App.getContext(). The enum stores no text, so
 * the only state it shares is that application context and its resources.
 */
package ru.zallalin.androidmobile.analytics

import androidx.annotation.StringRes
import ru.zallalin.androidmobile.App
import ru.zallalin.androidmobile.R

/**
 * resId is private, so code outside the enum reaches the text only through nameString and cannot
 * depend on the raw resource id.
 */
enum class BlockAttribute(@StringRes private val resId: Int) {
    POPUP(R.string.custom_block_attribute_popup),
    BIRTHDAY(R.string.custom_block_attribute_birthday),
    CANCEL(R.string.custom_block_attribute_cancel),
    HEADER(R.string.custom_block_attribute_header),
    CHANGE_PROFILE_TO_CHILD(R.string.custom_block_attribute_change_profile_to_child),
    COLLECTION(R.string.custom_block_attribute_collection),
    DELETE_ALL_FILES(R.string.custom_block_attribute_delete_all_files),
    DELETE_FILES(R.string.custom_block_attribute_delete_file),
    PROFILE_CHANGE(R.string.custom_block_attribute_profile_change),
    GDPR_CONFIRM_REGISTRATION(R.string.custom_block_attribute_gdpr_confirm_registration),
    GDPR_CONFIRM_REGISTRATION2(R.string.custom_block_attribute_gdpr_confirm_registration2),
    GDPR_CONFIRM_SUB_ABSENT(R.string.custom_block_attribute_gdpr_confirm_sub_absent),
    GDPR_CONFIRM_SUB_ABSENT2(R.string.custom_block_attribute_gdpr_confirm_sub_absent2),
    GDPR_CONFIRM_SUB_EXISTS(R.string.custom_block_attribute_gdpr_confirm_sub_exists),
    GDPR_CONFIRM_SUB_EXISTS2(R.string.custom_block_attribute_gdpr_confirm_sub_exists2),
    GOOGLE_PLAY_ERROR(R.string.custom_block_attribute_google_play_error),
    MOBILE_DATA_WATCH(R.string.custom_block_attribute_mobile_data_watch),
    MOBILE_DATA_DOWNLOAD(R.string.custom_block_attribute_mobile_data_download),
    MOBILE_DATA(R.string.custom_block_attribute_mobile_data),
    OFFLINE_ACCESS_CLOSED(R.string.custom_block_attribute_offline_access_closed),
    NEW_PARTNER(R.string.custom_block_attribute_new_partner),
    RATE_APP(R.string.custom_block_attribute_rate_app),
    SEASONS(R.string.custom_block_attribute_seasons),
    AGE18(R.string.custom_block_attribute_age18),
    EDIT_NOT_AVAILABLE(R.string.custom_block_attribute_edit_not_available),
    CHANGE_EMAIL(R.string.custom_block_attribute_change_email),
    CHANGE_EMAIL_ERROR(R.string.custom_block_attribute_change_email_error),
    CHANGE_EMAIL_SUCCESS(R.string.custom_block_attribute_change_email_success),
    CONFIRM_BY_PASSWORD(R.string.custom_block_attribute_confirm_by_password),
    PROMO_CODE_WRONG_EMAIL(R.string.custom_block_attribute_promocode_wrong_email),
    PROMO_CODE_FAIL(R.string.custom_block_attribute_promocode_fail),
    RECOVER_PASSWORD(R.string.custom_block_attribute_recover_password),
    DISABLE_VPN(R.string.custom_block_attribute_disable_vpn),
    FEATURED(R.string.custom_block_attribute_featured),
    ABOUT(R.string.custom_block_attribute_about),
    POPULAR_QUERIES(R.string.custom_block_attribute_popular_queries)

    /**
     * The semicolon closes the constant list; Kotlin requires it before an enum declares any
     * member such as nameString.
     */
    ;

    /**
     * The string is looked up on every read and never cached. If the app's locale changes between
     * two reads, the same constant returns the translation for the new locale. A missing id makes
     * getString throw Resources.NotFoundException.
     */
    val nameString: String get() = App.getContext().resources.getString(resId)
}
