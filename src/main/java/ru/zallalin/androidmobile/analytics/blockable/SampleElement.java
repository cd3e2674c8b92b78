/*
 * Describes an element for analytics either from plain values given to the constructor or by
 * delegating to an IBlockableElement. The constructor chosen sets fromBlockable, and each getter
 * reads from the wrapped element when it is true and from its own fields otherwise.
 */
package ru.zallalin.androidmobile.analytics.blockable;

public class SampleElement {
    private boolean fromBlockable = false;
    private IBlockableElement element;
    private String type;
    private String attribute;
    private Integer attributeIndex; // zero based
    private String attributeText;

    public SampleElement(String type, String attribute, Integer attributeIndex, String attributeText) {
        this.type = type;
        this.attribute = attribute;
        this.attributeIndex = attributeIndex;
        this.attributeText = attributeText;
        fromBlockable = false;
    }

    /**
     * Own fields stay null here; every getter reads from element instead.
     */
    public SampleElement(IBlockableElement element) {
        this.element = element;
        fromBlockable = true;
    }

    public SampleElement(String type, String attribute, Integer attributeIndex) {
        this(type, attribute, attributeIndex, null);
    }

    public String getType() {
        return fromBlockable ? element.getElementType() : this.type;
    }

    public String getAttribute() {
        return fromBlockable ? element.getElementAttribute() : this.attribute;
    }

    public Integer getAttributeIndex() {
        Integer elementIndex = fromBlockable ? element.getElementIndex() : this.attributeIndex;
        // Whichever source is chosen, one is added: a plain index of 2 is reported as 3, and null
        // as null.
        return elementIndex == null ? null: elementIndex + 1; // 1 based
    }

    public String getAttributeText() {
        return fromBlockable ? element.getElementText() : this.attributeText;
    }
}
