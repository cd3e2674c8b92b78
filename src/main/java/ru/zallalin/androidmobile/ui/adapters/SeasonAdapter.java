/*
 * Shows seasons as expandable groups whose children are episodes. Group rows show a title, an
 * episode count and an arrow that rotates on expand and collapse. Child rows show the episode's
 * image, title with duration, watch progress and a download button. Once a child holder is bound,
 * it posts a runnable that re-reads the download state every 500 ms and swaps the button icon and
 * its analytics element; attach re-posts the runnable and detach removes it. Clicks are forwarded
 * to the hosting ActivityCabinet to start a download or playback, and each click is also reported
 * through the app repository.
 */
package ru.zallalin.androidmobile.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.exoplayer2.offline.Download;
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.BlockType;
import ru.zallalin.androidmobile.analytics.ElementAttribute;
import ru.zallalin.androidmobile.analytics.ElementType;
import ru.zallalin.androidmobile.analytics.blockable.BlockElement;
import ru.zallalin.androidmobile.analytics.blockable.SampleElement;
import ru.zallalin.androidmobile.data.samples.Season;
import ru.zallalin.androidmobile.data.samples.Seria;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.utils.UtilWithoutContext;

/**
 * The first type argument is the holder for season rows and the second is the holder for episode
 * rows.
 */
public class SeasonAdapter extends ExpandableRecyclerViewAdapter<SeasonAdapter.SeasonViewHolder, SeasonAdapter.SeriaViewHolder> {

    /**
     * Must be an ActivityCabinet, because the child click handlers cast it to that type.
     */
    Context context;
    Fragment fragment;
    /**
     * Not read here; it is passed through unchanged to the download start call.
     */
    String productData;
    /**
     * Only used to choose the group row layout.
     */
    int seasonsCount;
    /**
     * Hex color digits without the leading "#"; a value of four characters or fewer means no
     * custom tint.
     */
    private String fontColor;
    boolean isChild;

    public SeasonAdapter(List<? extends ExpandableGroup> groups, Context context, Fragment fragment, String productData, int seasonsCount, String fontColor) {
        super(groups);
        this.context = context;
        this.fragment = fragment;
        this.productData = productData;
        this.seasonsCount = seasonsCount;
        this.fontColor = fontColor;
        // Read once when the adapter is built, so a later change of the preference needs a new
        // adapter.
        this.isChild = App.getSp().isChild();
    }

