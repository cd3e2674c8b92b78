/*
 * Puts an 8 dp top offset on every item except position 0. This gives n items n − 1 vertical gaps
 * and no extra space above the first item.
 */
package ru.zallalin.androidmobile.ui.elements;

import android.content.Context;
import android.graphics.Rect;

/**
 * Промежуток между элементами вертикального списка
 */
public class MiddleVertItemDecoration extends BaseItemDecoration {

    private final int offset;

    public MiddleVertItemDecoration(Context context) {
        offset = dp(context, 8);
    }

    @Override
    protected void setOffsets(Rect outRect, int position, int itemCount) {
        if (position > 0)
            outRect.top = offset;
    }
}
