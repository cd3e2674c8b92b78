/*
 * A RelativeLayout whose clicks are reported to analytics. Each constructor attaches a
 * LoggerableElement read from this view's XML attributes, and setOnClickListener replaces the
 * listener with a wrapper that calls it and then posts the click with the nearest enclosing block.
 * A RelativeLayout matches none of the element's class checks, so an unset type reads as unknown.
 */
package ru.zallalin.androidmobile.analytics.loggerable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeLayoutLoggerable extends RelativeLayout  implements ILoggerable {
    private LoggerableElement lElement;

    public RelativeLayoutLoggerable(Context context) {
        super(context);
        lElement = LoggerableElement.fromView(this, context, null);
    }

    public RelativeLayoutLoggerable(Context context, AttributeSet attrs) {
        super(context, attrs);
        lElement = LoggerableElement.fromView(this, context, attrs);
    }

    public RelativeLayoutLoggerable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        lElement = LoggerableElement.fromView(this, context, attrs);
    }

    public RelativeLayoutLoggerable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        lElement = LoggerableElement.fromView(this, context, attrs);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // A null l still installs a wrapper, which then does nothing.
        super.setOnClickListener(lElement.getOnClickListener(l));
    }

    @Override
    public LoggerableElement getElement() {
        return this.lElement;
    }
}
