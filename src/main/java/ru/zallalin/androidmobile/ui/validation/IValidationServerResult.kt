package ru.zallalin.androidmobile.ui.validation

/**
 * Интерфейс для обрабатки ошибок валидации с сервера
 */
interface IValidationServerResult<T> {
    /**
     * Called with a server validation result whose type T each implementer chooses.
     */
    fun onValidationResult(result: T)
}
