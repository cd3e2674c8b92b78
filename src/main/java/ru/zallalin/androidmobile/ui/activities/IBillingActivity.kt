/*
 * Contract for a host activity that opens sign-in or the cabinet screen.
 */
package ru.zallalin.androidmobile.ui.activities

interface IBillingActivity {
    fun openSignIn()
    fun openCabinet(needToOpenFrRegister: Boolean)
}
