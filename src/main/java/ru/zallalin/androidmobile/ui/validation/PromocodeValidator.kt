/*
 * Validates a promo code input, accepting any non-blank text through
 * ValidationUitls.checkPromocode; the class is open.
 */
package ru.zallalin.androidmobile.ui.validation

import ru.zallalin.androidmobile.analytics.loggerable.TextInputLoggerable

open class PromocodeValidator : Validator<TextInputLoggerable>() {
    override fun validate(view: TextInputLoggerable?): Int {
        return ValidationUitls.checkPromocode(view?.text)
    }
}
