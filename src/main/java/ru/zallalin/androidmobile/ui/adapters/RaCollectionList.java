/*
 * Lists collection items as cards, optionally preceded by a header card built from a separate
 * special element. When a special element is given, every item's adapter position is one more than
 * its array index, and getItemViewType, onCreateViewHolder and onBindViewHolder all rely on
 * isSpecialCard to tell the header from item rows. Child mode, read once from preferences at
 * construction, swaps the header layout and suppresses custom colours, the gradient and genre
 * subtitles. Tapping an item opens its product screen when the context is the cabinet activity.
 */
package ru.zallalin.androidmobile.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.loggerable.FrameLayoutLoggerable;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;

public class RaCollectionList extends RecyclerView.Adapter<RaCollectionList.ViewHolder> {

    private JSONArray jsonArray;
    /**
     * Optional header data; null means no header card and no position shift.
     */
    private JSONObject specialElement;
    private boolean isSpecialCollection;
    private Context context;
    /**
     * Snapshot of the child flag taken at construction; later preference changes do not reach this
     * adapter.
     */
    private boolean isChild;
    /**
     * Hex colour without the leading #, or empty for none; it must not be null, since every bind
     * calls isEmpty on it.
     */
    private String fontColor;

    /**
     * Distinct view type ids; RecyclerView only needs them to differ.
     */
    private static final int SPECIAL_CARD = 642;
    private static final int SIMPLE_CARD = 643;

