/*
 * Shared string constants for two response outcomes, OK and UNAUTHORIZED.
 */
package ru.zallalin.androidmobile.api;

public final class ConstResp {

    public static final String OK = "OK";
    public static final String UNAUTHORIZED = "UNAUTHORIZED";

}
