package ru.zallalin.androidmobile.data;

/**
 * Действие главной кнопки боковой навигации
 */
public enum EnumSideMainButtonAction {
}
