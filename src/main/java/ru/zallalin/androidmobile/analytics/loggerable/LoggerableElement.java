/*
 * Holds the analytics description of one view and posts its clicks. fromView fills type, name,
 * index and text from XML; a view class wraps its click listener with getOnClickListener, and
 * after the listener runs the click is posted to App.getRepo() together with the nearest enclosing
 * block from LoggerableUtils. A missing type or text is filled in at read time from the view's
 * class.
 */
package ru.zallalin.androidmobile.analytics.loggerable;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import fessmax.samples.textinputlayoutcustom.TextInputLayoutCustom;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.blockable.BlockElement;
import ru.zallalin.androidmobile.analytics.blockable.IBlockableElement;

public class LoggerableElement implements IBlockableElement {
    private String elementType;
    private String elementName;
    private Integer elementIndex; // zero based
    private String elementText;

    /**
     * The described view; it drives the class-based fallbacks and is where the search for the
     * enclosing block starts.
     */
    private View view;



    public static LoggerableElement fromView(View view, Context context, AttributeSet attrs)
    {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LoggerableElement, 0, 0);

        // getString gives null for an attribute not set in XML, leaving the getters' class-based
        // fallbacks to apply.
        String elementType = a.getString(R.styleable.LoggerableElement_element_type);
        String elementName = a.getString(R.styleable.LoggerableElement_element_attribute);
        Integer elementIndex = a.getInteger(R.styleable.LoggerableElement_element_index, -1);
        // -1 is the absent marker, so an index written as -1 in XML is also treated as absent.
        if (elementIndex.intValue() == -1) elementIndex=null;
        String elementText = a.getString(R.styleable.LoggerableElement_element_text);

        return new LoggerableElement(view, elementType, elementName, elementIndex, elementText);
    }

    public LoggerableElement(View view, String elementType, String elementName, Integer elementIndex, String elementText) {
        this.view = view;
        this.elementType = elementType;
        this.elementName = elementName;
        this.elementIndex = elementIndex;
        this.elementText = elementText;
    }

    /**
     * Overwrites all four values; passing null for type or text lets the class-based fallback
     * apply again.
     */
    public void setParams(String elementType, String elementName, Integer elementIndex, String elementText) {
        this.elementType = elementType;
        this.elementName = elementName;
        this.elementIndex = elementIndex;
        this.elementText = elementText;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public void setElementText(String elementText) {
        this.elementText = elementText;
    }

    /**
     * Package-private hook for the view classes' setOnClickListener overrides. The returned
     * listener passes the clicked view to lsnr and then logs; when lsnr is null it does neither.
     */
    View.OnClickListener getOnClickListener(View.OnClickListener lsnr) {
        return view -> {
            if (lsnr != null) {
                lsnr.onClick(view);
                // Logging follows the user listener, so if lsnr throws, the click is not posted.
                sendToLoggerClick();
            }
        };
    }

    void sendToLoggerClick() {
        // The search starts at this view's parent, so a view that is itself a block is not its own
        // block; the result is null when no ancestor has a block with a type.
        BlockElement parent = LoggerableUtils.getParentWithBlock(this.view);
        App.getRepo().postStatClick(null, this, parent, App.getReferer_screen_info());
    }

    /**
     * An explicit type wins; otherwise the first matching class decides. Order matters: a CheckBox
     * is also a Button, so it must be checked first to report checkbox. E.g. a
     * LinearLayoutLoggerable without element_type reports button, while a TextViewLoggerable
     * reports unknown.
     */
    private String getElementTypeByClass() {
        if (this.elementType != null) return this.elementType;
        if (this.view instanceof TextInputLayoutCustom) return "input";
        if (this.view instanceof EditText) return "input";
        if (this.view instanceof CheckBox) return "checkbox";
        if (this.view instanceof Button) return "button";
        if (this.view instanceof ImageButton) return "button";
        if (this.view instanceof LinearLayout) return "button";
        return "unknown";
    }

    /**
     * An explicit text wins; otherwise a TextInputLayoutCustom gives its hint and a Button its
     * current label, read at call time so label changes are reflected; other views give null.
     */
    private String getElementTextByClass() {
        if (this.elementText != null) return this.elementText;
        if (this.view instanceof TextInputLayoutCustom) return ((TextInputLayoutCustom) this.view).getHint();
        if (this.view instanceof Button) return ((Button) this.view).getText().toString();
        return null;
    }

    private String getElementNameByClass() {
        if (this.elementName != null) return this.elementName;
        return null;
    }

    @Override
    public String getElementType() {
        return getElementTypeByClass();
    }

    @Override
    public String getElementAttribute() {
        return getElementNameByClass();
    }

    @Override
    public Integer getElementIndex() {
        // Stored zero based, reported 1 based: 0 becomes 1, and null stays null.
        return this.elementIndex == null ? null: this.elementIndex + 1; // 1 based
    }

    @Override
    public String getElementText() {
        return getElementTextByClass();
    }
}
