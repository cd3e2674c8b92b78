/*
 * Runs the login screen. The host creates it through newInstance, and its two flags decide whether
 * the back and registration header buttons appear. The email-or-phone field and the password field
 * are checked locally when they lose focus and again when the main button is pressed. Only when
 * both pass are the texts sent through the activity-scoped VmActivityEnter, whose observed
 * response either reports success to the host or becomes a field error through onValidationResult.
 * Navigation events reach the host only if it implements IFrLoginListener.
 */
package ru.zallalin.androidmobile.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import fessmax.samples.textinputlayoutcustom.TextInputLayoutCustom

import ru.zallalin.androidmobile.App
import ru.zallalin.androidmobile.R
import ru.zallalin.androidmobile.analytics.blockable.SampleElement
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
import ru.zallalin.androidmobile.ui.validation.EmailPhoneValidator
import ru.zallalin.androidmobile.ui.validation.IValidationServerResult
import ru.zallalin.androidmobile.ui.validation.PasswordValidator
import ru.zallalin.androidmobile.ui.validation.ValidationResult
import ru.zallalin.androidmobile.utils.UtilWithoutContext

class FrLogin : FrBasic(), IValidationServerResult<EnumServerResponse> {
	/**
	 * Navigation callbacks for the host. onAttach keeps the host only after an is-check, so a host
	 * without this interface gets no events.
	 */
	interface IFrLoginListener : IBackPressedListener {
		fun onLoginSuccess()
		fun onSwitchToRegistration()
		fun onSwitchToRestorePassword()
	}


	companion object {
		const val REG_AVAILABLE = "REG_AVAILABLE"
		const val BACK_AVAILABLE = "BACK_AVAILABLE"

		/**
		 * The flags go into the arguments bundle rather than into fields, so onCreate reads them
		 * back even after the fragment is recreated.
		 */
		fun newInstance(canReg: Boolean, canBack: Boolean): FrLogin {
			return FrLogin().apply {
				arguments = Bundle().apply {
					putBoolean(REG_AVAILABLE, canReg)
					putBoolean(BACK_AVAILABLE, canBack)
				}
			}
		}
	}

	init {
		// Set at construction so the stat clicks and the login request made later already carry
		// this screen's info.
		screenInfo = ScreenInfo(EnumScreenType.AUTH, "login", App.referer_screen_info)
	}

	private var regAvailable = false
	private var backAvailable = false
	private var listener: IFrLoginListener? = null


	override fun onStop() {
		super.onStop()
		requireView().findViewById<TextInputLoggerable>(R.id.tilc_email).clearFocus()
		requireView().findViewById<TextInputLoggerable>(R.id.tilc_pass).clearFocus()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Without arguments both flags stay false, and initHeader then hides the back and
		// registration buttons.
		arguments?.let {
			regAvailable = it.getBoolean(REG_AVAILABLE)
			backAvailable = it.getBoolean(BACK_AVAILABLE)
		}
	}


	override fun onAttach(context: Context) {
		super.onAttach(context)
		if (context is IFrLoginListener) listener = context
	}


	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		requireView().findViewById<ButtonLoggerable>(R.id.restore_pass_button).setOnClickListener {
			listener?.onSwitchToRestorePassword()
		}
		requireView().findViewById<FrameLayoutLoggerable>(R.id.main_button)
			.setOnClickListener { validateMainClick() }

		initHeader()

		requireView().findViewById<TextInputLoggerable>(R.id.tilc_email)
			.setValidator(EmailPhoneValidator())
		requireView().findViewById<TextInputLoggerable>(R.id.tilc_pass)
			.setValidator(PasswordValidator())

		// Validate only when this fragment is the topmost one
		requireView().findViewById<TextInputLoggerable>(R.id.tilc_email)
			.setOnFocusChangeListener { view, hasFocus ->
				var currentFrag: Fragment? = null
				// The last entry of the activity's fragment list counts as the topmost fragment.
				// With an empty list, currentFrag stays null and no check runs.
				requireActivity().supportFragmentManager.fragments?.let { list ->
					if (list.isNotEmpty()) currentFrag = list[list.lastIndex]
				}
				if (!hasFocus && currentFrag == this) checkEmail()
			}

		requireView().findViewById<TextInputLoggerable>(R.id.tilc_pass)
			.setOnFocusChangeListener { view, hasFocus ->
				var currentFrag: Fragment? = null
				requireActivity().supportFragmentManager.fragments?.let { list ->
					if (list.isNotEmpty()) currentFrag = list[list.lastIndex]
				}
				if (!hasFocus && currentFrag == this) checkPass()
			}

