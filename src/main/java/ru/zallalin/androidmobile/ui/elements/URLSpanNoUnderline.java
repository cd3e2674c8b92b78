/*
 * Keeps the link styling that URLSpan applies but drops the underline, because updateDrawState
 * clears it after the parent's call.
 */
package ru.zallalin.androidmobile.ui.elements;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * Ссылка в тексте без подчёркивания
 */
public class URLSpanNoUnderline extends URLSpan {

    public URLSpanNoUnderline(String url, Context context) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
