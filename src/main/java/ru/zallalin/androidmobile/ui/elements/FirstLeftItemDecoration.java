/*
 * Gives the first item of a horizontal strip a 16 dp left inset, converted to pixels once in the
 * constructor. BaseItemDecoration resolves the position and applies one instance per list.
 */
package ru.zallalin.androidmobile.ui.elements;

import android.content.Context;
import android.graphics.Rect;

/**
 * Отступ слева у первого элемента горизонтальной ленты
 */
public class FirstLeftItemDecoration extends BaseItemDecoration {

    private final int offset;

    public FirstLeftItemDecoration(Context context) {
        offset = dp(context, 16);
    }

    @Override
    protected void setOffsets(Rect outRect, int position, int itemCount) {
        if (position == 0)
            outRect.left = offset;
    }
}
