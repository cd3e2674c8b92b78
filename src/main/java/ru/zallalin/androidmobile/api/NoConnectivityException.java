/*
 * IOException subtype whose getMessage always returns one fixed text.
 */
package ru.zallalin.androidmobile.api;

import java.io.IOException;

public class NoConnectivityException extends IOException {

    @Override
    public String getMessage() {
        return "No connectivity exception";
    }

}
