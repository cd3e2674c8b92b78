/*
 * Binds a JSON array of profile objects to list rows. Each row shows the name and a round avatar,
 * and marks the row whose id equals App.getCurrentProfileId(). The row and its menu button carry
 * the profile id and flags as view tags, and the click handlers read those tags back instead of
 * reading the JSON again. Tapping a row selects that profile through the shared VmActivityCabinet.
 * The popup menu edits or deletes the profile through that view model, and each menu choice also
 * posts a click statistic through App.getRepo().
 */
package ru.zallalin.androidmobile.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.BlockAttribute;
import ru.zallalin.androidmobile.analytics.BlockType;
import ru.zallalin.androidmobile.analytics.ElementAttribute;
import ru.zallalin.androidmobile.analytics.ElementType;
import ru.zallalin.androidmobile.analytics.blockable.BlockElement;
import ru.zallalin.androidmobile.analytics.blockable.SampleElement;
import ru.zallalin.androidmobile.analytics.loggerable.ImageButtonLoggerable;
import ru.zallalin.androidmobile.analytics.loggerable.LinearLayoutLoggerable;
import ru.zallalin.androidmobile.data.EnumOpenScreen;
import ru.zallalin.androidmobile.models.view_models.VmActivityCabinet;

public class RaProfiles extends RecyclerView.Adapter<RaProfiles.ViewHolder> {

    /**
     * Each element is expected to be an object with fullname, avatar, _id, main and child; its
     * length is the item count.
     */
    private JSONArray jsonArray;
    private Context context;
    /**
     * Shared view model that receives the select, edit and delete actions from every row.
     */
    private VmActivityCabinet vmCabinet;

    public RaProfiles(JSONArray array, Context context, VmActivityCabinet vmActivityCabinet) {
        this.jsonArray = array;
        this.context = context;
        this.vmCabinet = vmActivityCabinet;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_profile, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Defaults for a failed read: keys read before the failing one keep their values and the
        // rest stay null or false, so a missing "main" leaves isMain and isChild false and the
        // full menu is used.
        String name = null;
        String ava = null;
        String id = null;
        boolean isMain = false;
        boolean isChild = false;

        try {
            name = jsonArray.getJSONObject(position).getString("fullname");
            ava = jsonArray.getJSONObject(position).getString("avatar");
            id = jsonArray.getJSONObject(position).getString("_id");
            isMain = jsonArray.getJSONObject(position).getBoolean("main");
            isChild = jsonArray.getJSONObject(position).getBoolean("child");
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        holder.txtName.setText(name);

        // The avatar value is a path appended to the content host; DATA keeps the fetched source
        // bytes in Glide's disk cache and circleCropTransform crops the image to a circle.
        String url = "https://content.example" + ava;
        Glide.with(context).load(url)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .apply(RequestOptions.circleCropTransform())
                .into(holder.imgAva);

        //is selected profile
        boolean isSelectedProfile = App.getCurrentProfileId() != null && App.getCurrentProfileId().equals(id);
        // Visibility is set in both cases, because a recycled holder may still show the marker of
        // the row it held before.
        holder.imgAvaSelected.setVisibility(!isSelectedProfile ? View.GONE : View.VISIBLE);

        // The menu handler reads these tags back; the booleans are stored as 1 or 0 and cast back
        // with (int), so the value stored for profile_main must stay an Integer.
        holder.imgMenu.setTag(R.id.profile_id, id);
        holder.imgMenu.setTag(R.id.profile_name, name);
        holder.imgMenu.setTag(R.id.profile_child, isChild ? 1 : 0);
        holder.imgMenu.setTag(R.id.profile_main, isMain ? 1 : 0);

        // The row needs only the id, which its select click reads.
        holder.ll_profile.setTag(R.id.profile_id, id);

        // The listener is replaced on every bind, so it always matches the tags set just above.
        holder.imgMenu.setOnClickListener(view -> {
            PopupMenu popupMenu = new PopupMenu(context, view);
            int intMain = (int) view.getTag(R.id.profile_main);
            // The main profile gets the light menu and other profiles get the full one; the menu
            // resources decide which items each menu shows.
            if(intMain == 1) {
                popupMenu.inflate(R.menu.m_profile_item_light);
            } else {
                popupMenu.inflate(R.menu.m_profile_item_full);
            }

            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.edit_profile:
                        // Concatenating with "" turns the tag object into a String. It is stored
                        // before enumOpenScreen changes, so code that reacts to that value can
                        // already read it.
                        vmCabinet.profile_id = "" + view.getTag(R.id.profile_id);
                        vmCabinet.enumOpenScreen.setValue(EnumOpenScreen.ACT_PROFILE);

                        // Statistic element position is 0 for edit and 1 for delete, and both are
                        // logged under the dropdown block with the menu item's title.
                        App.getRepo().postStatClick(
                                new SampleElement(
                                        ElementType.BUTTON.getNameString(),
                                        ElementAttribute.EDIT_PROFILE.getNameString(),
                                        0,
                                        item.getTitle().toString()
                                ),
                                new BlockElement(BlockType.DROPDOWN.getNameString(), BlockAttribute.PROFILE_CHANGE.getNameString(), null),
                                App.getReferer_screen_info());
                        // Returning true marks the item as handled; ids outside these two fall to
                        // default and return false.
                        return true;
                    case R.id.remove_profile:
                        vmCabinet.deleteProfile(view.getTag(R.id.profile_id) + "");

                        App.getRepo().postStatClick(
                                new SampleElement(
                                        ElementType.BUTTON.getNameString(),
                                        ElementAttribute.DELETE_PROFILE.getNameString(),
                                        1,
                                        item.getTitle().toString()
                                ),
                                new BlockElement(BlockType.DROPDOWN.getNameString(), BlockAttribute.PROFILE_CHANGE.getNameString(), null),
                                App.getReferer_screen_info());
                        return true;
                    default:
                        return false;
                }
            });
            popupMenu.show();
        });

        // The analytics element takes the position at bind time, as given by getAdapterPosition.
        holder.ll_profile.getElement().setParams(ElementType.PROFILE.getNameString(), id, holder.getAdapterPosition(), name);
        holder.ll_profile.setOnClickListener(view -> {
            // The id comes from the tag, not from the JSON, so the click acts on the row as it was
            // last bound.
            String profileId = view.getTag(R.id.profile_id) + "";
            vmCabinet.postProfileSelect(profileId);
        });

    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

    /**
     * Looks up the row's five views once per inflated layout; onBindViewHolder then only fills
     * them.
     */
    public static class ViewHolder  extends RecyclerView.ViewHolder {

        public TextView txtName;
        public ImageView imgAva;
        public ImageView imgAvaSelected;
        public ImageButtonLoggerable imgMenu;
        public LinearLayoutLoggerable ll_profile;

        public ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.name);
            imgAva = itemView.findViewById(R.id.imgAva);
            imgAvaSelected = itemView.findViewById(R.id.imgAvaSelected);
            imgMenu = itemView.findViewById(R.id.imgMenu);
            ll_profile = itemView.findViewById(R.id.ll_profile);
        }
    }

}
