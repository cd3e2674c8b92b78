/*
 * Binds a JSON array of downloaded episode records to list rows, each showing the episode title,
 * the season title, a Glide-loaded poster and a download button whose icon follows the download
 * state. While a row is attached, a Runnable re-checks the ExoPlayer download tracker every 500 ms
 * through the row view's message queue. Attaching the row restarts that loop and detaching it
 * cancels the loop. The button's state label and download parameters live in view tags, so the
 * click handler reads the values current at click time and passes them to ActivityCabinet.
 */
package ru.zallalin.androidmobile.ui.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.offline.Download;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.ElementAttribute;
import ru.zallalin.androidmobile.analytics.ElementType;
import ru.zallalin.androidmobile.analytics.loggerable.ImageViewLoggerable;
import ru.zallalin.androidmobile.analytics.loggerable.LinearLayoutLoggerable;
import ru.zallalin.androidmobile.data.SharedPrefCustom;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.utils.UtilWithoutContext;

/**
 * Rows are read from jsonArray by position on every bind and every click, so each lookup uses the
 * array as it is at that moment.
 */
public class RaSfDownloadedSerial extends RecyclerView.Adapter<RaSfDownloadedSerial.ViewHolder> {

    private JSONArray jsonArray;
    private Context context;
    private Fragment fragment;
    private SharedPrefCustom sp;
    private ScreenInfo screenInfo;

    public RaSfDownloadedSerial(JSONArray jsonArray, Context context, Fragment fragment, ScreenInfo screenInfo) {
        this.jsonArray = jsonArray;
        this.context = context;
        this.fragment = fragment;
        this.screenInfo = screenInfo;
        // Taken once from the App singleton and used to fetch stored product data for a content id
        // when a row or button is tapped.
        this.sp = App.getSp();

    }