    @Override
    public SeasonViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View v;
        // The child layout is used only in child mode with at most one season: one season gives
        // the child layout, while two or more seasons give the adult layout even for a child.
        if (isChild && seasonsCount < 2) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_season_child, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_season_adult, parent, false);
        }
        return new SeasonViewHolder(v);
    }

    @Override
    public void onBindGroupViewHolder(SeasonViewHolder holder, int flatPosition, ExpandableGroup group) {
        Season currentSeason = (Season) group;

        holder.seasonTitle.setText(group.getTitle());
        holder.seriesAmount.setText(context.getString(R.string.series_in_season_count, currentSeason.getItemCount()));

        // Text colors stay as the layout defines them in child mode; the arrow tint below is
        // applied in either mode.
        if (!isChild && fontColor != null && fontColor.length() > 4) {
            holder.seasonTitle.setTextColor(Color.parseColor("#" + fontColor));
            // "#50" prefix makes the secondary text semi-transparent
            holder.seriesAmount.setTextColor(Color.parseColor("#50" + fontColor));
        }

        if (fontColor != null && fontColor.length() > 4) {
            UtilWithoutContext.colorizeImageView(holder.arrow, Color.parseColor("#" + fontColor));
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // Only episode rows run the polling runnable, so season rows need no attach handling.
        if (holder instanceof SeriaViewHolder) {
            ((SeriaViewHolder) holder).addListeners();
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        if (holder instanceof SeriaViewHolder) {
            ((SeriaViewHolder) holder).unbind();
        }
    }

    @Override
    public SeriaViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_seria, parent, false);
        SeriaViewHolder seriaViewHolder = new SeriaViewHolder(v);
        // The red tint is set once per holder at creation, not on every bind.
        seriaViewHolder.pb.setProgressTintList(ColorStateList.valueOf(Color.RED));
        return seriaViewHolder;
    }

    @Override
    public void onBindChildViewHolder(final SeriaViewHolder holder, int flatPosition, ExpandableGroup group, int childIndex) {
        Season season = (Season) group;
        holder.bind(season, childIndex);
    }

    /**
     * Non-static inner class, so it reads the adapter's context, fontColor and isChild directly.
     */
    class SeriaViewHolder extends ChildViewHolder {

        TextView txtTitle, txtDescription;
        ImageView imgPackshot, imgPreSeria, imgDownload;
        ProgressBar pb, pbDownloading;
        LinearLayout llSeria;

        /**
         * Replaced on every poll so that the attribute sent with a download click matches the icon
         * shown: to-download, cross or trash.
         */
        SampleElement downloadButtonElement;
        BlockElement blockElement;

        /**
         * The episode from the latest bind; click lambdas read this field when the click happens,
         * so a recycled holder acts on its current episode.
         */
        Seria seria;
        private Runnable updateDownloadButton;

        SeriaViewHolder(View view) {
            super(view);
            txtTitle = view.findViewById(R.id.txtTitle);
            txtDescription = view.findViewById(R.id.txtDescription);
            imgPackshot = view.findViewById(R.id.imgPackshot);
            imgPreSeria = view.findViewById(R.id.imgPreSeria);
            imgDownload = view.findViewById(R.id.imgDownload);
            pb = view.findViewById(R.id.pb);
            llSeria = view.findViewById(R.id.llSeria);
            pbDownloading = view.findViewById(R.id.pb_downloading);
        }

        private void bind(final Season season, final int childIndex) {
            // Rebuilt on each bind because a recycled holder may now show a row from a different
            // season.
            blockElement = new BlockElement(BlockType.SEASON.getNameString(), season.alias, null);
            downloadButtonElement = new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.TO_DOWNLOAD.getNameString(), childIndex);

            seria = season.getItems().get(childIndex);

            // Description is hidden in child mode and also when it is null or empty.
            txtDescription.setVisibility(isChild || seria.description == null || seria.description.equals("") ? View.GONE : View.VISIBLE);
            txtDescription.setText(seria.description);
            // An episode whose announcement equals 1 gets no preview icon and no download button,
            // and its title has no duration.
            imgPreSeria.setVisibility(seria.announcement == 1 ? View.GONE : View.VISIBLE);
            imgDownload.setVisibility(seria.announcement == 1 ? View.GONE : View.VISIBLE);
            Glide.with(context).load("https://api.streaming.example" + seria.packshot).diskCacheStrategy(DiskCacheStrategy.DATA).into(imgPackshot);

            // Duration is treated as milliseconds: 5,430,000 gives 5430 s, so min = 90 % 60 = 30
            // and hour = 1, giving "1 ч 30 мин"; 2,700,000 gives "45 мин" with no hour part.
            int seconds = seria.duration / 1000;
            int min = (seconds / 60) % 60;
            int hour = (seconds / 60) / 60;
            String duration = (hour > 0 ? hour + " ч " : "") + min + " мин";
            if (seria.announcement == 1) {
                txtTitle.setText(seria.title);
            } else {
                txtTitle.setText(seria.title + " (" + duration + ")");
            }

            // The watch progress bar appears only when progress is above zero.
            pb.setVisibility(seria.progress > 0 ? View.VISIBLE : View.GONE);
            pb.setProgress(seria.progress);

            if (!isChild && fontColor != null && fontColor.length() > 4) {
                txtTitle.setTextColor(Color.parseColor("#" + fontColor));
                txtDescription.setTextColor(Color.parseColor("#50" + fontColor));
            }

            // Sets the icon right away, so the row does not show a stale state until the first
            // posted poll runs.
            setDataFromDownload(season, childIndex);

            // Refresh the download button state every 500 ms while the view is attached
            itemView.removeCallbacks(updateDownloadButton);
            updateDownloadButton = new Runnable() {
                @Override
                public void run() {
                    setDataFromDownload(season, childIndex);
                    // The runnable reschedules itself, so it stops only when unbind, addListeners
                    // or a later bind removes it.
                    itemView.postDelayed(this, 500);
                }
            };
            itemView.post(updateDownloadButton);

            // Overrides the visibility set earlier and also hides the button when the episode has
            // no download options.
            imgDownload.setVisibility(seria.announcement == 1 || seria.downloadOptions == null ? View.GONE : View.VISIBLE);
            // Starts a download with the episode's options, then reports the click with the
            // element that was current at click time.
            imgDownload.setOnClickListener(v -> {
                ((ActivityCabinet) context).startFileDownloderOnClick(seria.id, seria.downloadOptions, seria.title, productData, App.getReferer_screen_info());
                App.getRepo().postStatClick(downloadButtonElement, blockElement, App.getReferer_screen_info());
            });

            setDataFromDownload(season, childIndex);

            llSeria.setOnClickListener(v -> {
                // Ignores clicks while the holder has no adapter position, such as during removal.
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    // Only an announcement value of 0 starts playback; any other value shows the
                    // release-date toast instead.
                    if (seria.announcement == 0) {
                        ((ActivityCabinet) context).startStreamDataListenerStarter(seria.playbackOptions, seria.id, seria.uid, seria.type, seria.title, seria.drmEncrypted);
                        App.getRepo().postStatClickStartPlay(seria.type, seria.uid, new SampleElement(ElementType.PRODUCT.getNameString(), null, childIndex, seria.title), blockElement, App.getReferer_screen_info());
                    } else {
                        String newDate = getNewDate(seria.start_release_date, seria.id);
                        Toast.makeText(context, context.getString(R.string.announcement_title_date_release, newDate), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        /**
         * Restarts polling when the row is attached again; removing first leaves exactly one
         * pending copy of the runnable.
         */
        private void addListeners() {
            itemView.removeCallbacks(updateDownloadButton);
            itemView.post(updateDownloadButton);
        }

        /**
         * Stops the polling loop when the row leaves the window.
         */
        private void unbind() {
            itemView.removeCallbacks(updateDownloadButton);
        }

        /**
         * Maps the tracked download state, or the presence of a local file, to the button icon,
         * the analytics attribute and the download progress bar.
         */
        private void setDataFromDownload(Season season, int childIndex) {
            Seria seria = season.getItems().get(childIndex);

            String sid = seria != null ? seria.id : null;

            // A null id skips the tracker lookup and falls through to the local-file check with a
            // null id.
            Download d = sid != null ? App.getDownloadTracker().getDownload(sid) : null;
            if (d == null) {
                // With no tracked download, an existing local file still counts as downloaded and
                // shows the bin icon.
                if (UtilWithoutContext.isContentFileExists(itemView.getContext(), sid)) {
                    setImgDownload(R.drawable.ic_bin);
                    downloadButtonElement = new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.TRASH.getNameString(), childIndex);
                    setProgress(false, 0);
                } else {
                    setImgDownload(R.drawable.ic_downloads);
                    downloadButtonElement = new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.TO_DOWNLOAD.getNameString(), childIndex);
                    // Hidden directly rather than through a posted update like the other branches.
                    pbDownloading.setVisibility(View.GONE);
                }
            } else {
                // A state not listed here leaves the icon and element from the previous poll.
                switch (d.state) {
                    case Download.STATE_QUEUED:
                    case Download.STATE_STOPPED:
                    case Download.STATE_DOWNLOADING:
                        setImgDownload(R.drawable.ic_x);
                        downloadButtonElement = new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.CROSS.getNameString(), childIndex);
                        // The percentage is truncated by the cast, so 42.9 shows as 42.
                        setProgress(true, (int) d.getPercentDownloaded());
                        break;
                    case Download.STATE_COMPLETED:
                        setImgDownload(R.drawable.ic_bin);
                        downloadButtonElement = new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.TRASH.getNameString(), childIndex);
                        setProgress(false, 0);
                        break;
                    case Download.STATE_FAILED:
                    case Download.STATE_REMOVING:
                    case Download.STATE_RESTARTING:
                        setImgDownload(R.drawable.ic_downloads);
                        downloadButtonElement = new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.TO_DOWNLOAD.getNameString(), childIndex);
                        setProgress(false, 0);
                        break;
                }
            }
        }

        /**
         * Posts the change to the view's queue; a null resource keeps the current icon but the
         * tint is still applied.
         */
        private void setImgDownload(Integer imageRes) {
            imgDownload.post(() -> {
                if (imageRes != null) {
                    imgDownload.setImageResource(imageRes);
                }
                // The tint is reapplied after each icon swap so that the new drawable takes the
                // custom color.
                if (fontColor != null && fontColor.length() > 4) {
                    UtilWithoutContext.colorizeImageView(imgDownload, Color.parseColor("#" + fontColor));
                }
            });
        }

        /**
         * Posted like setImgDownload, so visibility and progress change together on a later pass
         * of the UI thread.
         */
        private void setProgress(boolean isVisible, int progress) {
            pbDownloading.post(() -> {
                pbDownloading.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                pbDownloading.setProgress(progress);
            });
        }
    }

    /**
     * Converts the backend timestamp to the year.month.day form used in the announcement toast,
     * keeping only the date part.
     */
    private String getNewDate(String startReleaseDate, String id) {
        // Both formats are created on each call, using the default locale and time zone.
        SimpleDateFormat sdfBackEnd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat sdfAnons = new SimpleDateFormat("yyyy.MM.dd");
        String newDate;
        try {
            newDate = sdfAnons.format(sdfBackEnd.parse(startReleaseDate));
        } catch (ParseException e) {
            e.printStackTrace();
            CustomEvent customEvent = new CustomEvent("EV_WRONG_TIME_ANONS");
            customEvent.putCustomAttribute("SeriaId:", "" + id);
            Answers.getInstance().logCustom(customEvent);
            newDate = context.getString(R.string.soon);
        }
        return newDate;
    }

    public class SeasonViewHolder extends GroupViewHolder {

        private TextView seasonTitle, seriesAmount;
        private ImageView arrow;

        SeasonViewHolder(View view) {
            super(view);
            seasonTitle = view.findViewById(R.id.seasonTitle);
            seriesAmount = view.findViewById(R.id.seriesAmount);
            arrow = view.findViewById(R.id.imgArrow);
        }

        /**
         * Rotates the arrow from 360 to 180 degrees around its center over 300 ms; fill-after
         * keeps it at the end angle.
         */
        @Override
        public void expand() {
            RotateAnimation rotate =
                    new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(300);
            rotate.setFillAfter(true);
            arrow.setAnimation(rotate);
        }

        @Override
        public void collapse() {
            // The reverse of expand, from 180 back to 360 degrees, so the arrow returns to its
            // starting orientation.
            RotateAnimation rotate =
                    new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(300);
            rotate.setFillAfter(true);
            arrow.setAnimation(rotate);
        }
    }
}
