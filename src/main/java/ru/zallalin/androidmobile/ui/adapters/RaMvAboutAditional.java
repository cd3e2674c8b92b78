/*
 * Shows a list of additional videos, each with a title and a packshot image, and starts playback
 * of the tapped one through the cabinet view model. The child-mode flag and the font colour are
 * fixed when the adapter is created, and binding applies the colour only outside child mode. A tap
 * re-reads the item at the holder's current position, hands its video_src to the view model and
 * posts a start-play statistic with the item's uid and the bound title.
 */
package ru.zallalin.androidmobile.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.ElementType;
import ru.zallalin.androidmobile.analytics.blockable.SampleElement;
import ru.zallalin.androidmobile.analytics.loggerable.LoggerableUtils;
import ru.zallalin.androidmobile.models.view_models.VmActivityCabinet;

public class RaMvAboutAditional extends RecyclerView.Adapter<RaMvAboutAditional.ViewHolder> {

    private JSONArray jsonArray;
    private Context context;
    private String fontColor;
    private boolean isChild;
    private VmActivityCabinet vmCabinet;

    public RaMvAboutAditional(JSONArray jsonArr, Context _context, String _fontColor, VmActivityCabinet vmCabinet) {
        jsonArray = jsonArr;
        context = _context;
        fontColor = _fontColor;
        this.vmCabinet = vmCabinet;

        // Child mode is read once here, so a later change applies only to adapters created
        // afterwards.
        isChild = App.getSp().isChild();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewtype) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_about_aditional, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        try {
            final JSONObject jsonObj = jsonArray.getJSONObject(position);
            String title = jsonObj.getString("title");

            holder.txtTitle.setText(title);

            if (isChild == false) {
                // The colour is a hex string without '#'. Strings of four characters or fewer are
                // ignored and the layout's colour stays; "FFFFFF" is applied as "#FFFFFF".
                if (fontColor != null && fontColor.length() > 4) {
                    holder.txtTitle.setTextColor(Color.parseColor("#" + fontColor));
                }
            }
            // When packshot.image_15x is absent, only the base URL is requested. The DATA strategy
            // caches the downloaded source data on disk.
            String pic = "https://api.video-service.example" + (jsonObj.has("packshot") && !jsonObj.getJSONObject("packshot").isNull("image_15x") ? jsonObj.getJSONObject("packshot").getString("image_15x") : "");
            Glide.with(context)
                    .load(pic)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(holder.img);

            holder.ll_same.setOnClickListener(v -> {
                // NO_POSITION means the holder is being removed, so the tap is ignored.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    try {
                        JSONObject item = jsonArray.getJSONObject(holder.getAdapterPosition());
                        // video_src and uid are both read before anything is triggered. If either
                        // key is missing, playback and the statistic are skipped and only the
                        // stack trace is printed.
                        String video_src = item.getString("video_src");
                        String stringUid = item.getString("uid");
                        vmCabinet.needToStartPlayerForAdditional.setValue(video_src);
                        // The element label is the title captured at bind time, while its position
                        // is the holder's current one.
                        SampleElement element = new SampleElement(ElementType.PRODUCT.getNameString(), null, holder.getAdapterPosition(), title);
                        App.getRepo().postStatClickStartPlay("Additional", stringUid, element, LoggerableUtils.getParentWithBlock(v), App.getReferer_screen_info());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Row count equals the array length.
        return jsonArray.length();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;
        ImageView img;
        LinearLayout ll_same;

        public ViewHolder(View view) {
            super(view);
            // The title id is resolved through the ru.zallalin.androidkids R class, not this
            // package's R.
            txtTitle = view.findViewById(ru.zallalin.androidkids.R.id.titleTrial);
            img = view.findViewById(R.id.img);
            ll_same = view.findViewById(R.id.ll_same);
        }
    }
}
