/*
 * Binds each JSON object of a section array to a card, choosing one of four layouts from the hero,
 * collection and child flags. onCreateViewHolder picks the layout, which is the same for every row
 * of one adapter. onBindViewHolder fills the title and image, sets analytics parameters on the
 * card's loggable root and installs a click listener. The listener re-reads the item at the
 * holder's current adapter position and, when the context is an ActivityCabinet, opens either a
 * collection or a product fragment. A JSONException during binding is reported to Crashlytics and
 * ends that bind, so the remaining steps are not done.
 */
package ru.zallalin.androidmobile.ui.adapters;

import android.content.Context;
import android.graphics.Color;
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
import ru.zallalin.androidmobile.analytics.BlockType;
import ru.zallalin.androidmobile.analytics.loggerable.LinearLayoutLoggerable;
import ru.zallalin.androidmobile.data.samples.Collection;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;

public class RaMainCard extends RecyclerView.Adapter<RaMainCard.ViewHolder> {

    private JSONArray jsonArray;
    private Context context;
    private int sectionPosition;
    private String sectionTitle;
    private boolean isHeroes;
    private boolean isCollection;
    private boolean isChild;

    private ScreenInfo screenInfo;

    public RaMainCard(Context _context, JSONArray jsonArr, int sectionPos, String sectionTitle, boolean isHero, boolean isCollection, boolean _isChild, ScreenInfo screenInfo) {
        jsonArray = jsonArr;
        context = _context;
        sectionPosition = sectionPos;
        this.sectionTitle = sectionTitle;
        isHeroes = isHero;
        this.isCollection = isCollection;
        this.isChild = _isChild;
        this.screenInfo = screenInfo;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewtype) {
        // The collection flag overrides the hero choice, so with isCollection true the circle
        // layout is never used and isChild picks between the two collection layouts. Binding still
        // branches on isHeroes, so a hero collection gets hero images in a collection layout.
        int layout = isHeroes ? R.layout.rv_item_section_card_circle : R.layout.rv_item_section_card;
        if (isCollection) {
            layout = isChild ? R.layout.rv_item_section_card_collection_child : R.layout.rv_item_section_card_collection;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        try {
            // getJSONObject and getString throw JSONException for a missing index or key, which
            // jumps to the catch at the end; a card without "title" has nothing bound.
            final JSONObject jsonObj = jsonArray.getJSONObject(position);
            holder.tvTitle.setText(jsonObj.getString("title"));

            if (isHeroes) {
                // The hero image is used only when "character" exists, is not JSON null and has a
                // non-null photo_app_section; otherwise the ic_temp drawable itself is loaded.
                if (jsonObj.has("character") && !jsonObj.isNull("character") && !jsonObj.getJSONObject("character").isNull("photo_app_section")) {
                    // The relative photo path is appended to the fixed base URL, and ic_temp is
                    // shown while loading and when the load fails.
                    Glide.with(context).load("https://api.video-service.example" + jsonObj.getJSONObject("character").getString("photo_app_section")).placeholder(context.getResources().getDrawable(R.drawable.ic_temp)).error(context.getResources().getDrawable(R.drawable.ic_temp)).into(holder.img);

                    // back_light is a hex colour without the leading '#', for example "FF8800"
                    // becomes "#FF8800"; an empty string clears the background. A missing
                    // back_light key throws after the image request has already started.
                    String bgColor = jsonObj.getJSONObject("character").getString("back_light");

                    if (bgColor.length() > 0) {
                        holder.vBg.setBackgroundColor(Color.parseColor("#" + bgColor));
                    } else holder.vBg.setBackground(null);
                } else Glide.with(context).load(R.drawable.ic_temp).into(holder.img);
            } else {
                // isNull is true both for a missing key and for JSON null, so "horizontal" needs
                // no separate has check. The same base URL and placeholder rules apply here.
                if (!jsonObj.isNull("horizontal") && !jsonObj.getJSONObject("horizontal").isNull("image_15x"))
                    Glide.with(context).load("https://api.video-service.example" + jsonObj.getJSONObject("horizontal").getString("image_15x")).placeholder(context.getResources().getDrawable(R.drawable.ic_temp)).error(context.getResources().getDrawable(R.drawable.ic_temp)).into(holder.img);
                else Glide.with(context).load(R.drawable.ic_temp).into(holder.img);
            }

            if (isCollection) {
                // This Collection is built from the bound object only to get its alias for
                // analytics; the click builds a fresh one from the current position.
                Collection collection = new Collection(jsonObj);
                holder.mainView.getElement().setParams(BlockType.COLLECTION.getNameString(), collection.alias, position, null);
                holder.mainView.setOnClickListener(view -> {
                    // The position is read at click time instead of capturing the bind position,
                    // so a moved item still opens its own entry. NO_POSITION, for a holder being
                    // removed, ignores the tap.
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        try {
                            Collection selected = new Collection(jsonArray.getJSONObject(adapterPosition));
                            // Navigation happens only when the context is ActivityCabinet; with
                            // any other context the tap does nothing.
                            if (context instanceof ActivityCabinet) {
                                ((ActivityCabinet) context).openCollectionFragment(selected);
                            }
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // alias is read before the listener is set, so an item without alias gets no click
                // listener from this bind.
                String alias = jsonObj.getString("alias");
                holder.mainView.getElement().setParams(BlockType.PRODUCT.getNameString(), alias, position, null);
                holder.mainView.setOnClickListener(view -> {
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        try {
                            JSONObject item = jsonArray.getJSONObject(adapterPosition);
                            // url, _cls, _id, alias and uid are all required: a missing one
                            // throws, is logged to Crashlytics and the product is not opened. The
                            // full item JSON is also passed along as a string.
                            String url = item.getString("url");
                            String _cls = item.getString("_cls");
                            String _id = item.getString("_id");
                            String strItemRaw = item.toString();
                            String alias1 = item.getString("alias");
                            String uid = item.getString("uid");

                            if (context instanceof ActivityCabinet) {
                                ((ActivityCabinet) context).openProductFragment(_id, uid, url, _cls, alias1, strItemRaw, false, null, null, null, null);
                            }
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                        }
                    }
                });
            }

        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // One card per array element; an empty array shows no cards.
        return jsonArray.length();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle;
        private ImageView img;
        private LinearLayoutLoggerable mainView;
        private View vBg;

        public ViewHolder(View view) {
            super(view);
            mainView = view.findViewById(R.id.main_view);
            tvTitle = view.findViewById(R.id.tvTitle);
            img = view.findViewById(R.id.itemImage);
            // vBg is only written by the hero branch of onBindViewHolder.
            vBg = view.findViewById(R.id.vBg);
        }
    }
}
