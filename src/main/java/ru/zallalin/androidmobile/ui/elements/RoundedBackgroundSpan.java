/*
 * Draws a span of text at its own size on a filled, pill-shaped background, set off from the
 * preceding text by a small left margin. getSize reserves the width while keeping the line height
 * of the surrounding text. draw then paints the rounded rectangle and the text inside it. Both
 * methods work on a copy of the line's Paint that spanPaint resizes to textSize.
 */
package ru.zallalin.androidmobile.ui.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

/**
 * Текст на скруглённой плашке (ссылка "подробнее" / "свернуть" в описании фильма)
 */
public class RoundedBackgroundSpan extends ReplacementSpan {

    private final int backgroundColor;
    private final int textColor;
    private final float textSize;
    private final float paddingHorizontal;
    private final float paddingVertical;
    private final float marginLeft;

    public RoundedBackgroundSpan(@ColorInt int backgroundColor, @ColorInt int textColor, float textSize, Context context) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.textSize = textSize;
        float density = context.getResources().getDisplayMetrics().density;
        // The padding and margin are fixed dp values converted to pixels once. At density 2, they
        // come to 16, 4 and 8 px.
        paddingHorizontal = 8 * density;
        paddingVertical = 2 * density;
        marginLeft = 4 * density;
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Copying the line's own metrics into fm keeps a larger span text size from making the
        // line taller.
        if (fm != null) {
            // высота строки как у остального текста
            Paint.FontMetricsInt lineFm = paint.getFontMetricsInt();
            fm.ascent = lineFm.ascent;
            fm.descent = lineFm.descent;
            fm.top = lineFm.top;
            fm.bottom = lineFm.bottom;
            fm.leading = lineFm.leading;
        }
        // The width is the margin plus the text width plus both paddings. At density 2 with 60 px
        // of text, that is 8 + 60 + 32 = 100.
        return Math.round(marginLeft + spanPaint(paint).measureText(text, start, end) + 2 * paddingHorizontal);
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        Paint spanPaint = spanPaint(paint);
        float textWidth = spanPaint.measureText(text, start, end);
        Paint.FontMetrics spanFm = spanPaint.getFontMetrics();

        float left = x + marginLeft;
        // The plate reaches paddingVertical beyond the span font's ascent and descent around
        // baseline y. It is clamped to the line's top and bottom so it never spills into
        // neighbouring lines.
        RectF rect = new RectF(left, Math.max(top, y + spanFm.ascent - paddingVertical),
                left + textWidth + 2 * paddingHorizontal, Math.min(bottom, y + spanFm.descent + paddingVertical));
        // Using half the height as the radius makes both ends fully round.
        float radius = rect.height() / 2;

        spanPaint.setStyle(Paint.Style.FILL);
        spanPaint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, radius, radius, spanPaint);
        spanPaint.setColor(textColor);
        // The copied paint can carry the line's underline flag, and clearing it keeps the text on
        // the plate un-underlined.
        spanPaint.setUnderlineText(false);
        canvas.drawText(text, start, end, left + paddingHorizontal, y, spanPaint);
    }

    private Paint spanPaint(Paint paint) {
        // Working on a copy leaves the caller's Paint unchanged for the rest of the line.
        Paint spanPaint = new Paint(paint);
        spanPaint.setTextSize(textSize);
        return spanPaint;
    }
}
