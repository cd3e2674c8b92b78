/*
 * Puts an 8 dp left offset on every item except position 0. This gives n items n − 1 gaps between
 * neighbours and no extra space at the start edge.
 */
package ru.zallalin.androidmobile.ui.elements;

import android.content.Context;
import android.graphics.Rect;

/**
 * Промежуток между элементами горизонтальной ленты
 */
public class MiddleItemDecoration extends BaseItemDecoration {

    private final int offset;

    public MiddleItemDecoration(Context context) {
        offset = dp(context, 8);
    }

    @Override
    protected void setOffsets(Rect outRect, int position, int itemCount) {
        if (position > 0)
            outRect.left = offset;
    }
}
