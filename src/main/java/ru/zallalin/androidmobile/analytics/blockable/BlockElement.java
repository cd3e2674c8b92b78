/*
 * Holds an analytics block's type, attribute and optional position, fixed at construction.
 */
package ru.zallalin.androidmobile.analytics.blockable;

public class BlockElement {
    private String type;
    private String attribute;
    private Integer index; // zero based

    public BlockElement(String type, String attribute, Integer index) {
        this.type = type;
        this.attribute = attribute;
        this.index = index;
    }

    public String getType() {
        return this.type;
    }

    public String getAttribute() {
        return this.attribute;
    }

    /**
     * Example: a stored index of 0 is reported as 1, and a null index stays null instead of
     * failing on unboxing.
     */
    public Integer getAttributeIndex() {
        return this.index == null ? null: this.index + 1; // 1 based
    }
}
