package ru.zallalin.androidmobile.ui.elements;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Базовый отступ элементов списка. Отступ одного класса действует на список один раз,
 * даже если его добавили повторно (фрагменты добавляют отступы при каждом ответе сервера)
 */
abstract class BaseItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public final void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (!isFirstOfKind(parent))
            return;
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION)
            position = parent.getChildLayoutPosition(view);
        if (position == RecyclerView.NO_POSITION)
            return;
        setOffsets(outRect, position, state.getItemCount());
    }

    /**
     * Отступы элемента на позиции position из itemCount
     */
    protected abstract void setOffsets(Rect outRect, int position, int itemCount);

    private boolean isFirstOfKind(RecyclerView parent) {
        for (int i = 0; i < parent.getItemDecorationCount(); i++) {
            RecyclerView.ItemDecoration decoration = parent.getItemDecorationAt(i);
            if (decoration.getClass() == getClass())
                return decoration == this;
        }
        return true;
    }

    static int dp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Высота action bar из темы (?attr/actionBarSize), 56dp если тема её не задаёт
     */
    static int actionBarHeight(Context context) {
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, tv, true)
                || context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        return dp(context, 56);
    }
}
