/*
 * Adapter that shows a list of favourite products, one row per JSON object in the array passed to
 * the constructor. Binding fills the title, switches between a "soon" label and a play icon from
 * the is_preview flag, joins genre titles into a subtitle, loads a horizontal image with Glide and
 * tags the row for analytics. A tap on a row reads the same JSON object again and, when the
 * context is an ActivityCabinet, opens that product's screen.
 */
package ru.zallalin.androidmobile.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.loggerable.LinearLayoutLoggerable;
import ru.zallalin.androidmobile.models.view_models.VmActivityCabinet;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;

/**
 * The array is read both on bind and on click, so the rows and the click targets always come from
 * the same data at the same index.
 */
public class RaSfFavorites extends RecyclerView.Adapter<RaSfFavorites.ViewHolder> {
    private JSONArray jsonArray;
    private VmActivityCabinet vmCabinet;
    private Context context;

    public RaSfFavorites(JSONArray jsonArray, VmActivityCabinet vmCabinet, Context context) {
        this.jsonArray = jsonArray;
        this.vmCabinet = vmCabinet;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rv_item_sf_fav, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        String genresStr = "";

        boolean is_preview = false;

        // Any missing required key, such as title or alias, throws and skips every later step for
        // this row, so a recycled holder can keep views from its previous item.
        try {
            JSONObject obj = jsonArray.getJSONObject(position);
            holder.txtTitle.setText(obj.getString("title"));

            // A missing is_preview counts as false, which shows the play icon and hides the "soon"
            // label.
            is_preview = obj.has("is_preview") && obj.getBoolean("is_preview");
            holder.txtSoon.setVisibility(is_preview ? View.VISIBLE : View.GONE);
            holder.imgPlay.setVisibility(is_preview ? View.GONE : View.VISIBLE);

            JSONArray genres = obj.has("genres") ? obj.getJSONArray("genres") : null;
            if (genres != null) {
                // Genre parsing has its own try, so a bad genre list only clears the subtitle and
                // the rest of the row still binds. Entries without a title are skipped:
                // [{"title":"Drama"},{"id":1},{"title":"Comedy"}] gives "Drama, Comedy".
                try {
                    ArrayList<String> strGenres = new ArrayList<>();
                    for (int k = 0; k < genres.length(); k++) {
                        if(genres.getJSONObject(k).has("title")) {
                            strGenres.add(genres.getJSONObject(k).getString("title"));
                        }
                    }
                    if (strGenres.size() > 0)
                        genresStr = TextUtils.join(", ", strGenres);
                }catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
            // The subtitle is hidden when no genre title was collected, and that also covers a
            // missing genres key.
            holder.txtSubtitle.setVisibility(genresStr.equals("") ? View.GONE : View.VISIBLE);
            holder.txtSubtitle.setText(genresStr);


            // The image path from horizontal.image_15x is added to the fixed host. When that path
            // is absent, only the host itself is passed to Glide.
            Glide.with(context).load("https://api.media-service.example"
                    + (obj.has("horizontal") && !obj.getJSONObject("horizontal").isNull("image_15x") ? obj.getJSONObject("horizontal").getString("image_15x")
                    : "")).into(holder.img);

            String eventLabel = obj.getString("alias");
            holder.ll_startfilm_fav.getElement().setParams("product", eventLabel, position, null);

            // The position is read when the tap happens, not captured at bind time, so the click
            // follows the item if it has moved. NO_POSITION, given while the holder is being
            // removed or the layout is pending, ignores the tap.
            holder.ll_startfilm_fav.setOnClickListener(view -> {
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    RaSfFavorites.this.onClick(holder.getAdapterPosition());
            });

        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

    }

    /**
     * Needs url, _cls, _id, alias and uid. If any of them is missing, the JSONException is only
     * printed and nothing opens. The whole object is also passed as a string.
     */
    private void onClick(int position)  {
        try {
            JSONObject obj = jsonArray.getJSONObject(position);

            String url = obj.getString("url");
            String cls = obj.getString("_cls");
            String common = obj.toString();
            String _id = obj.getString("_id");
            String alias = obj.getString("alias");
            String uid = obj.getString("uid");

            if (context instanceof ActivityCabinet) {
                ((ActivityCabinet) context).openProductFragment(_id, uid, url, cls, alias, common, true, null, null, null, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtTitle, txtSubtitle, txtSoon;
        ImageView img, imgPlay;
        LinearLayoutLoggerable ll_startfilm_fav;

        public ViewHolder(View v) {
            super(v);

            txtTitle = v.findViewById(R.id.titleTrial);
            txtSubtitle = v.findViewById(R.id.txtSubtitle);
            txtSoon = v.findViewById(R.id.txtSoon);
            img = v.findViewById(R.id.img);
            imgPlay = v.findViewById(R.id.imgPlay);

            ll_startfilm_fav = v.findViewById(R.id.ll_fav);
        }
    }
}
