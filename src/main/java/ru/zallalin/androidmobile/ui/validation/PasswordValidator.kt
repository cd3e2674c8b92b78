/*
 * Validates a text input as a password through ValidationUitls.checkPassword; the class is open
 * for overriding.
 */
package ru.zallalin.androidmobile.ui.validation

import ru.zallalin.androidmobile.analytics.loggerable.TextInputLoggerable

open class PasswordValidator : Validator<TextInputLoggerable>() {
    override fun validate(view: TextInputLoggerable?): Int {
        return ValidationUitls.checkPassword(view?.text)
    }
}
