/*
 * Shows a list of popular search strings from a JSON array of plain strings. Tapping a row sets
 * vmCabinet.setQueryInEditText to that row's string, for whoever observes it.
 */
package ru.zallalin.androidmobile.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;

import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.ElementType;
import ru.zallalin.androidmobile.analytics.loggerable.LinearLayoutLoggerable;
import ru.zallalin.androidmobile.models.view_models.VmActivityCabinet;

public class RaSearchPopular extends RecyclerView.Adapter<RaSearchPopular.ViewHolder> {

    private JSONArray jsonArray;
    private VmActivityCabinet vmCabinet;

    public RaSearchPopular(JSONArray jsonArray, VmActivityCabinet vmCabinet) {
        this.jsonArray = jsonArray;
        this.vmCabinet = vmCabinet;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_popular_search,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        try {
            // If the element cannot be read as a string, the text, analytics params and tag are
            // left unchanged, so a recycled holder keeps the values of its last row.
            String querystring = jsonArray.getString(position);
            holder.searchText.setText(querystring);
            // Logged as a LINK with no id, using the row position and the query text.
            holder.ll_search_text.getElement().setParams(ElementType.LINK.getNameString(), null, position, querystring);
            // The click listener reads the query from this tag, not from the array.
            holder.ll_search_text.setTag(R.id.query, querystring);
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        holder.ll_search_text.setOnClickListener((View view) -> {
            vmCabinet.setQueryInEditText.setValue(view.getTag(R.id.query) + "");
        });

    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

    public static class ViewHolder  extends RecyclerView.ViewHolder {
        public TextView searchText;
        public LinearLayoutLoggerable ll_search_text;

        public ViewHolder(View itemView) {
            super(itemView);
            searchText = itemView.findViewById(R.id.searchText);
            ll_search_text = itemView.findViewById(R.id.llSearchText);
        }
    }

}
