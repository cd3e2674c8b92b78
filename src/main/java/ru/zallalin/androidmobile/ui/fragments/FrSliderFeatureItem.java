/*
 * Shows one slide of a featured carousel, either a product or a banner, and opens the matching
 * screen when tapped. newInstance stores every value in the argument bundle, and onCreateView
 * unpacks it into fields, picks a click binder, and loads the main image and optional logo with
 * Glide. Each binder sets the analytics params on the loggable image and adds a click listener
 * that navigates through the host activity. Each listener then calls clickUpdateColor. Product and
 * banner clicks cast the host to ActivityCabinet, so the slide must live in that activity.
 */
package ru.zallalin.androidmobile.ui.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.ElementType;
import ru.zallalin.androidmobile.analytics.loggerable.ImageViewLoggerable;
import ru.zallalin.androidmobile.data.SharedPrefCustom;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.ui.activities.ActivityDocs;
import ru.zallalin.androidmobile.utils.UtilWithoutContext;

public class FrSliderFeatureItem extends Fragment {

    /**
     * Booleans and the index are stored as primitives; a null index throws when putInt unboxes it.
     */
    public static FrSliderFeatureItem newInstance(String imageUrl, String productId,
                                                  String productUid, String productUrl,
                                                  String productTitle, String productLogotype,
                                                  String productType, String productAlias, String productCommon,
                                                  boolean isBanner, String bannerType,
                                                  String bannerAction, String bannerAlias, String bannerImg,
                                                  String bannerUrl, boolean bannerButton, Integer index) {
        FrSliderFeatureItem fragment = new FrSliderFeatureItem();
        Bundle args = new Bundle();
        args.putBoolean("EX_IS_BANNER", isBanner);
        args.putString("EX_BANNER_TYPE", bannerType);
        args.putString("EX_BANNER_ACTION", bannerAction);
        args.putString("EX_BANNER_ALIAS", bannerAlias);
        args.putString("EX_BANNER_IMG", bannerImg);
        args.putString("EX_BANNER_URL", bannerUrl);
        args.putBoolean("EX_BANNER_BUTTON", bannerButton);
        args.putString("EX_IMAGE_URL", imageUrl);
        args.putString("EX_PRODUCT_ID", productId);
        args.putString("EX_PRODUCT_UID", productUid);
        args.putString("EX_PRODUCT_URL", productUrl);
        args.putString("EX_PRODUCT_TYPE", productType);
        args.putString("EX_PRODUCT_TITLE", productTitle);
        args.putString("EX_PRODUCT_LOGOTYPE", productLogotype);
        args.putString("EX_PRODUCT_COMMON", productCommon);
        args.putString("EX_PRODUCT_ALIAS", productAlias);
        args.putInt("EX_INDEX", index);
        fragment.setArguments(args);
        return fragment;
    }

    private ImageViewLoggerable imgVideo;
    private ImageView imgTitle;
    private TextView txtName;

    /**
     * Defaults are overwritten from the bundle in onCreateView, and become null for keys that are
     * absent.
     */
    private String imgUrl = "";
    private String productId = "";
    private String productUid = "";
    private String productUrl = "";
    private String productType = "";
    private String title = "";
    private String logotype = "";
    private String productCommon = "";
    private String productAlias = "";
    /**
     * Set only for banners and read only by the change_profile action click.
     */
    private String profileId;

    private boolean isBanner;
    private String bannerType;
    private String bannerAction;
    private String bannerAlias;
    private String bannerImg;
    private boolean bannerButton;
    private String bannerUrl;
    /**
     * Slide position, passed to the analytics params of every binder.
     */
    private Integer index;

    /**
     * Read by the banner product click at click time, so it must be set before any tap.
     */
    private SharedPrefCustom sp;

    private void initialize(View view) {
        imgVideo = view.findViewById(R.id.imgVideo);
        imgTitle = view.findViewById(R.id.imgTitle);
        txtName = view.findViewById(R.id.txtName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_slider_feature_item, container, false);

        initialize(rootView);

        if (getArguments() != null) {
            imgUrl = getArguments().getString("EX_IMAGE_URL");
            productUrl = getArguments().getString("EX_PRODUCT_URL");
            productType = getArguments().getString("EX_PRODUCT_TYPE");
            title = getArguments().getString("EX_PRODUCT_TITLE");
            logotype = getArguments().getString("EX_PRODUCT_LOGOTYPE");
            productCommon = getArguments().getString("EX_PRODUCT_COMMON");
            productAlias = getArguments().getString("EX_PRODUCT_ALIAS");
            productId = getArguments().getString("EX_PRODUCT_ID");
            productUid = getArguments().getString("EX_PRODUCT_UID");
            isBanner = getArguments().getBoolean("EX_IS_BANNER");
            profileId = isBanner ? imgUrl : null; // у баннера FeaturesSmallPagerAdapter передаёт первым аргументом id детского профиля
            bannerType = getArguments().getString("EX_BANNER_TYPE");
            bannerAction = getArguments().getString("EX_BANNER_ACTION");
            bannerAlias = getArguments().getString("EX_BANNER_ALIAS");
            bannerImg = getArguments().getString("EX_BANNER_IMG");
            bannerButton = getArguments().getBoolean("EX_BANNER_BUTTON");
            bannerUrl = getArguments().getString("EX_BANNER_URL");
            index = getArguments().getInt("EX_INDEX");
        }

        sp = App.getSp();

        // The banner type is compared with ElementType names; a type that matches none of the four
        // leaves the image with no params and no click listener.
        if(isBanner) {

            if(bannerType.equals(ElementType.PRODUCT.getNameString())) bindBannerProductClick();
            else if(bannerType.equals(ElementType.LINK.getNameString())) bindLinkClick();
            else if(bannerType.equals(ElementType.COLLECTION.getNameString())) bindCollectionClick();
            else if(bannerType.equals(ElementType.ACTION.getNameString())) bindActionClick();

        } else {

            // Non-banner slides always open the product screen with the values passed in.
            bindProductClick();

        }

        // For a banner, imgUrl holds a profile id rather than an image path, so the banner image
        // is used instead.
        Glide.with(imgVideo)
                .load("https://api.streaming.example" + (isBanner ? bannerImg : imgUrl))
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(imgVideo);

        // The text name is always set, even when the logo hides it below.
        txtName.setText(title);

        // Only null falls back to the text name; an empty logotype still hides the text and loads
        // the bare base address.
        if (logotype != null) {
            imgTitle.setVisibility(View.VISIBLE);
            txtName.setVisibility(View.GONE);

            Glide.with(imgTitle)
                    .load("https://api.streaming.example" + logotype)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(imgTitle);
        } else {
            imgTitle.setVisibility(View.GONE);
            txtName.setVisibility(View.VISIBLE);
        }



        return rootView;
    }

