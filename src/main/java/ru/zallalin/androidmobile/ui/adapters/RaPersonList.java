/*
 * Lists a person's works, one row per JSON object, with a title, an image and a "soon" badge for
 * preview items. Binding sets analytics parameters on the row root and installs a click listener.
 * onClick re-reads the item at the holder's current position and, only inside ActivityCabinet,
 * opens the product fragment. Binding errors are sent to Crashlytics, while JSON errors at click
 * time are only written to the log.
 */
package ru.zallalin.androidmobile.ui.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.loggerable.LinearLayoutLoggerable;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;

public class RaPersonList extends RecyclerView.Adapter<RaPersonList.ViewHolder> {

    private JSONArray jsonArray;
    private Context context;

    public RaPersonList(JSONArray jsonArr, Context _context) {
        jsonArray = jsonArr;
        context = _context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewtype) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_human_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        try {
            final JSONObject jsonObj = jsonArray.getJSONObject(position);
            String title = jsonObj.getString("title");
            // Both keys are read before any view is touched, so a missing one leaves this holder's
            // views untouched by this bind.
            String alias = jsonObj.getString("alias");

            holder.txtTitle.setText(title);

            //need to show preview
            boolean is_preview = jsonObj.has("is_preview") && jsonObj.getBoolean("is_preview");
            // is_preview is optional; a missing key counts as false and hides the badge.
            holder.txtSoon.setVisibility(is_preview ? View.VISIBLE : View.GONE);

            // The subtitle is always hidden in this list.
            holder.txtSubtitle.setVisibility(View.GONE);

            // Without horizontal.image_15x, only the base URL is requested. No disk cache strategy
            // is set here, so Glide's default applies.
            String pic = "https://api.video-service.example" + (jsonObj.has("horizontal") && !jsonObj.getJSONObject("horizontal").isNull("image_15x") ? jsonObj.getJSONObject("horizontal").getString("image_15x") : "");
            Glide.with(context).load(pic).into(holder.img);

            holder.ll_startfilm_fav.getElement().setParams("product", alias, position, null);
            holder.ll_startfilm_fav.setOnClickListener(v -> {
                // NO_POSITION means the holder is being removed, so the tap is ignored.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    onClick(holder.getAdapterPosition());
            });
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    private void onClick(int position) {
        JSONObject jsonObj;
        try {
            jsonObj = jsonArray.getJSONObject(position);
            String strItemRaw = jsonObj.toString();

            // _id, uid, url, _cls and alias are all required; a missing one is logged under the
            // RaPersonList tag and nothing opens.
            String _id = jsonObj.getString("_id");
            String uid = jsonObj.getString("uid");
            String url = jsonObj.getString("url");
            String _cls = jsonObj.getString("_cls");
            String alias = jsonObj.getString("alias");

            if (context instanceof ActivityCabinet) {
                ((ActivityCabinet) context).openProductFragment(_id, uid, url, _cls, alias, strItemRaw, false, null, null, null, null);
            }
        } catch (JSONException e) {
            Log.e("RaPersonList", e.getMessage(), e);
        }
    }

    @Override
    public int getItemCount() {
        // Row count equals the array length.
        return jsonArray.length();
    }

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
            // The clickable root is the layout's ll_fav view.
            ll_startfilm_fav = view.findViewById(R.id.ll_fav);
        }
    }
}
