/*
 * Shows avatar images whose paths come from a JSON array of strings and lets the user pick one.
 * Binding loads each path from the API host as a circle-cropped image and shows the border only on
 * the item whose path equals the selected one. A tap records the new selection, sends a click
 * statistic and publishes the path to the profile view model. It then rebinds the previously
 * selected row and the newly selected row, so only the new one shows its border.
 */
package ru.zallalin.androidmobile.ui.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.blockable.SampleElement;
import ru.zallalin.androidmobile.models.view_models.VmActivityProfile;

public class RaAvatars extends RecyclerView.Adapter<RaAvatars.ViewHolder> {

    private JSONArray jsonArray;
    private Context context;

    private VmActivityProfile vmProfile;
    /**
     * Path of the chosen avatar; null until the first tap, so no border is shown before that.
     */
    private String imgAvaUrlActive;
    /**
     * Adapter position of the chosen avatar, starting at 0, used to refresh the old row when the
     * choice moves.
     */
    private int activePosition;

    public RaAvatars(JSONArray jsonArray, Context context, VmActivityProfile vmProfile) {
        this.jsonArray = jsonArray;
        this.context = context;
        this.vmProfile = vmProfile;
    }

    @Override
    public RaAvatars.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_avatar, parent, false);
        return new RaAvatars.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RaAvatars.ViewHolder holder, int position) {

        String imgUrl = null;

        try {
            imgUrl = jsonArray.getString(position);
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        // Array entries are server-relative paths appended to the API host; DiskCacheStrategy.DATA
        // keeps the original downloaded bytes on disk.
        Glide.with(context).load("https://api.zallalin.ru" + imgUrl)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .apply(RequestOptions.circleCropTransform())
                .into(holder.imgAva);

        holder.imgAvaBorder.setVisibility(imgAvaUrlActive != null && imgAvaUrlActive.equals(imgUrl) ? View.VISIBLE : View.GONE);

        // Both views carry the path as a tag so the shared click handler can read it back from
        // whichever view was tapped.
        holder.imgAva.setTag(R.id.profile_ava, imgUrl);
        holder.imgAvaBorder.setTag(R.id.profile_ava, imgUrl);

        holder.imgAva.setOnClickListener(v -> {
            setNewImg(holder, v);
        });

        holder.imgAvaBorder.setOnClickListener(v -> {
            setNewImg(holder, v);
        });
    }

    private void setNewImg(ViewHolder holder, View v) {
        // Appending an empty string converts the Object tag to a String.
        imgAvaUrlActive = v.getTag(R.id.profile_ava) + "";

        // --- Analytics ---
        String alias = Uri.parse(imgAvaUrlActive).getLastPathSegment();
        App.getRepo().postStatClick(
                new SampleElement("image", alias, holder.getAdapterPosition()),
                null,
                App.getReferer_screen_info());

        vmProfile.imgUrlNew.postValue(imgAvaUrlActive);

        // Order matters: the old row is refreshed before activePosition is overwritten, then the
        // new row is refreshed, and both rebind against the updated imgAvaUrlActive.
        notifyItemChanged(activePosition);
        activePosition = holder.getAdapterPosition();
        notifyItemChanged(activePosition);
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView imgAva;
        public ImageView imgAvaBorder;

        public ViewHolder(View view) {
            super(view);
            imgAva = view.findViewById(R.id.imgAva);
            imgAvaBorder = view.findViewById(R.id.imgAvaBorder);
        }
    }
}
