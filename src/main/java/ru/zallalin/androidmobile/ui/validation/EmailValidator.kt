/*
 * Validates a text input as an e-mail by passing its text to ValidationUitls.checkEmail.
 */
package ru.zallalin.androidmobile.ui.validation

import ru.zallalin.androidmobile.analytics.loggerable.TextInputLoggerable

class EmailValidator : Validator<TextInputLoggerable>() {
    override fun validate(view: TextInputLoggerable?): Int {
        return ValidationUitls.checkEmail(view?.text)
    }
}
