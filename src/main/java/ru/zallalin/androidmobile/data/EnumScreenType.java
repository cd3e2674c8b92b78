/*
 * Lists screen types, each paired with a lowercase snake_case label. getName returns that label,
 * for example "account_edit". Enum.name() still returns the constant name, for example
 * "ACCOUNT_EDIT", so the two must not be mixed up.
 */
package ru.zallalin.androidmobile.data;

/**
 * Тип экрана для статистики
 */
public enum EnumScreenType {
    ACCOUNT_EDIT("account_edit"),
    AUTH("auth"),
    COLLECTION("collection"),
    CONTINUE_WATCHING("continue_watching"),
    DOWNLOADS("downloads"),
    FAVOURITES("favourites"),
    GENRE("genre"),
    MAIN("main"),
    ONBOARDING("onboarding"),
    PERSON("person"),
    PRODUCT("product"),
    PROFILE_CHOOSE("profile_choose"),
    PROMOCODE_ACTIVATE("promocode_activate"),
    SEARCH("search"),
    SETTINGS("settings"),
    SPLASH("splash"),
    VOTE_UP("vote_up");

    private final String name;

    EnumScreenType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
