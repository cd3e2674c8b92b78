/*
 * Holds checks that map a nullable string to one ValidationResult flag, used by the validators on
 * an input's text. Each check returns exactly one flag, so callers may OR results together.
 */
package ru.zallalin.androidmobile.ui.validation

import android.telephony.PhoneNumberUtils
import android.util.Patterns

class ValidationUitls {
    companion object {
        /**
         * Проверка пароля.
         * Длина >= 6
         */
        fun checkPassword(password: String?): Int {
            // Null, empty or whitespace-only input is reported as TooShort, not IsEmpty.
            if (password.isNullOrBlank()) {
                return ValidationResult.TooShort
            }

            // Length counts every character, spaces included: "abc12" (5) fails, "abc123" (6)
            // passes.
            if (password.length < 6) {
                return ValidationResult.TooShort
            }

            return ValidationResult.Valid
        }

        /**
         * Проверка e-mail по шаблону [Patterns.EMAIL_ADDRESS].
         */

        fun checkEmail(email: String?): Int {
            if (email.isNullOrBlank()) {
                return ValidationResult.IsEmpty
            }

            // The whole string must match the Android e-mail pattern; a partial match is not
            // enough.
            return if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                ValidationResult.InvalidFormat
            } else ValidationResult.Valid
        }

        /**
         * Проверка телефона на правильность написания
         */
        fun checkPhone(phone: String?): Int {
            if (phone.isNullOrBlank())  {
                return ValidationResult.IsEmpty
            }

            // Requires both the global number format and more than ten characters: "+7123456789"
            // (11 chars) passes the length test, "8123456789" (10) gives InvalidFormat.
            return if (!PhoneNumberUtils.isGlobalPhoneNumber(phone) || phone.length <= 10) {
                ValidationResult.InvalidFormat
            } else ValidationResult.Valid
        }

        /**
         * Проверка промокода. Проверяется только, что значение не пустое.
         */
        fun checkPromocode(promocode: String?): Int {
            if (promocode.isNullOrBlank())  {
                return ValidationResult.IsEmpty
            }

            return  ValidationResult.Valid
        }
    }
}
