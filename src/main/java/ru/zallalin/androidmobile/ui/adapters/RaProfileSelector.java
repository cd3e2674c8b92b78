/*
 * Shows the available profiles as circular avatars with names and switches to the tapped profile
 * through the cabinet view model. Each bind stores the profile _id as a view tag, and the click
 * listener reads the id from that tag. The id is therefore the one last bound into that holder,
 * not one captured in the listener. A tap first asks the view model to pop the back stack and then
 * posts the profile selection.
 */
package ru.zallalin.androidmobile.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;

import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.ElementType;
import ru.zallalin.androidmobile.analytics.loggerable.ImageViewLoggerable;
import ru.zallalin.androidmobile.models.view_models.VmActivityCabinet;

public class RaProfileSelector extends RecyclerView.Adapter<RaProfileSelector.ViewHolder> {

    private JSONArray jsonArray;
    private Context context;
    private VmActivityCabinet vmCabinet;

    public RaProfileSelector(JSONArray jsonArr, Context _context, VmActivityCabinet vmCabinet) {
        jsonArray = jsonArr;
        context = _context;
        this.vmCabinet = vmCabinet;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewtype) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_profile_circle, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            // fullname, avatar and _id are each required; a missing one is sent to Crashlytics and
            // stops the bind.
            String name = jsonArray.getJSONObject(position).getString("fullname");
            holder.txtProfileName.setText(name);

            String photo = jsonArray.getJSONObject(position).getString("avatar");
            String id = jsonArray.getJSONObject(position).getString("_id");
            holder.imgAva.setTag(R.id.profile_id, id);
            // avatar is a path appended to the fixed base URL, and circleCropTransform crops the
            // image to a circle.
            Glide.with(context).load("https://api.video-service.example" + photo)
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.imgAva);
            // Analytics uses the profile id as the element id and the name as its label.
            holder.imgAva.getElement().setParams(ElementType.PROFILE.getNameString(), id, holder.getAdapterPosition(), name);
            holder.imgAva.setOnClickListener(v -> {
                // Concatenating with "" turns the tag into a String, so an unset tag would become
                // "null".
                String profile_id = "" + v.getTag(R.id.profile_id);
                // The back-stack pop is requested before the selection is posted.
                vmCabinet.needToPopBackStack.postValue(true);
                vmCabinet.postProfileSelect(profile_id);
            });
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }


    @Override
    public int getItemCount() {
        // One avatar per array element.
        return jsonArray.length();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageViewLoggerable imgAva;
        public TextView txtProfileName;

        public ViewHolder(View view) {
            super(view);
            imgAva = view.findViewById(R.id.imgAva);
            txtProfileName = view.findViewById(R.id.txtProfileName);
        }

    }
}
