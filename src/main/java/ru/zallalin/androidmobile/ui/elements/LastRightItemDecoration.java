/*
 * Adds 16 dp to the right of the item at itemCount − 1, the last item of a horizontal strip. With
 * a single item, that is position 0.
 */
package ru.zallalin.androidmobile.ui.elements;

import android.content.Context;
import android.graphics.Rect;

/**
 * Отступ справа у последнего элемента горизонтальной ленты
 */
public class LastRightItemDecoration extends BaseItemDecoration {

    private final int offset;

    public LastRightItemDecoration(Context context) {
        offset = dp(context, 16);
    }

    @Override
    protected void setOffsets(Rect outRect, int position, int itemCount) {
        if (position == itemCount - 1)
            outRect.right = offset;
    }
}
