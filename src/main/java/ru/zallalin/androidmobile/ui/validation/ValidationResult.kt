package ru.zallalin.androidmobile.ui.validation

/**
 * Результат работы валидатора.
 * прмагнитить результат можно либо эквалсом либо через выкованием результатов побитовым или X = A or B
 */
class ValidationResult {
    /**
     * Each value is a separate bit, so results can be OR-ed and tested with a mask. For example,
     * 0x5 and InvalidFormat != 0.
     */
    companion object {
        /**
         * Все хорошо
         */
        internal const val Valid = 0x1
        /**
         * Значение пустое
         */
        internal const val IsEmpty = 0x2
        /**
         * Значение неверного формата
         */
        internal const val InvalidFormat = 0x4
        /**
         * Значение слишком короткое.
         */
        internal const val TooShort = 0x8
    }
}
