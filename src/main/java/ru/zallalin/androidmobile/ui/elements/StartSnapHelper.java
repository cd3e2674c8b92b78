/*
 * Snaps a scrolled list so an item lines up with the start edge, instead of the centre that
 * LinearSnapHelper uses. findSnapView picks the item to align. calculateDistanceToFinalSnap
 * returns how far to scroll so that item's decorated start meets the start padding.
 * OrientationHelpers are created fresh on each call from the given LayoutManager.
 */
package ru.zallalin.androidmobile.ui.elements;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Прилипание ленты к началу: первая видимая карточка встаёт к левому краю
 */
public class StartSnapHelper extends LinearSnapHelper {

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        // Only the axis the LayoutManager scrolls gets a non-zero distance: out[0] is x and out[1]
        // is y.
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally())
            out[0] = distanceToStart(targetView, getHorizontalHelper(layoutManager));
        if (layoutManager.canScrollVertically())
            out[1] = distanceToStart(targetView, getVerticalHelper(layoutManager));
        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // Other LayoutManagers keep the parent's centre snapping.
        if (!(layoutManager instanceof LinearLayoutManager))
            return super.findSnapView(layoutManager);
        return getStartView((LinearLayoutManager) layoutManager, layoutManager.canScrollHorizontally()
                ? getHorizontalHelper(layoutManager) : getVerticalHelper(layoutManager));
    }

    private int distanceToStart(View targetView, OrientationHelper helper) {
        // A positive result means the item lies past the start, so the list scrolls forward; a
        // negative result scrolls it back. The decorated start includes the offsets added by item
        // decorations.
        return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
    }

    private View getStartView(LinearLayoutManager layoutManager, OrientationHelper helper) {
        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        if (firstPosition == RecyclerView.NO_POSITION)
            return null;
        // лента докручена до конца: не тянуть её назад
        if (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1)
            return null;
        View firstView = layoutManager.findViewByPosition(firstPosition);
        if (firstView == null)
            return null;
        // For example, take a 200 px item whose decorated end is 120 px past the start padding.
        // Since 120 ≥ 100, that item is kept and the list scrolls back 80 px. With only 80 px
        // visible, the next item is chosen instead.
        int visiblePart = helper.getDecoratedEnd(firstView) - helper.getStartAfterPadding();
        if (visiblePart >= helper.getDecoratedMeasurement(firstView) / 2)
            return firstView;
        View nextView = layoutManager.findViewByPosition(firstPosition + 1);
        // Falls back to the first view when the next one has not been laid out.
        return nextView != null ? nextView : firstView;
    }

    // LayoutManager ленты меняется при каждой привязке (RaMain), поэтому помощник не кешируется
    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        return OrientationHelper.createHorizontalHelper(layoutManager);
    }

    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        return OrientationHelper.createVerticalHelper(layoutManager);
    }
}
