/*
 * Fragment screen where the user types a promocode and must tick an agreement checkbox before the
 * code is handed to the host activity. The host is found in onAttach when the context implements
 * the nested listener interface, and it is cleared in onDetach. Every call goes through that
 * nullable reference, so calls are skipped when no host is set. The description carries a
 * clickable span over the terms substitution, and tapping it opens the docs activity and posts a
 * click statistic. The fragment passes itself as the callback for the server's validation result.
 */
package ru.zallalin.androidmobile.ui.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.net.toUri
import androidx.core.view.isVisible

import fessmax.samples.textinputlayoutcustom.TextInputLayoutCustom

import kotlinx.android.synthetic.main.fragment_enter_promocode.*

import ru.zallalin.androidmobile.App
import ru.zallalin.androidmobile.R
import ru.zallalin.androidmobile.analytics.blockable.SampleElement
import ru.zallalin.androidmobile.data.CouponActivateResponse
import ru.zallalin.androidmobile.data.EnumScreenType
import ru.zallalin.androidmobile.data.samples.ScreenInfo
import ru.zallalin.androidmobile.spans.ColoredClickableUrlSpan
import ru.zallalin.androidmobile.ui.activities.ActivityDocs
import ru.zallalin.androidmobile.ui.activities.IBackPressedListener
import ru.zallalin.androidmobile.ui.elements.EnumFragmentTag
import ru.zallalin.androidmobile.ui.validation.IValidationServerResult
import ru.zallalin.androidmobile.ui.validation.PromocodeValidator
import ru.zallalin.androidmobile.ui.validation.ValidationResult

class FrEnterPromocode : FrBasic(), ColoredClickableUrlSpan.ISpanUrlClick, IValidationServerResult<CouponActivateResponse> {
    companion object {
        fun newInstance(): FrEnterPromocode {
            // The empty bundle makes arguments non-null from the start.
            return FrEnterPromocode().apply { arguments = Bundle() }
        }
    }

    interface IFrEnterPromocodeListener : IBackPressedListener {
        fun onPromocodeClick(promocode: String, callback: IValidationServerResult<CouponActivateResponse>? = null)
    }

    private var listener: IFrEnterPromocodeListener? = null

    /**
     * Screen info is built at construction, so it holds the referer that App reports at that
     * moment.
     */
    init {
        screenInfo = ScreenInfo(EnumScreenType.PROMOCODE_ACTIVATE, "promocode", App.getReferer_screen_info())
    }

    override fun getCurrentEnumFragmentTag(): EnumFragmentTag? {
        return null
    }

    /**
     * This is a getter, so the url is rebuilt from resources on each access, which needs the
     * fragment to be attached.
     */
    private val promocodeurl get() = getString(R.string.docs_url_prefix, getString(R.string.docs_terms_of_promocode_url))

    override fun onStop() {
        super.onStop()
        tilc_promocode.clearFocus()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initHeader()
        val substitution = getString(R.string.docs_terms_of_promocode_substitution)
        val descriptionText = getString(R.string.registration_promocode_description, substitution)
        // The formatted description must contain the substitution text verbatim, and its first
        // occurrence marks where the span starts.
        val substitutionStringStart = descriptionText.indexOf(substitution)
        val ss = SpannableStringBuilder(descriptionText)
        // The span covers exactly the substitution; for example, a start of 20 and a length of 10
        // gives the range 20 to 30. With INCLUSIVE_EXCLUSIVE, text inserted at the start joins the
        // span and text inserted at the end does not.
        ss.setSpan(ColoredClickableUrlSpan(promocodeurl, this),
                substitutionStringStart, substitutionStringStart + substitution.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        license_agreement_text.text = ss
        // The clickable span only receives taps with this movement method set.
        license_agreement_text.movementMethod = LinkMovementMethod.getInstance()
        main_button.setOnClickListener { validateMainClick() }
        // The checkbox element gets the plain description text, without the span.
        license_agreement_checkbox.element.setElementText(descriptionText)
        // Each toggle re-runs agreement validation, so the error shows or hides at once.
        license_agreement_checkbox.setOnCheckedChangeListener { _, isChecked -> validateAgreement() }

        tilc_promocode.setValidator(PromocodeValidator())
        // The field is validated when it loses focus, not on every keystroke.
        tilc_promocode.setOnFocusChangeListener { view, hasFocus -> if (!hasFocus) validatePromocode() }
    }

    override fun onUrlClick(url: String) {
        val intent = Intent(context, ActivityDocs::class.java)
        intent.data = url.toUri()
        startActivity(intent)

        // Only the promocode terms url maps to a known element id; any other url is logged as
        // "unknown".
        val elementId = when (url) {
            promocodeurl  -> getString(R.string.docs_terms_of_promocode_substitution)
            else          -> "unknown"
        }
        // The click is logged with the referer screen info from App, not with this fragment's own
        // screenInfo.
        App.getRepo().postStatClick(
                blockable = SampleElement(
                        "link",
                        "using_of_promocode",
                        null,
                        elementId
                ),
                screenInfo = App.getReferer_screen_info()
        )
    }

    private fun validatePromocode(): Boolean {
        // validate returns a bit set, and masking with IsEmpty tests only the empty flag, so any
        // other flags are ignored here.
        return if ((tilc_promocode.validate() and ValidationResult.IsEmpty) > 0) {
            setError(tilc_promocode, R.string.error_promocode_is_empty)
            false
        } else {
            setError(tilc_promocode, null)
            true
        }
    }

    private fun validateMainClick() {
        tilc_promocode.error = null
        // The check short-circuits: if the promocode fails, the agreement is not checked and its
        // error view keeps its current state.
        if (!validatePromocode() || !validateAgreement()) return
        // This fragment is passed as the callback, so the host can report the server result back
        // to it.
        listener?.onPromocodeClick(tilc_promocode.text, this)
    }

    private fun validateAgreement(): Boolean {
        return (license_agreement_checkbox.isChecked).also {
            // The error is visible only while the box is unchecked, and the checked state is
            // returned.
            agreement_error.visibility = if (!it) View.VISIBLE else View.GONE
        }
    }

    private fun setError(input: TextInputLayoutCustom, errorId: Int?) {
        // A null id clears the error.
        input.error = if (errorId != null) getString(errorId) else null
    }

    private fun initHeader() {
        back_button.setOnClickListener { listener?.onBackButtonPressed() }
        header_additional_button.isVisible = false
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_enter_promocode, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the context does not implement the listener, listener stays null and the back and
        // main buttons do nothing.
        if (context is IFrEnterPromocodeListener)
            listener = context
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onValidationResult(result: CouponActivateResponse) {
    }
}
