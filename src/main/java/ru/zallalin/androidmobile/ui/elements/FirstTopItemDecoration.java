/*
 * Gives the first list item a 16 dp top inset, converted to pixels once in the constructor.
 * BaseItemDecoration resolves the position and applies one instance per list.
 */
package ru.zallalin.androidmobile.ui.elements;

import android.content.Context;
import android.graphics.Rect;

/**
 * Отступ сверху у первого элемента списка (вкладки без тулбара)
 */
public class FirstTopItemDecoration extends BaseItemDecoration {

    private final int offset;

    public FirstTopItemDecoration(Context context) {
        offset = dp(context, 16);
    }

    @Override
    protected void setOffsets(Rect outRect, int position, int itemCount) {
        if (position == 0)
            outRect.top = offset;
    }
}
