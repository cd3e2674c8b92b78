/*
 * Holds the values of one logged user action: action, product, content, block and element
 * attributes, plus a ScreenInfo that the screen-related getters read from. An event is filled
 * through newBuilder(), whose inner Builder writes straight into the enclosing instance and hands
 * that same instance back from build(), so there is no separate copy step. Every screen getter
 * delegates to the ScreenInfo and yields null when none was attached. The product id is the one
 * value that mixes both sources: an explicit id first, then the screen's.
 */
package ru.zallalin.androidmobile.api;

import ru.zallalin.androidmobile.data.samples.ScreenInfo;

public class LoggerEvent {

    private String actionId;

    private String actionResult;

    private String actionAttributes;

    private String actionAttributesStr;

    private String actionAttributesAbTag;

    private String screenAttributesAbTag;

    private String productId;

    private String virtualProfileId;

    private String contentId;

    private String contentType;

    private String blockType;

    private String blockAttributes;

    /**
     * Boxed Integer, like elementAttributesIndex, so an index that was never set stays null
     * instead of defaulting to 0.
     */
    private Integer blockAttributesIndex;

    private String elementType;

    private String elementAttributes;

    private Integer elementAttributesIndex;

    private String elementAttributesText;

    /**
     * May stay null; the screen getters and the product id fallback all check for that and return
     * null instead of throwing.
     */
    private ScreenInfo screenInfo;

    public String getActionId() {
        return actionId;
    }

    public String getActionResult() {
        return actionResult;
    }

    public String getActionAttributes() {
        return actionAttributes;
    }

    public String getActionAttributesStr() {
        return actionAttributesStr;
    }

    public  String getActionAttributesAbTag() {
        return actionAttributesAbTag;
    }

    public String getScreenAttributesAbTag() {
        return screenAttributesAbTag;
    }

    // Falls back to the product id of the screen when none was set explicitly
    public String getProductId() {
        // Example: productId unset and a screen whose product id is "p1" gives "p1"; with no
        // screen either it gives null; an explicitly set id always wins over the screen's.
        return productId == null ? (screenInfo != null ? screenInfo.getProductId() : null) : productId;
    }

    public String getVirtualProfileId() {
        return virtualProfileId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public String getBlockType() {
        return blockType;
    }

    public String getBlockAttributes() {
        return blockAttributes;
    }

    public Integer getBlockAttributesIndex() {
        return blockAttributesIndex;
    }

    public String getElementType() {
        return elementType;
    }

    public String getElementAttributes() {
        return elementAttributes;
    }

    public Integer getElementAttributesIndex() {
        return elementAttributesIndex;
    }

    public String getElementAttributesText() {
        return elementAttributesText;
    }

    /**
     * This getter and the four below read screenInfo each time they are called, not when it was
     * set, and return null when no screen was attached.
     */
    public String getExperimentTagName() {
        return screenInfo != null ? screenInfo.getExperimentTagName() : null;
    }

    public String getScreenTypeName() {
        return screenInfo != null ? screenInfo.getScreenTypeName() : null;
    }

    public String getScreenAttributes() {
        return screenInfo != null ? screenInfo.getScreenAttributes() : null;
    }

    public String getSourceScreenTypeName() {
        return screenInfo != null ? screenInfo.getSourceScreenTypeName() : null;
    }

    public String getSourceScreenAttributes() {
        return screenInfo != null ? screenInfo.getSourceScreenAttributes() : null;
    }

    /**
     * Builder is a non-static inner class, so it has to be created on a fresh LoggerEvent; that
     * event is the object the builder fills and later returns.
     */
    public static Builder newBuilder() {
        return new LoggerEvent().new Builder();
    }

    /**
     * Each setter assigns one field of the enclosing event and returns this for chaining; nothing
     * is validated, so any field may be left null.
     */
    public class Builder {

        /**
         * Private, so code outside LoggerEvent gets a Builder only through newBuilder().
         */
        private Builder() {

        }

        public Builder setActionId(String actionId) {
            LoggerEvent.this.actionId = actionId;
            return this;
        }

        public Builder setActionResult(String actionResult) {
            LoggerEvent.this.actionResult = actionResult;
            return this;
        }

        public Builder setActionAttributes(String actionAttributes) {
            LoggerEvent.this.actionAttributes = actionAttributes;
            return this;
        }

        public Builder setActionAttributesStr(String actionAttributesStr) {
            LoggerEvent.this.actionAttributesStr = actionAttributesStr;
            return this;
        }

        public Builder setActionAttributesAbTag(String actionAttributesAbTag) {
            LoggerEvent.this.actionAttributesAbTag = actionAttributesAbTag;
            return this;
        }

        public Builder setScreenAttributesAbTag(String screenAttributesAbTag) {
            LoggerEvent.this.screenAttributesAbTag = screenAttributesAbTag;
            return this;
        }

        public Builder setProductId(String productId) {
            LoggerEvent.this.productId = productId;
            return this;
        }

        public Builder setVirtualProfileId(String virtualProfileId) {
            LoggerEvent.this.virtualProfileId = virtualProfileId;
            return this;
        }

        public Builder setContentId(String contentId) {
            LoggerEvent.this.contentId = contentId;
            return this;
        }

        public Builder setContentType(String contentType) {
            LoggerEvent.this.contentType = contentType;
            return this;
        }

        public Builder setBlockType(String blockType) {
            LoggerEvent.this.blockType = blockType;
            return this;
        }

        public Builder setBlockAttributes(String blockAttributes) {
            LoggerEvent.this.blockAttributes = blockAttributes;
            return this;
        }

        public Builder setBlockAttributesIndex(Integer blockAttributesIndex) {
            LoggerEvent.this.blockAttributesIndex = blockAttributesIndex;
            return this;
        }

        public Builder setElementType(String elementType) {
            LoggerEvent.this.elementType = elementType;
            return this;
        }

        public Builder setElementAttributes(String elementAttributes) {
            LoggerEvent.this.elementAttributes = elementAttributes;
            return this;
        }

        public Builder setElementAttributesIndex(Integer elementAttributesIndex) {
            LoggerEvent.this.elementAttributesIndex = elementAttributesIndex;
            return this;
        }

        public Builder setElementAttributesText(String elementAttributesText) {
            LoggerEvent.this.elementAttributesText = elementAttributesText;
            return this;
        }

        /**
         * Keeps the reference as given; it is consulted lazily by the screen getters and
         * getProductId.
         */
        public Builder setScreenInfo(ScreenInfo screen) {
            LoggerEvent.this.screenInfo = screen;
            return this;
        }

        /**
         * Returns the enclosing event itself, not a copy: calling a setter on this builder after
         * build() still changes the returned event, and calling build() twice yields the same
         * object.
         */
        public LoggerEvent build() {
            return LoggerEvent.this;
        }

    }
}
