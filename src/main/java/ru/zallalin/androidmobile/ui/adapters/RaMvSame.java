/*
 * Lists similar titles with an image, a title and a subtitle of genre names, and opens the product
 * page for the tapped one. Binding reads the item at the bound position, sets analytics parameters
 * on the loggable root and installs a click listener. The listener calls onClick with the holder's
 * current position. onClick re-reads that item and, only inside ActivityCabinet, opens the product
 * fragment with its identifiers and raw JSON. Child mode, read once at construction, hides the
 * subtitle and skips the custom font colour.
 */
package ru.zallalin.androidmobile.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.loggerable.LinearLayoutLoggerable;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;

public class RaMvSame extends RecyclerView.Adapter<RaMvSame.ViewHolder> {

    private JSONArray jsonArray;
    private Context context;
    private String fontColor;

    private boolean isChild;

    public RaMvSame(JSONArray jsonArr, Context _context, String _fontColor) {
        jsonArray = jsonArr;
        context = _context;
        fontColor = _fontColor;

        // Read once, so later changes in child mode reach only adapters created afterwards.
        isChild = App.getSp().isChild();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewtype) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_mv_same, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        try {
            final JSONObject jsonObj = jsonArray.getJSONObject(position);
            String title = jsonObj.getString("title");

            holder.txtTitle.setText(title);

            // description is required even though the genre code below either overwrites this text
            // or hides the view; a missing key ends the bind.
            String desc = jsonObj.getString("description");
            holder.txtSubtitle.setText(desc);

            // genres:
            JSONArray jaGenres = null;
            if (jsonObj.has("genres"))
                jaGenres = jsonObj.getJSONArray("genres");

            // The subtitle is visible only outside child mode and with at least one genre. So
            // whenever it is shown, the genre list has replaced the description.
            holder.txtSubtitle.setVisibility((isChild == false && jaGenres != null && jaGenres.length() > 0) ? View.VISIBLE : View.GONE);

            if (jaGenres != null) {
                ArrayList<String> alGenres = new ArrayList<>();
                // Each genre entry must be an object with a title; for example
                // [{"title":"Drama"},{"title":"Comedy"}] gives "Drama, Comedy", and an empty array
                // gives an empty string.
                for (int i = 0; i < jaGenres.length(); i++) {
                    String genre = jaGenres.getJSONObject(i).getString("title");
                    alGenres.add(genre);
                }
                holder.txtSubtitle.setText(TextUtils.join(", ", alGenres));
            }

            if (isChild == false) {
                // Colours of four characters or fewer are ignored and the layout's colours stay.
                if (fontColor != null && fontColor.length() > 4) {
                    holder.txtTitle.setTextColor(Color.parseColor("#" + fontColor));
                    // Putting 50 before the colour adds an alpha byte (0x50, 80 of 255) to form an
                    // ARGB string: fontColor "FFFFFF" gives "#50FFFFFF", a translucent white.
                    holder.txtSubtitle.setTextColor(Color.parseColor("#50" + fontColor));
                }
            }

            // Without horizontal.image_15x, only the base URL is requested; DATA caches the
            // downloaded source data on disk.
            String pic = "https://api.video-service.example" + (jsonObj.has("horizontal") && !jsonObj.getJSONObject("horizontal").isNull("image_15x") ? jsonObj.getJSONObject("horizontal").getString("image_15x") : "");
            Glide.with(context)
                    .load(pic)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(holder.img);

            String alias = jsonObj.getString("alias");

            // The analytics element type is the literal "product", with the item's alias and the
            // bound position.
            holder.ll_same.getElement().setParams("product", alias, position, null);
            holder.ll_same.setOnClickListener(v -> {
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
            // Any exception, including a missing key, is only printed and the product page is not
            // opened.
            jsonObj = jsonArray.getJSONObject(position);
            String url = jsonObj.getString("url");
            String _cls = jsonObj.getString("_cls");

            String strItemRaw = jsonObj.toString();
            String _id = jsonObj.getString("_id");
            String alias = jsonObj.getString("alias");
            String uid = jsonObj.getString("uid");

            if (context instanceof ActivityCabinet) {
                ((ActivityCabinet) context).openProductFragment(_id, uid, url, _cls, alias, strItemRaw, false, null, null, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Row count equals the array length; an empty array shows nothing.
        return jsonArray.length();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;
        TextView txtSubtitle;
        ImageView img;
        LinearLayoutLoggerable ll_same;

        public ViewHolder(View view) {
            super(view);
            txtTitle = view.findViewById(ru.zallalin.androidkids.R.id.titleTrial);
            txtSubtitle = view.findViewById(R.id.txtSubtitle);
            img = view.findViewById(R.id.img);
            ll_same = view.findViewById(R.id.ll_same);
        }
    }
}
