package ru.zallalin.androidmobile.data;

/**
 * Экран, который должна открыть ActivityCabinet
 */
public enum EnumOpenScreen {
    /**
     * FR_GENRE replaces the fragment. ACT_PROFILE starts ActivityProfile with
     * vmCabinet.profile_id.
     */
    FR_GENRE,
    ACT_PROFILE
}