		// Each visibility toggle posts a click stat, labelled show when the toggle becomes checked
		// and hide otherwise.
		requireView().findViewById<TextInputLoggerable>(R.id.tilc_pass)
			.setOnPassToggleCheckedChangeListener { v, isChecked ->
				App.getRepo().postStatClick(
					SampleElement("button", if (isChecked) "show" else "hide", null),
					null,
					screenInfo
				)
			}
	}

	// validate() returns a bit mask of validation results
	private fun checkEmail(): Boolean {
		// A set Valid bit overrides every other bit. Otherwise IsEmpty is tested before
		// InvalidFormat, and a mask with none of the three bits still passes. For a bad format,
		// the message depends on isEmail: text that looks like a malformed address gets the email
		// message, and anything else gets the phone message.
		val edittext = requireView().findViewById<TextInputLoggerable>(R.id.tilc_email)
		val validateResult = edittext.validate()
		if (validateResult and ValidationResult.Valid > 0)
			setError(edittext, null)
		else when {
			validateResult and ValidationResult.IsEmpty > 0 -> {
				setError(edittext, R.string.error_email_phone_is_empty)
				return false
			}
			validateResult and ValidationResult.InvalidFormat > 0 -> {
				setError(
					edittext,
					if (UtilWithoutContext.isEmail(requireView().findViewById<TextInputLoggerable>(R.id.tilc_email).text)) R.string.error_email_is_not_valid
					else R.string.error_phone_is_not_valid
				)
				return false
			}
			else -> setError(edittext, null)
		}
		return true
	}

	private fun checkPass(): Boolean {
		val edittext = requireView().findViewById<TextInputLoggerable>(R.id.tilc_pass)
		// Only the TooShort bit fails the password. Any other mask clears the error and passes.
		val validateResult = edittext.validate()
		return if (validateResult and ValidationResult.TooShort > 0) {
			setError(edittext, R.string.error_pass_login_is_too_short)
			false
		} else {
			setError(edittext, null)
			true
		}
	}


	private fun validateMainClick() {
		hideTextErrors()
		// The non-short-circuit and runs both checks even when the email fails, so one click can
		// show errors on both fields.
		if (checkEmail() and checkPass()) {
			val email =
				requireView().findViewById<TextInputLoggerable>(R.id.tilc_email).text.toString()
			val pass =
				requireView().findViewById<TextInputLoggerable>(R.id.tilc_pass).text.toString()
			// The view model is scoped to the activity, so other fragments of the same activity
			// share it. The observer is tied to the view lifecycle.
			ViewModelProvider(requireActivity()).get(VmActivityEnter::class.java).getLogin(
				email,
				pass,
				screenInfo
			)
				.observe(viewLifecycleOwner, Observer { result ->
					if (result == EnumServerResponse.Valid) {
						UtilWithoutContext.hideKeyboard(requireContext())
						listener?.onLoginSuccess()
					} else onValidationResult(result)
				})
		}
	}


	/**
	 * Only a wrong email format is shown under the email field. Every other server response goes
	 * under the password field.
	 */
	override fun onValidationResult(result: EnumServerResponse) {
		when (result) {
			EnumServerResponse.Emailhaswrongformat -> setError(
				requireView().findViewById(R.id.tilc_email),
				result.resId
			)
			else -> setError(
				requireView().findViewById(R.id.tilc_pass),
				result.resId
			)
		}
	}


	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? = inflater.inflate(R.layout.fragment_enter_login, container, false)

	/**
	 * Errors are applied on the UI thread, so calls from observers are safe to make. If the
	 * fragment has no activity, nothing is shown. A null resId clears the error.
	 */
	private fun setError(edittext: TextInputLayoutCustom?, @StringRes resId: Int?) {
		activity?.runOnUiThread {
			edittext?.setError(resId?.let { getString(it) })
		}
	}

	private fun hideTextErrors() {
		requireView().findViewById<TextInputLoggerable>(R.id.tilc_email).setError(null)
		requireView().findViewById<TextInputLoggerable>(R.id.tilc_pass).setError(null)
	}

	private fun initHeader() {
		requireView().findViewById<ImageButtonLoggerable>(R.id.back_button).apply {
			// Visibility follows the flags that onCreate read, which runs before the view exists.
			visibility = if (backAvailable) View.VISIBLE else View.GONE
			setOnClickListener {
				listener?.onBackButtonPressed()
			}
		}

		requireView().findViewById<ButtonLoggerable>(R.id.header_additional_button).apply {
			visibility = if (regAvailable) View.VISIBLE else View.GONE
			setText(R.string.registration_login_header_button)
			setOnClickListener { listener?.onSwitchToRegistration() }
		}
	}


	override fun onDetach() {
		super.onDetach()
		// Dropping the host reference makes later safe-call callbacks do nothing.
		listener = null
	}

	override fun getCurrentEnumFragmentTag(): EnumFragmentTag? = null

}
