/*
 * Implemented by views that expose the LoggerableElement describing them for click analytics.
 */
package ru.zallalin.androidmobile.analytics.loggerable;

public interface ILoggerable {
    public LoggerableElement getElement();
}
