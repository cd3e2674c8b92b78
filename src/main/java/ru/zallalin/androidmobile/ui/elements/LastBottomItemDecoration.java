/*
 * Adds 24 dp below the item at itemCount − 1, the last adapter item. With a single item, position
 * 0 is also the last and gets the offset.
 */
package ru.zallalin.androidmobile.ui.elements;

import android.content.Context;
import android.graphics.Rect;

/**
 * Отступ снизу у последнего элемента вертикального списка
 */
public class LastBottomItemDecoration extends BaseItemDecoration {

    private final int offset;

    public LastBottomItemDecoration(Context context) {
        offset = dp(context, 24);
    }

    @Override
    protected void setOffsets(Rect outRect, int position, int itemCount) {
        if (position == itemCount - 1)
            outRect.bottom = offset;
    }
}
