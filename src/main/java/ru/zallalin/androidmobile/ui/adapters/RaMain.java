/*
 * Feeds the main screen list, binding each JSON object either as a banner or as a horizontal
 * section of cards. Objects that have an isBanner key go to bindBanner, which shows the banner
 * image and picks a click handler by bannerType. Every other object goes to bindProduct, which
 * builds a RaMainCard adapter for its items. Both paths share one row layout, so each bind sets
 * the visibility of the banner, title and inner list views that the other path may have changed.
 */
package ru.zallalin.androidmobile.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.BlockAttribute;
import ru.zallalin.androidmobile.analytics.BlockType;
import ru.zallalin.androidmobile.analytics.blockable.LinearLayoutBlock;
import ru.zallalin.androidmobile.analytics.loggerable.ButtonLoggerable;
import ru.zallalin.androidmobile.analytics.loggerable.RelativeLayoutLoggerable;
import ru.zallalin.androidmobile.data.SharedPrefCustom;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.ui.activities.ActivityDocs;
import ru.zallalin.androidmobile.ui.elements.FirstLeftItemDecoration;
import ru.zallalin.androidmobile.ui.elements.LastRightItemDecoration;
import ru.zallalin.androidmobile.ui.elements.MiddleItemDecoration;
import ru.zallalin.androidmobile.ui.elements.StartSnapHelper;
import ru.zallalin.androidmobile.utils.UtilWithoutContext;

public class RaMain extends RecyclerView.Adapter<RaMain.ViewHolder> {
    private Context context;
    private JSONArray jsonArray;
    /**
     * Shared preferences from App, used for cached product payloads and the child flag.
     */
    private SharedPrefCustom sp;
    /**
     * When this is null or empty, change_profile banners are hidden; it is also passed to the
     * change-profile dialog.
     */
    private String profileId;
    private ScreenInfo screenInfo;

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public RaMain(JSONArray jsonArray, Context context, ScreenInfo screenInfo) {
        this.jsonArray = jsonArray;
        this.context = context;
        this.sp = App.getSp();
        this.screenInfo = screenInfo;
    }

