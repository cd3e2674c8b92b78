/*
 * Maps screen attribute constants to string resources and resolves them to text on each read of
 * nameString. PROFILE_CHANGE and SEARCH here are separate from the same-named constants in
 * BlockAttribute and BlockType, because they point to different resource ids.
 */
package ru.zallalin.androidmobile.analytics

import androidx.annotation.StringRes
import ru.zallalin.androidmobile.App
import ru.zallalin.androidmobile.R

enum class EnumScreenAttribute(@StringRes private val resId: Int) {
    TERMS_OF_PROMO_CODE(R.string.enum_screen_attribute_terms_of_promo_code),
    TERMS_OF_USE(R.string.enum_screen_attribute_terms_of_use),
    PRIVACY(R.string.enum_screen_attribute_privacy),
    MAIN(R.string.enum_screen_attribute_main),
    PROFILE_CHANGE(R.string.enum_screen_attribute_profile_change),
    SEARCH(R.string.enum_screen_attribute_search),
    DOWNLOAD(R.string.enum_screen_attribute_download),
    FAVORITES(R.string.enum_screen_attribute_favorites),
    CONTINUE_WATCHING(R.string.enum_screen_attribute_continue_watching),
    ON_BOARDING1(R.string.enum_screen_attribute_on_boarding1),
    ON_BOARDING2(R.string.enum_screen_attribute_on_boarding2),
    ON_BOARDING3(R.string.enum_screen_attribute_on_boarding3),
    ON_BOARDING4(R.string.enum_screen_attribute_on_boarding4),
    /**
     * ON_BOARDING has its own resource, separate from the four numbered onboarding entries above
     * it.
     */
    ON_BOARDING(R.string.enum_screen_attribute_on_boarding),
    PROFILE_ADD(R.string.enum_screen_attribute_profile_add),
    SETTINGS(R.string.enum_screen_attribute_settings),
    SPLASH(R.string.enum_screen_attribute_splash),
    TRIAL(R.string.enum_screen_attribute_trial),

    ;

    /**
     * The resource is read each time, so the result follows the current configuration.
     */
    val nameString: String get() = App.getContext().resources.getString(resId)
}
