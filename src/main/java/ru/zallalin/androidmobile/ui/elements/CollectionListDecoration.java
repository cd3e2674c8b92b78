/*
 * Pads collection cards on the left, right and bottom, and adds top padding only to the first card
 * so the gaps between cards are not doubled. When isSpecial is set, item 0 gets no offsets and the
 * top padding moves to item 1.
 */
package ru.zallalin.androidmobile.ui.elements;

import android.graphics.Rect;

/**
 * Отступы карточек подборки. У особой подборки первая карточка - шапка во всю ширину, без отступов
 */
public class CollectionListDecoration extends BaseItemDecoration {

    private final int padding;
    private final boolean isSpecial;

    public CollectionListDecoration(int padding, boolean isSpecial) {
        this.padding = padding;
        this.isSpecial = isSpecial;
    }

    @Override
    protected void setOffsets(Rect outRect, int position, int itemCount) {
        if (isSpecial && position == 0)
            return;
        outRect.left = padding;
        outRect.right = padding;
        outRect.bottom = padding;
        if (position == (isSpecial ? 1 : 0))
            outRect.top = padding;
    }
}
