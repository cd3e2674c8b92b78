/*
 * Runs the password-restore screen. A single email field is validated when it loses focus and
 * again on the main button, and only an address that passes is sent through the activity-scoped
 * VmActivityEnter. A Valid response shows a toast naming the address, hides the keyboard and tells
 * the host. Any other response becomes an error under the email field. Host callbacks arrive only
 * if the activity implements IFrRestorePassListener, and all error text is posted to the UI thread
 * through setError.
 */
package ru.zallalin.androidmobile.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import fessmax.samples.textinputlayoutcustom.TextInputLayoutCustom

import ru.zallalin.androidmobile.App
import ru.zallalin.androidmobile.R
import ru.zallalin.androidmobile.analytics.loggerable.ButtonLoggerable
import ru.zallalin.androidmobile.analytics.loggerable.FrameLayoutLoggerable
import ru.zallalin.androidmobile.analytics.loggerable.ImageButtonLoggerable
import ru.zallalin.androidmobile.analytics.loggerable.TextInputLoggerable
import ru.zallalin.androidmobile.data.EnumScreenType
import ru.zallalin.androidmobile.data.EnumServerResponse
import ru.zallalin.androidmobile.data.samples.ScreenInfo
import ru.zallalin.androidmobile.models.view_models.VmActivityEnter
import ru.zallalin.androidmobile.ui.activities.IBackPressedListener
import ru.zallalin.androidmobile.ui.elements.EnumFragmentTag
import ru.zallalin.androidmobile.ui.validation.EmailValidator
import ru.zallalin.androidmobile.ui.validation.IValidationServerResult
import ru.zallalin.androidmobile.ui.validation.ValidationResult
import ru.zallalin.androidmobile.ui.validation.ValidationUitls
import ru.zallalin.androidmobile.utils.UtilWithoutContext

class FrRestorePass : FrBasic(), IValidationServerResult<EnumServerResponse> {
	interface IFrRestorePassListener : IBackPressedListener {
		fun onRestorePassSuccess()
	}

	companion object {
		fun newInstance(): FrRestorePass {
			// The arguments bundle is empty because this screen takes no options.
			return FrRestorePass().apply { arguments = Bundle().apply { } }
		}
	}


	init {
		// Screen info is fixed at construction, using the App.referer_screen_info value as it
		// stands at that moment.
		screenInfo = ScreenInfo(EnumScreenType.AUTH, "recover_password", App.referer_screen_info)
	}

    private var listener: IFrRestorePassListener? = null


    override fun onStop() {
        super.onStop()
        requireView().findViewById<TextInputLoggerable>(R.id.tilc_email).clearFocus()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is IFrRestorePassListener) listener = context
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initHeader()

        requireView().findViewById<FrameLayoutLoggerable>(R.id.main_button)
            .setOnClickListener{ validateMainClick() }

        requireView().findViewById<TextInputLoggerable>(R.id.tilc_email)
            .setValidator(EmailValidator())

        // Unlike the login screen, there is no topmost-fragment check here, so every focus loss
        // runs validation whichever fragment is on top.
        requireView().findViewById<TextInputLoggerable>(R.id.tilc_email)
            .setOnFocusChangeListener { view, hasFocus -> if(!hasFocus) validateEmail() }
    }


    private fun validateMainClick() {
        // Any error from an earlier attempt is cleared first, and validateEmail then posts the
        // result of the new check.
        requireView().findViewById<TextInputLoggerable>(R.id.tilc_email).setError(null)
        if (validateEmail()) {
            val vm = ViewModelProvider(requireActivity()).get(VmActivityEnter::class.java)
            val email = requireView().findViewById<TextInputLoggerable>(R.id.tilc_email).text.toString()
            // The address is sent exactly as typed, read from the field after it has passed
            // validation.
            vm.getRestorePassword(email)
                .observe(viewLifecycleOwner, Observer { result ->
                    if (result == EnumServerResponse.Valid) {
                        // The same address is formatted into the success string, so the toast
                        // names the address the user typed.
                        UtilWithoutContext.showAppToast(requireContext(), getString(R.string.pass_restore_success, email))
                        UtilWithoutContext.hideKeyboard(requireContext())
                        listener?.onRestorePassSuccess()
                    } else onValidationResult(result)
                })
        }
    }

    override fun onValidationResult(result: EnumServerResponse) {
        // Every non-Valid server response, of whatever kind, is shown under the email field using
        // its resId text.
        setError(requireView().findViewById(R.id.tilc_email), result.resId)
    }


    // validate() returns a bit mask of validation results
    private fun validateEmail(): Boolean {
        val edittext = requireView().findViewById<TextInputLoggerable>(R.id.tilc_email)
        // No Valid bit is tested here. Any mask without IsEmpty or InvalidFormat passes, and
        // IsEmpty takes priority when both are set.
        val validateResult = edittext.validate()
        return when {
            validateResult and ValidationResult.IsEmpty > 0 -> {
                setError(edittext, R.string.error_email_is_empty)
                false
            }
            validateResult and ValidationResult.InvalidFormat > 0 -> {
                // Text that fails as an email but passes checkPhone gets the phone-not-available
                // message instead of the invalid-email one.
                if (ValidationUitls.checkPhone(edittext.text) == ValidationResult.Valid)
                    setError(edittext, R.string.error_restore_pass_phone_not_available)
                 else
                     setError(edittext, R.string.error_email_is_not_valid)
                false
            }
            else -> {
                setError(edittext, null)
                true
            }
        }
    }


    private fun setError(edittext: TextInputLayoutCustom, @StringRes resId: Int?) {
        // If the fragment has no activity, nothing is shown. A null resId clears the error.
        activity?.runOnUiThread {
            edittext.setError(resId?.let { getString(it) })
        }
    }

    private fun initHeader() {
        requireView().findViewById<ImageButtonLoggerable>(R.id.back_button)
            .setOnClickListener{ listener?.onBackButtonPressed() }

        // The registration button is always hidden here. The back button keeps the visibility set
        // in the layout.
        requireView().findViewById<ButtonLoggerable>(R.id.header_additional_button).visibility = View.GONE
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_enter_restore_pass, container, false)


    override fun onDetach() {
        super.onDetach()
        // Dropping the host reference on detach makes later safe-call callbacks do nothing.
        listener = null
    }

	override fun getCurrentEnumFragmentTag(): EnumFragmentTag? = null
}
