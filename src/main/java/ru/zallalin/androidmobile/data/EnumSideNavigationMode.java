package ru.zallalin.androidmobile.data;

/**
 * Режим боковой навигации
 */
public enum EnumSideNavigationMode {
}
