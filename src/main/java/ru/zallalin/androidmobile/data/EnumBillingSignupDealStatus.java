package ru.zallalin.androidmobile.data;

/**
 * Результат регистрации покупки на сервере
 */
public enum EnumBillingSignupDealStatus {
    SUCCESS,
    FAIL
}
