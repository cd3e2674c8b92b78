/*
 * Pairs each block type constant with a string resource and resolves it to text through the
 * application context whenever nameString is read.
 */
package ru.zallalin.androidmobile.analytics

import androidx.annotation.StringRes
import ru.zallalin.androidmobile.App
import ru.zallalin.androidmobile.R

enum class BlockType(@StringRes private val resId: Int) {
    POPUP(R.string.custom_block_type_popup),
    HEADER(R.string.custom_block_type_header),
    TAB(R.string.custom_block_type_tab),
    COLLECTION(R.string.custom_block_type_collection),
    BANNER(R.string.custom_block_type_banner),
    LINK(R.string.custom_block_type_link),
    PRODUCT(R.string.custom_block_type_product),
    ACTION(R.string.custom_block_type_action),
    SLIDER(R.string.custom_block_type_slider),
    DROPDOWN(R.string.custom_block_type_dropdown),
    SEASON(R.string.custom_block_type_season),
    SEARCH(R.string.custom_block_type_search),
    MENU(R.string.custom_block_type_menu),

    ;

    /**
     * The string is looked up on every read, so App.getContext() must be usable at that moment.
     */
    val nameString: String get() = App.getContext().resources.getString(resId)
}
