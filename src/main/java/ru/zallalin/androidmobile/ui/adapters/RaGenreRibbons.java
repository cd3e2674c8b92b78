/*
 * Renders each JSON object as a titled section whose inner horizontal RecyclerView shows the
 * object's items array through RaGenreCard. Every bind builds a new inner adapter, layout manager
 * and start-gravity snap helper, and reapplies three item decorations. These decorations are
 * created once in the constructor and shared by all rows. Each section is also tagged as a
 * collection block for analytics, under its upper-cased title and its position.
 */
package ru.zallalin.androidmobile.ui.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.crashlytics.android.Crashlytics;
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper;

import org.json.JSONArray;
import org.json.JSONException;

import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.BlockType;
import ru.zallalin.androidmobile.analytics.blockable.LinearLayoutBlock;
import ru.zallalin.androidmobile.ui.elements.FirstLeftItemDecoration;
import ru.zallalin.androidmobile.ui.elements.LastRightItemDecoration;
import ru.zallalin.androidmobile.ui.elements.MiddleItemDecoration;

public class RaGenreRibbons extends RecyclerView.Adapter<RaGenreRibbons.ViewHolder> {
    private Context context;
    private JSONArray jsonArray;
    /**
     * One instance of each decoration serves every row, and the remove-then-add step in
     * onBindViewHolder depends on this shared identity.
     */
    private MiddleItemDecoration middleItemDecoration;
    private FirstLeftItemDecoration firstLeftItemDecoration;
    private LastRightItemDecoration lastRightItemDecoration;

    public RaGenreRibbons(JSONArray jsonArray, Context context) {
        this.jsonArray = jsonArray;
        this.context = context;

        middleItemDecoration = new MiddleItemDecoration(context);
        firstLeftItemDecoration = new FirstLeftItemDecoration(context);
        lastRightItemDecoration = new LastRightItemDecoration(context);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayoutBlock mainView;
        private TextView itemTitle;
        private RecyclerView rvSectionLine;

        public ViewHolder(View itemView) {
            super(itemView);
            mainView = itemView.findViewById(R.id.main_view);
            itemTitle = itemView.findViewById(R.id.itemTitle);
            rvSectionLine = itemView.findViewById(R.id.rvSectionLine);
        }
    }

    @NonNull
    @Override
    public RaGenreRibbons.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_section, parent, false);
        return new RaGenreRibbons.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RaGenreRibbons.ViewHolder holder, int position) {
        try {
            // The upper-cased title is used both as the label and as the analytics block name; a
            // missing title skips the rest of the bind.
            String title = jsonArray.getJSONObject(position).getString("title").toUpperCase();
            holder.itemTitle.setText(title);
            // This local shadows the field and holds only this section's items.
            JSONArray jsonArray = this.jsonArray.getJSONObject(position).getJSONArray("items");
            RaGenreCard raGenreCard = new RaGenreCard(context, jsonArray);

            holder.mainView.setBlock(BlockType.COLLECTION.getNameString(), title, position);
            // The inner list does not take part in nested scrolling with its parent.
            holder.rvSectionLine.setNestedScrollingEnabled(false);
            // Fixed size lets content changes in the inner list skip a full re-measure of the list
            // itself.
            holder.rvSectionLine.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
            holder.rvSectionLine.setLayoutManager(layoutManager);

            SnapHelper start = new GravitySnapHelper(Gravity.START);
            // SnapHelper.attachToRecyclerView throws IllegalStateException when the list already
            // has an OnFlingListener. A recycled row still holds the helper from its previous
            // bind, so the listener must be cleared first.
            holder.rvSectionLine.setOnFlingListener(null);
            start.attachToRecyclerView(holder.rvSectionLine);

            // Removing the shared instances before adding them leaves a recycled row with exactly
            // one of each; removing a decoration that is not present does nothing.
            holder.rvSectionLine.removeItemDecoration(middleItemDecoration);
            holder.rvSectionLine.removeItemDecoration(firstLeftItemDecoration);
            holder.rvSectionLine.removeItemDecoration(lastRightItemDecoration);

            holder.rvSectionLine.addItemDecoration(middleItemDecoration);
            holder.rvSectionLine.addItemDecoration(firstLeftItemDecoration);
            holder.rvSectionLine.addItemDecoration(lastRightItemDecoration);

            holder.rvSectionLine.setAdapter(raGenreCard);
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }
}
