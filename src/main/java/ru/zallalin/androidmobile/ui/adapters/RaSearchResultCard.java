/*
 * Binds one horizontal line of product cards from a JSON array of product objects. Each card shows
 * the title and an image taken from horizontal.image_15x, or the ic_temp drawable when there is
 * none. Tapping the image reads the product again at its current adapter position and opens it
 * through ActivityCabinet.openProductFragment. This happens only when the Context given to the
 * constructor is that activity.
 */
package ru.zallalin.androidmobile.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.loggerable.ImageViewLoggerable;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;

public class RaSearchResultCard extends RecyclerView.Adapter<RaSearchResultCard.ViewHolder> {

    private JSONArray jsonArray;
    private Context context;
    private ScreenInfo screenInfo;

    public RaSearchResultCard (Context context, JSONArray jsonArray, ScreenInfo screenInfo) {
        this.jsonArray = jsonArray;
        this.context = context;
        this.screenInfo = screenInfo;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_section_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        try {

            JSONObject object = jsonArray.getJSONObject(position);
            String title = object.getString("title");

            holder.tvTitle.setText(title);

            // An empty value means there is no horizontal object, and the else branch below loads
            // the local placeholder.
            String idImage = "";

            // isNull is true both when the key is missing and when it holds JSON null.
            if (!object.isNull("horizontal")) {
                JSONObject horImg = object.getJSONObject("horizontal");
                idImage = horImg.getString("image_15x");
            }

            // A remote image shows ic_temp while it loads and if it fails. The else branch also
            // goes through Glide, so a request left on a recycled holder's image view is replaced.
            if (idImage != null && !idImage.equals("")) {
                String url = "https://content.example" + idImage;
                Glide.with(context).load(url)
                        .placeholder(context.getResources().getDrawable(R.drawable.ic_temp))
                        .error(context.getResources().getDrawable(R.drawable.ic_temp))
                        .into(holder.img);
            } else {
                Glide.with(context).load(R.drawable.ic_temp).into(holder.img);
            }

            // If alias is missing, the exception skips the analytics params and the click listener
            // for this bind, so the image keeps whatever listener it had before.
            String alias = object.getString("alias");

            // Analytics type is "product", the id is the alias and the position is the one at bind
            // time.
            holder.img.getElement().setParams("product", alias, holder.getAdapterPosition(), null);

            holder.img.setOnClickListener((View view) -> {
                try {
                    // The position is checked again at click time, because the row may have moved,
                    // and NO_POSITION is returned while the item is removed or its layout is
                    // pending.
                    if(holder.getAdapterPosition() != RecyclerView.NO_POSITION) {

                        JSONObject object1 = jsonArray.getJSONObject(holder.getAdapterPosition());
                        String url1 = object1.getString("url");
                        String cls1 = object1.getString("_cls");

                        // The whole product object is passed along as a JSON string, together with
                        // the fields read from it one by one.
                        String jsonString = object1.toString();

                        String title1 = object1.getString("title");

                        String productId = object1.getString("_id");
                        String productAlias = object1.getString("alias");

                        // When the context is not an ActivityCabinet, the click does nothing.
                        if (context instanceof ActivityCabinet) {
                            ActivityCabinet activityCabinet = (ActivityCabinet) context;
                            activityCabinet.openProductFragment(productId, null, url1, cls1, productAlias, jsonString, false, null, null, null, null);
                        }
                    }
                } catch (JSONException e1) {
                    // Errors in the click are only printed; bind errors are also sent to
                    // Crashlytics.
                    e1.printStackTrace();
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

    public class ViewHolder  extends RecyclerView.ViewHolder {

        private TextView tvTitle;
        private ImageViewLoggerable img;

        public ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            img = itemView.findViewById(R.id.itemImage);
        }
    }

}
