package ru.zallalin.androidmobile.ui.validation

import ru.zallalin.androidmobile.analytics.loggerable.TextInputLoggerable

/**
 * Валидатор для e-mail или телефона.
 */
class EmailPhoneValidator : Validator<TextInputLoggerable>() {

    /**
     * Валидация [TextInputLoggerable]
     *
     * Объединяет результаты проверок e-mail и телефона в одну
     */

    public override fun validate(view: TextInputLoggerable?): Int {
        // Both checks always run on the same text and their bits are OR-ed. For example, a valid
        // e-mail that fails the phone check gives Valid or InvalidFormat = 0x5.
        val emailRes = ValidationUitls.checkEmail(view?.text)
        val phoneRes = ValidationUitls.checkPhone(view?.text)
        return emailRes or phoneRes
    }

}
