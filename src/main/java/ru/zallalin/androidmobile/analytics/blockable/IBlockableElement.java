/*
 * Read access to an element's analytics type, attribute, index and text, implemented by
 * LoggerableElement and wrapped by SampleElement.
 */
package ru.zallalin.androidmobile.analytics.blockable;

public interface IBlockableElement {
    public String getElementType();
    public String getElementAttribute();
    public Integer getElementIndex();
    public String getElementText();
}