    @NonNull
    @Override
    public RaSfDownloadedSerial.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView adds the row to its parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_sf_downloads_seria, parent, false);
        return new RaSfDownloadedSerial.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        try {

            // The keys title_season, title_seria, image_url, _cls and product_url are required: a
            // missing key makes getString throw, the rest of the bind is skipped and the exception
            // goes to Crashlytics.
            JSONObject jsonObject = jsonArray.getJSONObject(position);
            String title = jsonObject.getString("title_season");
            String titleSeria = jsonObject.getString("title_seria");
            String image_url = jsonObject.getString("image_url");
            String _cls = jsonObject.getString("_cls");
            String product_url = jsonObject.getString("product_url");

            // Optional; an absent key leaves it empty. It is the key for the download tracker and
            // the content-id tag.
            String d_content_id = "";
            if (jsonObject.has("d_content_id")) {
                d_content_id = jsonObject.getString("d_content_id");
            }

            // The options tag is written only when the key exists; otherwise the view keeps
            // whatever tag it already had.
            if (jsonObject.has("d_download_options")) {
                holder.imgDownload.setTag(R.id.file_download_options, jsonObject.getString("d_download_options"));
            }

            holder.txtTitle.setText(titleSeria);
            holder.txtSubtitle.setText(title);

            // image_url is a path appended to the fixed API host. DiskCacheStrategy.DATA caches
            // the original downloaded bytes rather than the resized result.
            Glide.with(context).load("https://api.zallalin.ru" + image_url)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(holder.imgHorisontal);



            // An immediate refresh, so the button reflects the current state without waiting for
            // the polling loop's first tick.
            holder.updateDownloadButton(d_content_id);

            // Refresh the download button state every 500 ms while bound.
            holder.itemView.removeCallbacks(holder.updateDownloadButton);
            // Copied into a final local because d_content_id is reassigned above and the anonymous
            // Runnable can only capture an effectively final variable.
            final String dContentId = d_content_id;
            // The Runnable reschedules itself with postDelayed(this, 500), so it keeps running
            // until removeCallbacks is called with this same instance. That is why the previous
            // instance is removed before the field is replaced.
            holder.updateDownloadButton = new Runnable() {
                @Override
                public void run() {
                    holder.updateDownloadButton(dContentId);
                    holder.itemView.postDelayed(this, 500);
                }
            };
            // Starts the loop. Each tick calls updateDownloadButton, which posts again, so the UI
            // change lands one message later than the tick.
            holder.itemView.post(holder.updateDownloadButton);


            // The button's tags carry the row data its click handler and analytics read later, and
            // they are overwritten on every bind of a recycled holder.
            holder.imgDownload.setTag(R.id.product_url, product_url);
            holder.imgDownload.setTag(R.id.product_type, _cls);
            holder.imgDownload.setTag(R.id.file_content_id, d_content_id);
            holder.imgDownload.setTag(R.id.file_title, titleSeria);
            // This reads the label left by the last completed refresh. On a holder's first bind no
            // refresh has run yet, so the missing tag gives the string "null".
            String buttonText = "" + holder.imgDownload.getTag(R.id.image_button_text);
            holder.imgDownload.getElement().setParams(ElementType.BUTTON.getNameString(), ElementAttribute.DOWNLOAD.getNameString(), holder.getAdapterPosition(), buttonText);
            // The handler reads the tags rather than captured locals, so it uses whatever row the
            // holder is bound to when tapped. context must be an ActivityCabinet, or the cast
            // throws ClassCastException.
            holder.imgDownload.setOnClickListener((v) -> {
                holder.imgDownload.getElement().setElementText("" + v.getTag(R.id.image_button_text)); // the state at the click

                String file_content_id = "" + v.getTag(R.id.file_content_id);
                String file_download_options = "" + v.getTag(R.id.file_download_options);
                String file_title = "" + v.getTag(R.id.file_title);
                // Stored product data for this content id, passed along with the download request.
                String fileProductData = sp.getFileProductData(file_content_id);
                Log.e("TAG", "RaSfDownloadedSerial");
                // getAdapterPosition returns NO_POSITION after the item is removed or while an
                // update is pending, so the debug log of the row is skipped then.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    try {
                        Log.e("ERROR", jsonArray.getJSONObject(holder.getAdapterPosition()).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                ((ActivityCabinet) context).startFileDownloderOnClick(file_content_id, file_download_options, file_title, fileProductData, screenInfo);
            });

            // The row's analytics entry uses the episode title as its label.
            holder.ll_sf_downloads.getElement().setParams(ElementType.PRODUCT.getNameString(), titleSeria, holder.getAdapterPosition(), null);
            holder.ll_sf_downloads.setOnClickListener(v -> {
                // No NO_POSITION check here. A position of -1 makes getJSONObject throw
                // JSONException, which openProductClick catches and prints.
                openProductClick(holder.getAdapterPosition());
            });


        } catch (JSONException e) {
            // JSON errors are reported to Crashlytics and swallowed, so one malformed entry does
            // not stop the list.
            Crashlytics.logException(e);
            e.printStackTrace();
        }

    }

    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Restarts the polling loop for a row brought back on screen. addListener removes the old
        // post first, so only one loop runs.
        holder.addListener();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops the polling loop, so rows that are off screen stop querying the download tracker.
        holder.unbind();
    }

    /**
     * Besides the fields used when binding, _id, uid and alias are required here. The three
     * d_content keys default to empty, and nothing opens unless context is an ActivityCabinet.
     */
    private void openProductClick(int position) {
        try {
            JSONObject jsonObject = jsonArray.getJSONObject(position);
            String titleSeria = jsonObject.getString("title_seria");
            String _id = jsonObject.getString("_id");
            String _cls = jsonObject.getString("_cls");
            String product_url = jsonObject.getString("product_url");
            String alias = jsonObject.getString("alias");
            String d_content_id = "";
            if (jsonObject.has("d_content_id")) {
                d_content_id = jsonObject.getString("d_content_id");
            }
            String d_content_uid = "";
            if (jsonObject.has("d_content_uid")) {
                d_content_uid = jsonObject.getString("d_content_uid");
            }
            String d_content_type = "";
            if (jsonObject.has("d_content_type")) {
                d_content_type = jsonObject.getString("d_content_type");
            }
            String uid = jsonObject.getString("uid");

            String fileProductData = sp.getFileProductData(d_content_id);

            if (context instanceof ActivityCabinet) {
                ((ActivityCabinet) context).openProductFragment(_id, uid, product_url, _cls, alias, fileProductData, true, d_content_id, d_content_uid, d_content_type, titleSeria);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // One row per array element.
        return jsonArray.length();
    }


    /**
     * Holds the row's views and the Runnable currently scheduled on itemView.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {


        /**
         * The Runnable is replaced on each bind; addListener and unbind act on whichever instance
         * is stored at the time.
         */
        private Runnable updateDownloadButton;

        TextView txtTitle, txtSubtitle, txtSubtitle2;
        ImageView imgHorisontal;
        ImageViewLoggerable imgDownload;
        LinearLayoutLoggerable ll_sf_downloads;
        ProgressBar pbDownloading;
        ImageView imgPlay;
        FrameLayout flDownload;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            txtTitle = itemView.findViewById(ru.zallalin.androidkids.R.id.titleTrial);
            txtSubtitle = itemView.findViewById(R.id.txtSubtitle);
            txtSubtitle2 = itemView.findViewById(R.id.txtSubtitle2);
            imgHorisontal = itemView.findViewById(R.id.img);
            imgDownload = itemView.findViewById(R.id.imgDownload);
            ll_sf_downloads = itemView.findViewById(R.id.ll_downloads);
            pbDownloading = itemView.findViewById(R.id.pb_downloading);
            imgPlay = itemView.findViewById(R.id.imgPlay);
            flDownload = itemView.findViewById(R.id.flDownload);
        }

        /**
         * Remove-then-post keeps at most one copy of the loop queued.
         */
        private void addListener() {
            itemView.removeCallbacks(updateDownloadButton);
            itemView.post(updateDownloadButton);
        }

        private void unbind() {
            itemView.removeCallbacks(updateDownloadButton);
        }

        /**
         * Posts the check to the view's queue. A known download sets the icon from its state;
         * without one, the file's presence on disk decides between bin and download. The tag
         * strings "to_download", "trash" and "cross" become the analytics label.
         */
        private void updateDownloadButton(String d_content_id) {
            itemView.post(() -> {
                Download download = null;
                // A null id skips the tracker and goes straight to the file check.
                if (d_content_id != null) {
                    download = App.getDownloadTracker().getDownload(d_content_id);
                }
                if (download == null) {
                    boolean downloaded =
                            UtilWithoutContext.isContentFileExists(itemView.getContext(), d_content_id);
                    if (downloaded) {
                        imgDownload.setImageResource(R.drawable.ic_bin);
                        pbDownloading.setVisibility(View.GONE);
                        imgDownload.setTag(R.id.image_button_text, "trash");
                    } else {
                        imgDownload.setImageResource(R.drawable.ic_downloads);
                        pbDownloading.setVisibility(View.GONE);
                        imgDownload.setTag(R.id.image_button_text, "to_download");
                    }
                } else {

                    // Failed, removing and restarting show the download icon; completed shows the
                    // bin; queued, stopped and downloading show the cross with a visible progress
                    // bar.
                    switch (download.state) {
                        case Download.STATE_FAILED:
                        case Download.STATE_REMOVING:
                        case Download.STATE_RESTARTING:
                            imgDownload.setImageResource(R.drawable.ic_downloads);
                            pbDownloading.setVisibility(View.GONE);
                            imgDownload.setTag(R.id.image_button_text, "to_download");

                            break;

                        case Download.STATE_COMPLETED:
                            imgDownload.setImageResource(R.drawable.ic_bin);
                            pbDownloading.setVisibility(View.GONE);
                            imgDownload.setTag(R.id.image_button_text, "trash");
                            break;

                        case Download.STATE_QUEUED:
                        case Download.STATE_STOPPED:
                        case Download.STATE_DOWNLOADING:
                            imgDownload.setImageResource(R.drawable.ic_x);
                            pbDownloading.setVisibility(View.VISIBLE);
                            // The percentage is a float cast to int, which truncates: 42.9 becomes
                            // 42.
                            pbDownloading.setProgress((int) download.getPercentDownloaded());
                            imgDownload.setTag(R.id.image_button_text, "cross");

                            break;

                    }

                }
            });
        }
    }

}
