/*
 * Shows search results as a vertical list of sections. Each section object gives a title and an
 * "items" array. The items are shown in a nested horizontal RecyclerView through a new
 * RaSearchResultCard adapter, which gets this adapter's Context and ScreenInfo. The snap helper
 * and item decorations are added only once per holder, so rebinding a recycled row does not add
 * them a second time.
 */
package ru.zallalin.androidmobile.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;

import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;
import ru.zallalin.androidmobile.ui.elements.FirstLeftItemDecoration;
import ru.zallalin.androidmobile.ui.elements.LastRightItemDecoration;
import ru.zallalin.androidmobile.ui.elements.MiddleItemDecoration;
import ru.zallalin.androidmobile.ui.elements.StartSnapHelper;

public class RaSearchResults extends RecyclerView.Adapter<RaSearchResults.ViewHolder> {

    private JSONArray jsonArray;
    private Context context;
    private ScreenInfo screenInfo;

    public RaSearchResults(JSONArray jsonArray, Context context, ScreenInfo screenInfo) {
        this.jsonArray = jsonArray;
        this.context = context;
        this.screenInfo = screenInfo;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_section, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        try {
            String title = jsonArray.getJSONObject(position).getString("title");
            // Upper-cased with the default locale.
            holder.itemTitle.setText(title.toUpperCase());

            JSONArray array = jsonArray.getJSONObject(position).getJSONArray("items");
            // A new child adapter is made on every bind, and setAdapter below replaces the one
            // from the previous row.
            RaSearchResultCard adapter = new RaSearchResultCard(context, array, screenInfo);

            // Nested scrolling is turned off so the horizontal line does not take part in the
            // outer list's nested scrolling.
            holder.rvSectionLine.setNestedScrollingEnabled(false);
            holder.rvSectionLine.setHasFixedSize(true);
            // A new horizontal, non-reversed layout manager is set on every bind.
            LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

            holder.rvSectionLine.setLayoutManager(llm);

            // a recycled holder already has its snap helper and decorations
            if (holder.rvSectionLine.getOnFlingListener() == null) {
                // SnapHelper.attachToRecyclerView throws IllegalStateException when a fling
                // listener is already set, which is why the null check above comes first.
                StartSnapHelper snapHelper = new StartSnapHelper();
                snapHelper.attachToRecyclerView(holder.rvSectionLine);
            }

            // Checking the count stops the three decorations from being added again on each
            // rebind, where their offsets would add up.
            if (holder.rvSectionLine.getItemDecorationCount() == 0) {
                holder.rvSectionLine.addItemDecoration(new MiddleItemDecoration(context));
                holder.rvSectionLine.addItemDecoration(new FirstLeftItemDecoration(context));
                holder.rvSectionLine.addItemDecoration(new LastRightItemDecoration(context));
            }

            // The adapter is set last, after the layout manager, snap helper and decorations are
            // in place.
            holder.rvSectionLine.setAdapter(adapter);
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }


    @Override
    public int getItemCount() {
        return jsonArray.length();
    }


    /**
     * Holds the section title and the nested horizontal list, both looked up once per inflated
     * row.
     */
    public static class ViewHolder  extends RecyclerView.ViewHolder {

        private TextView itemTitle;
        private RecyclerView rvSectionLine;

        public ViewHolder(View itemView) {
            super(itemView);
            itemTitle = itemView.findViewById(R.id.itemTitle);
            rvSectionLine = itemView.findViewById(R.id.rvSectionLine);
        }
    }



}
