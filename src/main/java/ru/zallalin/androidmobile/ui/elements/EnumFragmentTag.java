/*
 * Names used as tags for the main screen's fragments.
 */
package ru.zallalin.androidmobile.ui.elements;

/**
 * Теги фрагментов главного экрана
 */
public enum EnumFragmentTag {
    FR_CATALOG,
    FR_COLLECTION,
    FR_GENRE_PRODUCT,
    FR_MENU,
    FR_PERSON,
    FR_PROFILE_SELECTOR,
    FR_SEARCH,
    FR_START_FILM_DOWNLOADS,
    FR_START_FILM_DOWNLOADS_SERIAL,
    FR_START_FILM_FAVORITES,
    FR_START_FILM_UPDATES,
    FR_VIEW_MOVIE
}
