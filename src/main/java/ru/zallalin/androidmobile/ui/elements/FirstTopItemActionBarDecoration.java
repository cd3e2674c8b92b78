package ru.zallalin.androidmobile.ui.elements;

import android.content.Context;
import android.graphics.Rect;

/**
 * Отступ сверху у первого элемента списка под тулбаром, который лежит поверх списка
 */
public class FirstTopItemActionBarDecoration extends BaseItemDecoration {

    private final int offset;

    public FirstTopItemActionBarDecoration(Context context) {
        offset = actionBarHeight(context) + dp(context, 8);
    }

    @Override
    protected void setOffsets(Rect outRect, int position, int itemCount) {
        if (position == 0)
            outRect.top = offset;
    }
}