    public RaCollectionList(JSONArray jsonArray, JSONObject specialElement, String fontColor, Context context) {
        this.jsonArray = jsonArray;
        this.context = context;
        isChild = App.getSp().isChild();
        this.specialElement = specialElement;
        isSpecialCollection = specialElement != null;
        this.fontColor = fontColor;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SPECIAL_CARD) {
            // Both header layouts are wrapped in ViewHolderSpecial, and bindSpecialCard checks
            // each of its views for null before use.
            View view = isChild ? LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_collection_header_card_child, parent, false) : LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_collection_header_card, parent, false);
            return new ViewHolderSpecial(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_collection_card, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (isSpecialCard(position)) {
            bindSpecialCard((ViewHolderSpecial) holder);
        } else {
            // The header card takes the first position, so data items are shifted by one
            bindSimpleCard(holder, specialElement != null ? position - 1 : position);
        }
    }

    /**
     * description, background and backcolor each default to an empty string when missing; an empty
     * background skips the image load and an empty backcolor skips the gradient.
     */
    private void bindSpecialCard(ViewHolderSpecial holder) {
        try {
            String title = specialElement.has("description") ?
                    specialElement.getString("description") : "";
            String imgUrl = specialElement.has("background") ?
                    specialElement.getString("background") : "";
            String backcolor = specialElement.has("backcolor") ?
                    specialElement.getString("backcolor") : "";

            if (holder.txtTitle != null) {
                holder.txtTitle.setText(title);

                if (!fontColor.isEmpty() && !isChild) {
                    // Color.parseColor needs the # prefix, so a fontColor of FF8800 becomes
                    // #FF8800.
                    holder.txtTitle.setTextColor(Color.parseColor("#" + fontColor));
                }
            }

            if (!imgUrl.isEmpty() && holder.img != null) {
                Glide.with(context)
                        .load("https://api.zallalin.ru" + imgUrl)
                        .centerCrop()
                        .placeholder(context.getResources().getDrawable(R.drawable.ic_temp))
                        .error(context.getResources().getDrawable(R.drawable.ic_temp))
                        .into(holder.img);
            }

            if (!backcolor.isEmpty() && !isChild) {
                if (holder.gradient != null) {
                    // The gradient runs from fully transparent white at the top to backcolor at
                    // the bottom.
                    GradientDrawable gd = new GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{0x00FFFFFF, Color.parseColor("#" + backcolor)});
                    gd.setCornerRadius(0f);

                    holder.gradient.setBackground(gd);
                }
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * position here is the array index, already shifted past the header by onBindViewHolder.
     */
    private void bindSimpleCard(ViewHolder holder, final int position) {
        try {
            JSONObject element = jsonArray.getJSONObject(position);
            String title = element.getString("title");
            holder.txtTitle.setText(title);
            // Cleared first so a recycled holder never keeps the previous item's genres when this
            // element has none.
            holder.txtSubtitle.setText("");

            String alias = element.getString("alias");
            JSONArray genresJA = element.has("genres") ? element.getJSONArray("genres") : null;
            // The subtitle is visible only for non-child profiles with at least one genre; its
            // text is still set while hidden.
            holder.txtSubtitle.setVisibility(!isChild && genresJA != null && genresJA.length() > 0 ? View.VISIBLE : View.GONE);
            if (genresJA != null) {
                ArrayList<String> genres = new ArrayList<>();
                for (int i = 0; i < genresJA.length(); i++) {
                    genres.add(genresJA.getJSONObject(i).getString("title"));
                }
                // Genre titles joined with comma and space, e.g. Drama and Comedy give Drama,
                // Comedy.
                holder.txtSubtitle.setText(TextUtils.join(", ", genres));
            }

            // Unlike the header, item text takes fontColor only when a special element exists.
            if (!fontColor.isEmpty() && !isChild && isSpecialCollection) {
                int color = Color.parseColor("#" + fontColor);
                holder.txtTitle.setTextColor(color);
                holder.txtSubtitle.setTextColor(color);
            }

            // Empty when horizontal is missing or its image_15x is JSON null.
            String imgUrl = element.has("horizontal") && !element.getJSONObject("horizontal").isNull("image_15x")
                    ? element.getJSONObject("horizontal").getString("image_15x") : "";

            Glide.with(context).load("https://api.zallalin.ru" + imgUrl).into(holder.img);
            // Tags the card for analytics as a product with its alias and current adapter
            // position.
            holder.mainView.getElement().setParams("product", alias, holder.getAdapterPosition(), null);

        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        // Set outside the try, so the listener is attached even when binding failed; it captures
        // the bind-time array index and re-reads the element on every tap.
        holder.itemView.setOnClickListener(view -> {
            try {
                JSONObject dataToSend = jsonArray.getJSONObject(position);
                String url = dataToSend.getString("url");
                String cls = dataToSend.getString("_cls");
                String raw = dataToSend.toString();
                String alias = dataToSend.getString("alias");
                String id = dataToSend.getString("_id");
                String uId = dataToSend.getString("uid");
                // With any other context the tap has no effect.
                if (context instanceof ActivityCabinet) {
                    ((ActivityCabinet) context).openProductFragment(id, uId, url, cls, alias, raw,
                            false, null, null, null, null);
                }
            } catch (JSONException e) {
                // Tap-time parse failures are only printed, not reported to Crashlytics.
                e.printStackTrace();
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return isSpecialCard(position)
                ? SPECIAL_CARD
                : SIMPLE_CARD;
    }

    /**
     * True only for adapter position 0, and only when a header exists.
     */
    private boolean isSpecialCard(int position) {
        return specialElement != null && position == 0;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, e.g. 5 items plus a special element give 6.
        return jsonArray.length() + (specialElement != null ? 1 : 0);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtTitle;
        TextView txtSubtitle;
        ImageView img;
        FrameLayoutLoggerable mainView;

        public ViewHolder(View view) {
            super(view);
            // The card root must be a FrameLayoutLoggerable, or this cast throws
            // ClassCastException.
            mainView = (FrameLayoutLoggerable) view;
            txtTitle = view.findViewById(R.id.product_title);
            txtSubtitle = view.findViewById(R.id.product_description);
            img = view.findViewById(R.id.product_image);
        }
    }

    /**
     * Its constructor rebinds txtTitle and img to the header's own view ids after the parent
     * constructor has looked up the item ids; mainView is still cast from the root view.
     */
    public static class ViewHolderSpecial extends ViewHolder {
        FrameLayout gradient;

        public ViewHolderSpecial(View view) {
            super(view);
            txtTitle = view.findViewById(R.id.collection_description);
            img = view.findViewById(R.id.collection_image);
            gradient = view.findViewById(R.id.collection_gradient);
        }
    }
}
