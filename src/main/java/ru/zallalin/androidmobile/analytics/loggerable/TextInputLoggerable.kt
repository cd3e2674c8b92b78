/*
 * Extends a custom text input layout so that gaining focus is logged as an input start and losing
 * focus is logged as an input finish with the entered text and its validity. Both events are
 * attached to the nearest parent block found by LoggerableUtils. An optional Validator, set
 * through setValidator, decides validity, and with no validator the field counts as valid.
 */
package ru.zallalin.androidmobile.analytics.loggerable

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.View

import fessmax.samples.textinputlayoutcustom.TextInputLayoutCustom

import ru.zallalin.androidmobile.App
import ru.zallalin.androidmobile.ui.validation.ValidationResult
import ru.zallalin.androidmobile.ui.validation.Validator

class TextInputLoggerable : TextInputLayoutCustom {
    private var validator: Validator<TextInputLoggerable>? = null
    private lateinit var lElement: LoggerableElement

    constructor(context: Context) : super(context){
        lElement = LoggerableElement.fromView(this, context, null)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs){
        lElement = LoggerableElement.fromView(this, context, attrs)
        // Passing null through the override installs the focus-logging wrapper at inflation, even
        // with no caller listener.
        setOnFocusChangeListener (null) //this is needed for our override
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr){
        lElement = LoggerableElement.fromView(this, context, attrs)
    }

    /**
     * Logging happens before the caller's listener is called, on both focus gain and focus loss.
     */
    override fun setOnFocusChangeListener(listener: OnFocusChangeListener?) {
        super.setOnFocusChangeListener(object : OnFocusChangeListener{
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                val parentView = LoggerableUtils.getParentWithBlock(this@TextInputLoggerable)
                if(hasFocus){
                    App.repo.postStatInputStart(lElement, parentView, "manual", App.referer_screen_info)
                } else {
                    //if the type is an e-mail or password variation, we just replace the text with a null to spare user's privacy
                    val text = if ((inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION)) in intArrayOf(
                                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
                                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
                                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD))
                        // Masking inputType down to class and variation drops flag bits, so a text
                        // password field that also has the no-suggestions flag still matches and
                        // logs null instead of its text.
                        null
                    else
                        getText()

                    // The validity sent here is computed by running the validator again at the
                    // moment focus is lost.
                    App.repo.postStatInputFinish(text, isValid(), lElement, parentView, App.referer_screen_info)
                }

                listener?.onFocusChange(v, hasFocus)
            }
        })
    }

    fun setValidator(validator: Validator<TextInputLoggerable>?){
        this.validator = validator
    }

    /**
     * The validator result is read as bit flags: the field is valid when no validator is set or
     * when the Valid bit is set, whatever other bits are present.
     */
    fun isValid(): Boolean{
        val result = validator?.validate(this)
        return result == null || // null if no validator at all
                (result and ValidationResult.Valid) > 0 // no errors in validation
    }

    /**
     * Returns the raw validator result, or ValidationResult.Valid when no validator is set, which
     * isValid also accepts.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun validate(): Int{
        return validator?.validate(this) ?: ValidationResult.Valid
    }
}
