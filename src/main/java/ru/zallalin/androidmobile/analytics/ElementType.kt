/*
 * Gives each element type constant a string resource id and exposes its text through nameString.
 */
package ru.zallalin.androidmobile.analytics

import androidx.annotation.StringRes
import ru.zallalin.androidmobile.App
import ru.zallalin.androidmobile.R

enum class ElementType(@StringRes private val resId: Int) {
    BUTTON(R.string.custom_element_type_button),
    LINK(R.string.custom_element_type_link),
    PRODUCT(R.string.custom_element_type_product),
    COLLECTION(R.string.custom_element_type_collection),
    ACTION(R.string.custom_element_type_action),
    PROFILE(R.string.custom_element_type_profile),

    ;

    /**
     * The text is not cached; each call reads the current resources, so it follows locale changes.
     */
    val nameString: String get() = App.getContext().resources.getString(resId)
}