    /**
     * Tags the image as a PRODUCT element keyed by alias and index, then on click opens the
     * product screen with the ids, URL, type, alias and common data from the arguments.
     */
    private void bindProductClick() {

        imgVideo.getElement().setParams(ElementType.PRODUCT.getNameString(), productAlias, index, null);

        imgVideo.setOnClickListener((View v) -> {
            ((ActivityCabinet) getActivity()).openProductFragment(
                    productId, productUid, productUrl,
                    productType, productAlias, productCommon, false,
                    null, null, null, null);

            clickUpdateColor();
        });
    }

    /**
     * A banner carries only an alias, so the product details are looked up from the
     * shared-preferences cache at click time rather than when the view is created.
     */
    private void bindBannerProductClick() {

        imgVideo.getElement().setParams(ElementType.PRODUCT.getNameString(), bannerAlias, index, null);

        imgVideo.setOnClickListener((View v) -> {

            // cached product data is keyed by the MD5 of its mobile path
            String productCommon = sp.getProductCommon(UtilWithoutContext.MD5("/mobile/" + bannerAlias));

            // With no cached entry nothing opens, but the status bar update still runs.
            if(productCommon != null) {
                try {
                    JSONObject commonProduct;
                    commonProduct = new JSONObject(productCommon);

                    // All four keys are required; a missing one throws JSONException, which is
                    // logged and leaves the product screen unopened. These locals shadow the
                    // fields of the same names.
                    String productType = commonProduct.getString("_cls");
                    String productUrl = commonProduct.getString("url");
                    String productId = commonProduct.getString("_id");
                    String productUid = commonProduct.getString("uid");

                    ((ActivityCabinet) getActivity()).openProductFragment(
                            productId, productUid, productUrl,
                            productType, bannerAlias, productCommon, false,
                            null, null, null, null);

                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }

            clickUpdateColor();
        });
    }

    /**
     * Tags the image as a LINK element keyed by the banner URL; a null or empty URL only updates
     * the status bar.
     */
    private void bindLinkClick() {

        imgVideo.getElement().setParams(ElementType.LINK.getNameString(), bannerUrl, index, null);

        imgVideo.setOnClickListener((View v) -> {
            if(bannerUrl != null && !bannerUrl.isEmpty()) {
                Intent intentDocs = new Intent(getActivity(), ActivityDocs.class);
                // The URL serves as both the document title and the address, and the flag marks
                // the document as opened from a banner.
                intentDocs.putExtra("EX_DOC_TITLE", bannerUrl);
                intentDocs.putExtra("EX_DOC_URL", bannerUrl);
                intentDocs.putExtra("EX_DOC_FROM_BANNER", true);
                startActivity(intentDocs);
            }

            clickUpdateColor();
        });
    }

    /**
     * Tags the image as a COLLECTION element and opens the collection by banner alias on click.
     */
    private void bindCollectionClick() {

        imgVideo.getElement().setParams(ElementType.COLLECTION.getNameString(), bannerAlias, index, null);

        imgVideo.setOnClickListener((View v) -> {
            ((ActivityCabinet) getActivity()).openCollectionFragmentByAlias(bannerAlias);
            clickUpdateColor();
        });
    }

    /**
     * Tags the image as an ACTION element; only the change_profile action does anything, and only
     * when the host is ActivityCabinet, which gets the child profile id.
     */
    private void bindActionClick() {

        imgVideo.getElement().setParams(ElementType.ACTION.getNameString(), bannerAction, index, null);

        imgVideo.setOnClickListener((View v) -> {
            if(bannerAction.equals("change_profile")) {

                if(getActivity() instanceof ActivityCabinet) ((ActivityCabinet) getActivity()).openDialogChangeProfileToChild(profileId);

            }

            clickUpdateColor();
        });
    }


    /**
     * Runs after every click, whether or not navigation happened. On API 21 and above it lets the
     * window draw the system bar background, drops translucent status, and sets the status bar
     * color from the theme's transparent attribute; below 21 it does nothing.
     */
    private void clickUpdateColor() {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            TypedValue statusTypedValue = new TypedValue();
            // Passing true resolves references, so data holds the final color value rather than a
            // resource id.
            getActivity().getTheme().resolveAttribute(R.attr.transparent, statusTypedValue, true);
            window.setStatusBarColor(statusTypedValue.data);
        }
    }

}
