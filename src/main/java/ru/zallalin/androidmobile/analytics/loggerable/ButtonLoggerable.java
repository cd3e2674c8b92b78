/*
 * An AppCompatButton whose clicks are logged: each constructor builds a LoggerableElement from the
 * XML attributes, and setOnClickListener installs a wrapper that runs the given listener and then
 * posts the click.
 */
package ru.zallalin.androidmobile.analytics.loggerable;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class ButtonLoggerable extends AppCompatButton  implements ILoggerable {
    private LoggerableElement lElement;

    public ButtonLoggerable(Context context) {
        super(context);
        lElement = LoggerableElement.fromView(this, context, null);
    }

    public ButtonLoggerable(Context context, AttributeSet attrs) {
        super(context, attrs);
        lElement = LoggerableElement.fromView(this, context, attrs);
    }

    public ButtonLoggerable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        lElement = LoggerableElement.fromView(this, context, attrs);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // A null l installs a wrapper that neither calls anything nor logs the click.
        super.setOnClickListener(lElement.getOnClickListener(l));
    }

    @Override
    public LoggerableElement getElement() {
        return this.lElement;
    }
}
