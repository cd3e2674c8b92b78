/*
 * Adapter for a list of recently updated or in-progress products, one row per JSON object in the
 * given array. Each bind builds a title (episodes are prefixed with their season title), shows the
 * description, picks an image from a fallback chain and fills a red progress bar. It also tags the
 * image and the row layout with the product's url, type and full JSON, and sets analytics
 * parameters on the row. A tap re-reads the object at the current position and opens the product
 * screen when the context is an ActivityCabinet.
 */
package ru.zallalin.androidmobile.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.loggerable.LinearLayoutLoggerable;
import ru.zallalin.androidmobile.models.view_models.VmActivityCabinet;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;

public class RaSfUpdates extends RecyclerView.Adapter<RaSfUpdates.ViewHolder> {
    private JSONArray jsonArray;
    private VmActivityCabinet vmCabinet;
    private Context context;

    public RaSfUpdates(JSONArray jsonArray, VmActivityCabinet vmCabinet, Context context) {
        this.jsonArray = jsonArray;
        this.vmCabinet = vmCabinet;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rv_item_sf_updates, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // The red tint is set before the try block, so it applies even when the JSON for this row
        // fails to parse.
        holder.pb.setProgressTintList(ColorStateList.valueOf(Color.RED));
        
        try {
            JSONObject obj = jsonArray.getJSONObject(position);

            String cls = obj.getString("_cls");

            String title = obj.getString("title");
            // Only objects whose _cls is "Episode" use a season title. A missing or null
            // season_title leaves it empty, and the title is then used as is.
            String seasonTitle = cls.equals("Episode") && obj.has("season_title") && !obj.isNull("season_title") ? obj.getString("season_title") : "";
            String alias = obj.getString("alias");

            // Example: season_title "Season 2" and title "Pilot" give "Season 2: Pilot".
            if (!seasonTitle.equals("")) title = seasonTitle + ": " + title;


            holder.txtTitle.setText(title);
            String subtitle = obj.has("description") && !obj.isNull("description") ? obj.getString("description")
                    : "";

            holder.txtSubtitle.setText(subtitle);

            // isNull is also true for a missing key. So the horizontal image is tried first, then
            // the thumbnail, and the ic_temp drawable is used when neither has an image_15x.
            if (!obj.isNull("horizontal") && !obj.getJSONObject("horizontal").isNull("image_15x")) {
                Glide.with(context).load("https://api.media-service.example" + obj.getJSONObject("horizontal").getString("image_15x")).into(holder.img);
            } else if (!obj.isNull("thumbnail") && !obj.getJSONObject("thumbnail").isNull("image_15x")) {
                Glide.with(context).load("https://api.media-service.example" + obj.getJSONObject("thumbnail").getString("image_15x")).into(holder.img);
            } else Glide.with(context).load(R.drawable.ic_temp).into(holder.img);

            // The maximum is fixed at 100, so progress is taken as a percentage. A missing
            // progress key throws and skips the tags, analytics and click setup below.
            holder.pb.setMax(100);
            int progress = obj.getInt("progress");
            holder.pb.setProgress(progress);

            // The same url, type and full JSON string are stored on both the image and the row
            // layout, under the product_url, product_type and product_common ids.
            holder.img.setTag(R.id.product_url, obj.getString("url"));
            holder.img.setTag(R.id.product_type, obj.getString("_cls"));
            holder.img.setTag(R.id.product_common, obj.toString());

            holder.ll_startfilm_updates.setTag(R.id.product_url, obj.getString("url"));
            holder.ll_startfilm_updates.setTag(R.id.product_type, obj.getString("_cls"));
            holder.ll_startfilm_updates.setTag(R.id.product_common, obj.toString());

            // Episodes are labelled with the combined season and title string built above. Other
            // types use their alias.
            String eventLabel = cls.equals("Episode") ? title : alias;
            holder.ll_startfilm_updates.getElement().setParams("product", eventLabel, holder.getAdapterPosition(), null);
            
            // The adapter position is read at tap time, so the click follows moved items.
            // NO_POSITION ignores taps during removal or pending layout.
            holder.ll_startfilm_updates.setOnClickListener(view -> {
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    RaSfUpdates.this.onClick(holder.getAdapterPosition());
            });

        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Same lookup as the bind: url, _cls, _id, uid and alias must all exist, or the exception is
     * printed and no screen opens.
     */
    private void onClick(int position)  {
        try {
            JSONObject obj = jsonArray.getJSONObject(position);

            String url = obj.getString("url");
            String cls = obj.getString("_cls");
            String common = obj.toString();
            String _id = obj.getString("_id");
            String uid = obj.getString("uid");
            String alias = obj.getString("alias");

            if (context instanceof ActivityCabinet) {
                ((ActivityCabinet) context).openProductFragment(_id, uid, url, cls, alias, common, true, null, null, null, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows the array length directly, so the caller must notify the adapter
        // after changing the array.
        return jsonArray.length();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtTitle, txtSubtitle;
        ImageView img;
        ProgressBar pb;
        LinearLayoutLoggerable ll_startfilm_updates;

        public ViewHolder(View v) {
            super(v);

            txtTitle = v.findViewById(R.id.titleTrial);
            txtSubtitle = v.findViewById(R.id.txtSubtitle);
            img = v.findViewById(R.id.img);

            ll_startfilm_updates = v.findViewById(R.id.ll_startfilm_updates);

            pb = v.findViewById(R.id.pb);
        }
    }
}
