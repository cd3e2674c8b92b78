/*
 * Binds each object of a JSON array to a genre-list row showing its title, a "soon" label for
 * previews and its horizontal image loaded with Glide. Tapping a row re-reads the object at the
 * row's current position and passes its identifiers and full JSON to ActivityCabinet to open a
 * product screen. The array is read by reference on every bind, count and click, so its length and
 * order must match what the adapter has been told.
 */
package ru.zallalin.androidmobile.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.loggerable.LinearLayoutLoggerable;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;

public class RaGenreList extends RecyclerView.Adapter<RaGenreList.ViewHolder> {
    /**
     * Used for Glide and for opening the product; a click does nothing unless this is an
     * ActivityCabinet.
     */
    private Context context;
    private JSONArray jsonArray;

    public RaGenreList(JSONArray jsonArray, Context context) {
        this.jsonArray = jsonArray;
        this.context = context;
    }

    /**
     * Holds the row's views, looked up once when the row is inflated and reused on every rebind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;
        TextView txtSubtitle;
        TextView txtSoon;
        ImageView img;
        ImageView imgPlay;
        LinearLayoutLoggerable ll_startfilm_fav;

        public ViewHolder(View view) {
            super(view);
            txtTitle = view.findViewById(ru.zallalin.androidkids.R.id.titleTrial);
            txtSubtitle = view.findViewById(R.id.txtSubtitle);
            txtSoon = view.findViewById(R.id.txtSoon);
            img = view.findViewById(R.id.img);
            imgPlay = view.findViewById(R.id.imgPlay);
            ll_startfilm_fav = view.findViewById(R.id.ll_fav);
        }
    }

    @NonNull
    @Override
    public RaGenreList.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_genre_list, parent, false);
        return new RaGenreList.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RaGenreList.ViewHolder holder, final int position) {
        try {
            // A missing title or alias throws JSONException and ends this bind, so the row's other
            // views keep what they were last bound with.
            JSONObject currentObject = jsonArray.getJSONObject(position);

            String title = currentObject.getString("title");
            holder.txtTitle.setText(title);

            String alias = currentObject.getString("alias");

            // is_preview is optional; when it is absent, the value is false and the "soon" label
            // is hidden.
            final boolean isPreview = currentObject.has("is_preview") && currentObject.getBoolean("is_preview");

            holder.txtSoon.setVisibility(isPreview ? View.VISIBLE : View.GONE);

            String urlImg = "";
            // The subtitle is hidden for every row in this list.
            holder.txtSubtitle.setVisibility(View.GONE);

            // image_15x is read only when both the horizontal object and that key are non-null;
            // otherwise urlImg stays empty.
            if (!currentObject.isNull("horizontal") && !currentObject.getJSONObject("horizontal").isNull("image_15x")) {
                JSONObject horizontalJso = currentObject.getJSONObject("horizontal");
                urlImg = horizontalJso.getString("image_15x");
            }

            // The image path is relative and is appended to a fixed host; DATA keeps the fetched
            // source bytes in Glide's disk cache.
            Glide.with(context)
                    .load("https://api.media-service.example" + urlImg)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(holder.img);

            // Tags the tap target for analytics as a product, with its alias and the row's
            // position at bind time.
            holder.ll_startfilm_fav.getElement().setParams("product", alias, holder.getAdapterPosition(), null);

            // The position is read when the tap happens, not captured at bind, so a row that has
            // moved since binding still opens its current item.
            holder.ll_startfilm_fav.setOnClickListener(v -> {
                int adapterPosition = holder.getAdapterPosition();
                // check if item still exists
                if(adapterPosition != RecyclerView.NO_POSITION) {
                    onProductClick(adapterPosition);
                }
            });

        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Reads url, _cls, alias, _id and uid from the object and uses the object's whole JSON text as
     * the payload. On a JSONException, fields read before the failing key keep their values, the
     * rest stay null, and the activity is still called.
     */
    private void onProductClick(int position) {
        String url = null;
        String cls = null;
        String payload = null;
        String alias = null;
        String _id = null;
        String uid = null;

        try {
            JSONObject currentObject = jsonArray.getJSONObject(position);

            url = currentObject.getString("url");
            cls = currentObject.getString("_cls");
            payload = currentObject.toString();
            alias = currentObject.getString("alias");
            // the id is kept only when the uid is present as well
            String id = currentObject.getString("_id");
            uid = currentObject.getString("uid");
            _id = id;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The trailing false and four nulls are passed through unchanged.
        if (context instanceof ActivityCabinet) {
            ActivityCabinet act = (ActivityCabinet) context;
            act.openProductFragment(_id, uid, url, cls, alias, payload, false, null, null, null, null);
        }
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }
}
