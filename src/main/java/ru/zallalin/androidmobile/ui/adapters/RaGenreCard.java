/*
 * Shows section cards from a JSON array, each with a title and an optional horizontal image, and
 * opens the product screen when the image is tapped. Binding reads the identification fields up
 * front, so a malformed element fails before any listener is attached. The click handler re-reads
 * the element at the holder's current adapter position. The image view is tagged for analytics as
 * a product element.
 */
package ru.zallalin.androidmobile.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.ElementType;
import ru.zallalin.androidmobile.analytics.loggerable.ImageViewLoggerable;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;

public class RaGenreCard extends RecyclerView.Adapter<RaGenreCard.ViewHolder> {

    private JSONArray jsonArray;
    private Context context;

public RaGenreCard(Context context, JSONArray ja) {
    this.jsonArray = ja;
    this.context = context;
}

    @Override
    public RaGenreCard.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_section_card, null);
        return new RaGenreCard.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RaGenreCard.ViewHolder holder, int position) {
        try {
            JSONObject dataCard = jsonArray.getJSONObject(position);
            // A missing alias, _id, url, _cls or title throws here and skips the rest of the bind,
            // including the click listener.
            String alias = dataCard.getString("alias");
            String id = dataCard.getString("_id");
            String url = dataCard.getString("url");
            String cls = dataCard.getString("_cls");
            String raw = dataCard.toString();
            String title = dataCard.getString("title");
            holder.tvTitle.setText(title);
            String imgUrl = "";
            // A missing horizontal leaves imgUrl empty, while a horizontal without image_15x
            // throws.
            if(jsonArray.getJSONObject(position).has("horizontal")) {
                imgUrl = jsonArray.getJSONObject(position).getJSONObject("horizontal").getString("image_15x");
            }
            // With no image path the load is skipped, so a recycled holder keeps the image it last
            // showed.
            if (imgUrl != null && !imgUrl.equals("")) {
                Glide.with(context).load("https://api.zallalin.ru" + imgUrl)
                        .placeholder(context.getResources().getDrawable(R.drawable.ic_temp))
                        .error(context.getResources().getDrawable(R.drawable.ic_temp))
                        .into(holder.img);
            }
            // Registers the card's analytics parameters with the product type name, the alias and
            // the bind-time position.
            holder.img.getElement().setParams(ElementType.PRODUCT.getNameString(), alias, holder.getAdapterPosition(), null);
            holder.img.setOnClickListener(l -> {
                try {
                    // Uses the adapter position at tap time, so the element matches the row even
                    // after items shift; NO_POSITION (-1) makes getJSONObject throw, and the catch
                    // below absorbs it.
                    JSONObject dataToSend = jsonArray.getJSONObject(holder.getAdapterPosition());
                    String idGot = dataToSend.getString("_id");
                    String alGot = dataToSend.getString("alias");
                    String urlGot = dataToSend.getString("url");
                    String clsGot = dataToSend.getString("_cls");
                    String rawGot = dataToSend.toString();
                    String uId = dataToSend.getString("uid");

                    // The tap is ignored unless the context is the cabinet activity.
                    if (context instanceof ActivityCabinet) {
                        ((ActivityCabinet) context).openProductFragment(idGot, uId, urlGot, clsGot, alGot, rawGot,
                                false, null, null, null, null);
                    }
                } catch (JSONException e) {
                    // Tap-time parse failures are only printed, not sent to Crashlytics.
                    e.printStackTrace();
                }
            });

        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

    /**
     * An inner rather than static class, so each holder keeps a reference to its adapter instance.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTitle;
        private ImageViewLoggerable img;

        public ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            img = itemView.findViewById(R.id.itemImage);
        }
    }
}
