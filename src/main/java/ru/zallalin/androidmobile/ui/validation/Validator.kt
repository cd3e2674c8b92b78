package ru.zallalin.androidmobile.ui.validation

import android.view.View

/**
 * Implementations return ValidationResult bits and must accept a null view.
 */
abstract class Validator<T : View> {
    /**
     * Валидация [T]
     *
     * @param view [T] может быть равен null.
     *
     * @see ValidationResult
     *
     * @return [ValidationResult] может быть равен нескольким результатам.
     */
    abstract fun validate(view: T?): Int
}
