/*
 * Callback a fragment uses to ask its host to handle back navigation.
 */
package ru.zallalin.androidmobile.ui.activities

interface IBackPressedListener {
    fun onBackButtonPressed()
}