    /**
     * Empties and refills the same array instance the constructor received, so any other holder of
     * that instance sees the new content. Removal runs from the end so indices do not shift. If
     * the argument is that same instance, clearing empties it and nothing is copied. An exception
     * is logged and skips the notification.
     */
    public void setData(JSONArray jsonArray) {
        try {
            for (int i = this.jsonArray.length() - 1; i >= 0; i--) {
                this.jsonArray.remove(i);
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                this.jsonArray.put(jsonArray.get(i));
            }
            this.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("setData", e.getMessage(), e);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayoutBlock mainView;
        private ImageView imgBanner;
        private RelativeLayoutLoggerable rlBanner;
        private ButtonLoggerable btnBanner;
        private TextView itemTitle;
        private RecyclerView rvSectionLine;
        /**
         * Created in bindProduct the first time it is needed, then kept with the holder and
         * reattached on later binds.
         */
        public StartSnapHelper snapHelper;

        public ViewHolder(View itemView) {
            super(itemView);
            mainView = itemView.findViewById(R.id.main_view);
            itemTitle = itemView.findViewById(R.id.itemTitle);
            rvSectionLine = itemView.findViewById(R.id.rvSectionLine);
            imgBanner = itemView.findViewById(R.id.imgBanner);
            rlBanner = itemView.findViewById(R.id.rlBanner);
            btnBanner = itemView.findViewById(R.id.btnBanner);
        }

        /**
         * Sets the row's size as well as its visibility: a hidden row becomes 0 by 0, and a shown
         * row gets wrap_content height and match_parent width.
         */
        public void setVisibility(boolean val) {
            RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (val) {
                param.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                param.width = LinearLayout.LayoutParams.MATCH_PARENT;
                itemView.setVisibility(View.VISIBLE);
            } else {
                itemView.setVisibility(View.GONE);
                param.height = 0;
                param.width = 0;
            }
            itemView.setLayoutParams(param);

        }
    }

    @NonNull
    @Override
    public RaMain.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_section, parent, false);
        return new RaMain.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RaMain.ViewHolder holder, int position) {
        try {
            final JSONObject currentObject = jsonArray.getJSONObject(position);
            // The presence of the key decides the path, whatever its value.
            if (currentObject.has("isBanner")) {
                bindBanner(holder, currentObject, position);
            } else {
                bindProduct(holder, currentObject, position);
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    void bindBanner(@NonNull RaMain.ViewHolder holder, @NonNull final JSONObject currentObject, final int position) throws JSONException {
        // bannerBlockName, bannerType, bannerImg and bannerButton are required and throw
        // JSONException when missing; the other banner keys default to an empty string.
        String bannerBlockName = currentObject.getString("bannerBlockName");
        String bannerType = currentObject.getString("bannerType");
        String bannerAction = currentObject.has("bannerAction") ? currentObject.getString("bannerAction") : "";
        String bannerAlias = currentObject.has("bannerAlias") ? currentObject.getString("bannerAlias") : "";
        String bannerImg = currentObject.getString("bannerImg");
        boolean bannerButton = currentObject.getBoolean("bannerButton");
        String bannerTextRus = currentObject.has("bannerTextRus") ? currentObject.getString("bannerTextRus") : "";
        String bannerUrl = currentObject.has("bannerUrl") ? currentObject.getString("bannerUrl") : "";

        View.OnClickListener onClick = null;

        holder.mainView.setBlock(BlockType.BANNER.getNameString(), bannerAlias,
                position);
        // Rows are recycled between banners and sections, so each view's visibility is set
        // explicitly here.
        holder.rlBanner.setVisibility(View.VISIBLE);
        holder.itemTitle.setVisibility(View.GONE);
        holder.rvSectionLine.setVisibility(View.GONE);
        holder.btnBanner.setVisibility(bannerButton ? View.VISIBLE : View.GONE);
        holder.btnBanner.setText(bannerTextRus);

        Glide.with(context)
                .load("https://api.media-service.example" + bannerImg)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(holder.imgBanner);

        // TextUtils.isEmpty treats null as empty, so a change_profile banner shows only after a
        // non-empty profile id has been set.
        if (bannerAction.equals("change_profile")) {
            if (TextUtils.isEmpty(profileId))
                holder.setVisibility(false);
            else
                holder.setVisibility(true);
        } else {
            holder.setVisibility(true);
        }

        // An unrecognised bannerType leaves onClick null. Setting null below then clears any
        // listener left from a previous bind of a recycled row.
        if (bannerType.equals(BlockType.PRODUCT.getNameString()))
            onClick = bindBannerClickProduct(holder, bannerAlias);
        else if (bannerType.equals(BlockType.LINK.getNameString()))
            onClick = bindBannerClickLink(holder, bannerUrl, bannerAlias);
        else if (bannerType.equals(BlockType.COLLECTION.getNameString()))
            onClick = bindBannerClickCollection(holder, bannerAlias);
        else if (bannerType.equals(BlockType.ACTION.getNameString()))
            onClick = bindBannerClickAction(holder, bannerAction);

        holder.mainView.setBlock(BlockType.BANNER.getNameString(), bannerBlockName,
                holder.getAdapterPosition() + 1);

        // The button and the whole banner area share one handler.
        holder.btnBanner.setOnClickListener(onClick);
        holder.rlBanner.setOnClickListener(onClick);
    }

    View.OnClickListener bindBannerClickProduct(@NonNull final RaMain.ViewHolder holder, String bannerAlias) {
        holder.rlBanner.getElement().setParams(BlockType.BANNER.getNameString(), bannerAlias,
                null, null);
        return v -> {
            // The product payload is looked up in preferences under the MD5 of "/mobile/" plus the
            // alias. If nothing is cached, the tap does nothing. The cast below requires the
            // context to be an ActivityCabinet.
            String md5 = UtilWithoutContext.MD5("/mobile/" + bannerAlias);
            String payload = sp.getProductCommon(md5);
            if (payload != null) {
                try {
                    JSONObject jso = new JSONObject(payload);
                    String _id = jso.getString("_id");
                    String uid = jso.getString("uid");
                    String _cls = jso.getString("_cls");
                    String url = jso.getString("url");
                    String alias = jso.getString("alias");

                    ActivityCabinet act = (ActivityCabinet) context;
                    act.openProductFragment(_id, uid, url, _cls, alias, payload, false, null, null, null, null);
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        };
    }

    View.OnClickListener bindBannerClickLink(@NonNull final RaMain.ViewHolder holder, String bannerUrl, String bannerAlias) {
        holder.rlBanner.getElement().setParams(BlockType.BANNER.getNameString(), bannerAlias,
                null, null);

        return v -> {

            // bannerUrl is passed as both the document title and its URL.
            Intent i = new Intent(context, ActivityDocs.class);
            i.putExtra("EX_DOC_TITLE", bannerUrl);
            i.putExtra("EX_DOC_URL", bannerUrl);
            i.putExtra("EX_DOC_FROM_BANNER", true);
            context.startActivity(i);
        };
    }

    View.OnClickListener bindBannerClickCollection(@NonNull final RaMain.ViewHolder holder, String bannerAlias) {
        holder.rlBanner.getElement().setParams(BlockType.COLLECTION.getNameString(), bannerAlias,
                null, null);
        return v -> {
            ((ActivityCabinet) context).openCollectionFragmentByAlias(bannerAlias);
        };
    }

    View.OnClickListener bindBannerClickAction(@NonNull final RaMain.ViewHolder holder, String bannerAction) {
        holder.rlBanner.getElement().setParams(BlockType.COLLECTION.getNameString(), bannerAction,
                null, null);
        return v -> {
            // Only change_profile does anything; any other action value makes the tap do nothing.
            if (bannerAction.equals("change_profile")) {
                if (context instanceof ActivityCabinet) {
                    ActivityCabinet act = (ActivityCabinet) context;
                    act.openDialogChangeProfileToChild(profileId);
                }
            }
        };
    }

    void bindProduct(@NonNull final RaMain.ViewHolder holder, @NonNull final JSONObject currentObject,
                     final int position) throws JSONException {
        // Restores full size, because this row may have been collapsed earlier as a hidden
        // change_profile banner.
        holder.setVisibility(true);
        holder.rlBanner.setVisibility(View.GONE);
        holder.itemTitle.setVisibility(View.VISIBLE);
        holder.rvSectionLine.setVisibility(View.VISIBLE);

        String title = currentObject.getString("title").toUpperCase();
        // A section is a slider when it has a collection key, and uses heroes mode only when
        // product_display_mode equals 1; a value of 0, or no key, means not heroes.
        boolean isSlide = currentObject.has("collection");
        boolean isHeroes = currentObject.has("product_display_mode") &&
                currentObject.getInt("product_display_mode") == 1;

        // Analytics positions are 1-based, so adapter position 0 is reported as 1.
        if (isSlide)
            holder.mainView.setBlock(BlockType.SLIDER.getNameString(), BlockAttribute.COLLECTION.getNameString(),
                    position + 1);
        else
            holder.mainView.setBlock(BlockType.COLLECTION.getNameString(), title,
                    position + 1);

        // Clears any banner button text and visibility left from a previous banner bind of this
        // row.
        holder.btnBanner.setVisibility(View.GONE);
        holder.btnBanner.setText("");

        holder.itemTitle.setText(title);
        holder.itemTitle.setVisibility(isSlide ? View.VISIBLE : View.GONE);
        holder.itemTitle.setVisibility(isHeroes ? View.GONE : View.VISIBLE);

        JSONArray jsonArray = currentObject.getJSONArray("items");
        // Passes the 1-based position, the title, both mode flags, the child flag from preferences
        // and screenInfo to the card adapter.
        RaMainCard raMainCard = new RaMainCard(context, jsonArray, position + 1, title, isHeroes,
                isSlide, sp.isChild(), screenInfo);

        holder.rvSectionLine.setNestedScrollingEnabled(false);
        holder.rvSectionLine.setHasFixedSize(false);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        holder.rvSectionLine.setLayoutManager(layoutManager);

        if (holder.snapHelper == null) {
            holder.snapHelper = new StartSnapHelper();
        }
        holder.snapHelper.attachToRecyclerView(holder.rvSectionLine);

        // Removes every decoration, from the end, before adding fresh instances, so repeated binds
        // of a recycled row do not stack spacing.
        int decorCount = holder.rvSectionLine.getItemDecorationCount();
        if (decorCount != 0) {
            for (int i = decorCount - 1; i >= 0; i--) {
                holder.rvSectionLine.removeItemDecorationAt(i);
            }
        }
        holder.rvSectionLine.addItemDecoration(new MiddleItemDecoration(context));
        holder.rvSectionLine.addItemDecoration(new FirstLeftItemDecoration(context));
        holder.rvSectionLine.addItemDecoration(new LastRightItemDecoration(context));

        holder.rvSectionLine.setAdapter(raMainCard);
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }
}
