/*
 * Shows one extra video item, such as a trailer, inside a slider and starts playback when it is
 * tapped. newInstance packs the title, image path, video URL, content id, type and position into
 * the argument bundle. onCreateView unpacks them, sets the name and preview image, and wires a
 * click that asks the parent fragment to play the video and posts a play-start statistic.
 */
package ru.zallalin.androidmobile.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.ElementType;
import ru.zallalin.androidmobile.analytics.blockable.SampleElement;

public class FrSliderExtraItem extends Fragment {

    /**
     * These defaults are replaced whenever arguments exist, and then by null for any key that is
     * missing from the bundle.
     */
    private String title = "";
    private String imgUrl = "";
    private String videoUrl = "";

    private String contentUid;
    private String contentType;
    private Integer position;

    private ImageView imgVideo;
    private TextView txtName;

    private RelativeLayout rlExtraItem;

    /**
     * The position is unboxed by putInt, so a null position throws here.
     */
    public static FrSliderExtraItem newInstance(String extraTitle, String imageUrl, String extraUrl,
                                                String contentUid, String contentType, Integer position) {
        FrSliderExtraItem fragment = new FrSliderExtraItem();

        Bundle args = new Bundle();
        args.putString("EX_EXTRA_TITLE", extraTitle);
        args.putString("EX_CONTENT_TYPE", contentType);
        args.putString("EX_CONTENT_UID", contentUid);
        args.putString("EX_IMAGE_URL", imageUrl);
        args.putString("EX_EXTRA_VIDEO_URL", extraUrl);
        args.putInt("EX_POSITION", position);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Must run right after inflation, because the code below uses these views.
     */
    private void initialize(View view) {
        imgVideo = view.findViewById(R.id.imgVideo);
        txtName = view.findViewById(R.id.txtName);
        rlExtraItem = view.findViewById(R.id.rlExtraItem);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_slider_extra_item, container, false);
        initialize(rootView);

        // Values are read again on each view creation, so the fields always match the bundle set
        // in newInstance.
        if (getArguments() != null) {
            title = getArguments().getString("EX_EXTRA_TITLE");
            imgUrl = getArguments().getString("EX_IMAGE_URL");
            videoUrl = getArguments().getString("EX_EXTRA_VIDEO_URL");
            contentUid = getArguments().getString("EX_CONTENT_UID");
            contentType = getArguments().getString("EX_CONTENT_TYPE");
            position = getArguments().getInt("EX_POSITION");
        }

        txtName.setText(title);

        // The preview is loaded only for a non-empty path, which is appended to the fixed server
        // base address; the same temporary drawable serves as both placeholder and error image,
        // and DATA caches the downloaded source on disk.
        if (imgUrl != null && !imgUrl.equals("")) {
            Glide.with(imgVideo)
                    .load("https://api.streaming.example" + imgUrl)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(getResources().getDrawable(R.drawable.ic_temp))
                    .error(getResources().getDrawable(R.drawable.ic_temp))
                    .into(imgVideo);

        }

        // The parent fragment is cast to FrMovieData, so this item must be hosted as its child;
        // the statistic sends the title and slider position as a PRODUCT element.
        rlExtraItem.setOnClickListener(view1 -> {
            ((FrMovieData) getParentFragment()).startTrailerPlayingExtra(
                    videoUrl, contentType);

            App.getRepo().postStatClickStartPlay(contentType, contentUid,
                            new SampleElement(ElementType.PRODUCT.getNameString(), title, position),
                            null, App.getReferer_screen_info());
        });

        return rootView;
    }
}
