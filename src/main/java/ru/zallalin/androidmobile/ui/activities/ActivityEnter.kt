/*
 * Hosts the sign-in flow: login, registration and password restore. onCreate reads the flags that
 * newIntent put into the intent and shows FrLogin; the restore screen is pushed on the back stack
 * above it. The fragments call onLoginClick, onRegistrationClick and onRestorePassClick, which
 * observe LiveData from VmActivityEnter. A Valid response leads to successEnter, or for restore to
 * going back, and any other response is returned through the fragment's callback. successEnter
 * records the user for crash reporting, asks for the side button to be refreshed, shows a toast,
 * optionally opens the cabinet and finishes.
 */
package ru.zallalin.androidmobile.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.crashlytics.android.Crashlytics
import ru.zallalin.androidmobile.App
import ru.zallalin.androidmobile.R
import ru.zallalin.androidmobile.data.EnumServerResponse
import ru.zallalin.androidmobile.models.view_models.VmActivityEnter
import ru.zallalin.androidmobile.ui.fragments.FrLogin
import ru.zallalin.androidmobile.ui.fragments.FrRestorePass
import ru.zallalin.androidmobile.ui.validation.IValidationServerResult
import ru.zallalin.androidmobile.utils.UtilWithoutContext

class ActivityEnter : ActivityWithAlarm(), FrLogin.IFrLoginListener,
    FrRestorePass.IFrRestorePassListener {

    /**
     * These defaults apply when the intent lacks the matching extra.
     */
    private var showLoginFirst = false
    /**
     * When false, onBackPressed does nothing, so system back and in-screen back buttons cannot
     * leave this screen.
     */
    private var canBack = false
    private var canSwitch = false
    /**
     * When true, successEnter starts the cabinet before finishing.
     */
    private var needToOpenCabinet: Boolean = false
    /**
     * Null until onCreate; the click handlers call it through ?. and then do nothing.
     */
    private var vmActivity: VmActivityEnter? = null

    companion object {

        @JvmStatic
        fun newIntent(context: Context, loginFirst: Boolean, canBack: Boolean, canSwitch: Boolean, needOpenCabinet:Boolean? = null) : Intent {
            val intent = Intent(context, ActivityEnter::class.java)
            intent.putExtra(SHOW_LOGIN_FIRST, loginFirst)
            intent.putExtra(CAN_BACK, canBack)
            intent.putExtra(CAN_SWITCH, canSwitch)
            if(needOpenCabinet!=null) {
                intent.putExtra(NEED_OPEN_CABINET, needOpenCabinet)
            }
            return intent
        }
    }

    override fun onBackPressed() {
        if (canBack) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vmActivity = ViewModelProvider(this).get(VmActivityEnter::class.java)

        setContentView(R.layout.activity_enter)

        // Each read falls back to the field's current value when the extra is absent.
        intent?.let {
            showLoginFirst = it.getBooleanExtra(SHOW_LOGIN_FIRST, showLoginFirst)
            canBack = it.getBooleanExtra(CAN_BACK, canBack)
            canSwitch = it.getBooleanExtra(CAN_SWITCH, canSwitch)
            needToOpenCabinet = it.getBooleanExtra(NEED_OPEN_CABINET, needToOpenCabinet)
        }
        initFragment(showLoginFirst, canBack, canSwitch)
    }

    private fun initFragment(loginFirst: Boolean, canBack: Boolean, canSwitch: Boolean) {
        // Of the three flags, only canSwitch and canBack are passed to the fragment.
        addFragment(FrLogin.newInstance(canSwitch, canBack), R.id.main_fragment)
    }

    override fun onRestorePassSuccess() {
    }

    override fun onBackButtonPressed() {
        onBackPressed()
    }

    override fun onLoginSuccess() {
        // Opens the cabinet without finishing this activity.
        UtilWithoutContext.startActivityCabinet(this, null)
    }

    override fun onSwitchToRestorePassword() {
        // Added to the back stack, so going back returns to the login fragment.
        addFragmentToBackStack(FrRestorePass.newInstance(), R.id.main_fragment)
    }

    fun onRegistrationClick(email: String, pass: String, notificationsOn: Boolean, callback: IValidationServerResult<EnumServerResponse>) {
        val referer = App.getReferer_screen_info()
        // Each call observes a newly returned LiveData tied to this activity's lifecycle, and
        // sends referrer info from App along with the form values.
        vmActivity?.getRegistration(email, pass, true, notificationsOn, referer)
            ?.observe(this@ActivityEnter, Observer { response ->
                if (response == EnumServerResponse.Valid) {
                    UtilWithoutContext.hideKeyboard(this@ActivityEnter)
                    successEnter()
                } else {
                    // Non-Valid responses go back to the fragment so it can show the error.
                    callback.onValidationResult(response)
                }
            })
    }

    fun onLoginClick(email: String, pass: String, callback: IValidationServerResult<EnumServerResponse>) {
        val referer = App.getReferer_screen_info()
        vmActivity?.getLogin(email, pass, referer)
            ?.observe(this@ActivityEnter, Observer { response ->
                if (response == EnumServerResponse.Valid) {
                    UtilWithoutContext.hideKeyboard(this@ActivityEnter)
                    successEnter()
                } else {
                    callback.onValidationResult(response)
                }
            })
    }

    fun onRestorePassClick(email: String, callback: IValidationServerResult<EnumServerResponse>) {
        vmActivity?.getRestorePassword(email)
            ?.observe(this@ActivityEnter,  Observer { response ->
                if (response == EnumServerResponse.Valid) {
                    // The toast text is formatted with the email the reset was requested for.
                    UtilWithoutContext.showAppToast(this, getString(R.string.pass_restore_success, email))
                    UtilWithoutContext.hideKeyboard(this@ActivityEnter)
                    // Goes back through onBackPressed, so it depends on canBack.
                    onBackPressed()
                } else {
                    callback.onValidationResult(response)
                }
        })
    }

    private fun successEnter() {
        // The email and emailOrPhone values come from App.getSp().
        Crashlytics.setUserEmail(App.getSp().email)
        App.renewSideButton.postValue(true)
        UtilWithoutContext.showAppToast(this, getString(R.string.toast_login_text, App.getSp().emailOrPhone))
        if(needToOpenCabinet) {
            UtilWithoutContext.startActivityCabinet(this, null)
        }
        finish()
    }

    override fun onSwitchToRegistration() {
    }


}
