/*
 * Shows each genre object from a JSON array as a titled, tappable item. A tap parses the object at
 * the item's current position into a Genre and stores it on the shared VmActivityCabinet. It then
 * sets the model's open-screen value to FR_GENRE, so anything observing that value finds the genre
 * already in place. The object's slug serves as the analytics alias.
 */
package ru.zallalin.androidmobile.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.loggerable.LinearLayoutLoggerable;
import ru.zallalin.androidmobile.data.EnumOpenScreen;
import ru.zallalin.androidmobile.data.samples.Genre;
import ru.zallalin.androidmobile.models.view_models.VmActivityCabinet;

public class RaGenres extends RecyclerView.Adapter<RaGenres.ViewHolder> {
    private JSONArray jsonArray;
    /**
     * Clicks write their result into this model instead of opening a screen directly.
     */
    private VmActivityCabinet vmCabinet;

    public RaGenres(JSONArray jsonArray, VmActivityCabinet vmCabinet) {
        this.jsonArray = jsonArray;
        this.vmCabinet = vmCabinet;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public LinearLayoutLoggerable ll_genre;
        public ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.genre);
            ll_genre = itemView.findViewById(R.id.ll_genre);
        }
    }

    @Override
    public RaGenres.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_genre, parent, false);
        return new RaGenres.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RaGenres.ViewHolder holder, int position) {
        try {
            JSONObject currentObject = jsonArray.getJSONObject(position);
            String title = currentObject.getString("title");
            String alias = currentObject.getString("slug");
            holder.textView.setText(title);
            // Tags the item for analytics as a link, with the slug and the title as an extra
            // label.
            holder.ll_genre.getElement().setParams("link", alias, holder.getAdapterPosition(), title);
            holder.ll_genre.setOnClickListener(v -> {
                try {
                    // When a genre item is pressed, open the genre screen for it
                    JSONObject thisObj = jsonArray.getJSONObject(holder.getAdapterPosition());
                    Genre g = Genre.fromJSON(thisObj);
                    // The genre must be assigned before setValue so observers reacting to FR_GENRE
                    // can read it.
                    vmCabinet.genre = g;
                    vmCabinet.enumOpenScreen.setValue(EnumOpenScreen.FR_GENRE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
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
