package ru.zallalin.androidmobile.ui.elements;

import android.content.Context;
import android.graphics.Rect;

/**
 * Отступ сверху у первой ленты жанра под тулбаром (у лент свой отступ заголовка)
 */
public class FirstTopItemActionBarGenreDecoration extends BaseItemDecoration {

    private final int offset;

    public FirstTopItemActionBarGenreDecoration(Context context) {
        offset = actionBarHeight(context);
    }

    @Override
    protected void setOffsets(Rect outRect, int position, int itemCount) {
        if (position == 0)
            outRect.top = offset;
    }
}
