/*
 * Shows the detail screen for one product inside ActivityCabinet. onCreateView reads the Bundle
 * built by newInstance and finds the views, then observes the view model's product JSON and hands
 * it to setCommonInfo, which fills texts, colours, extra-video blocks and the tabs built by
 * fillTabs. Playback starts from the poster, from the arguments when showMovie is set, or from a
 * player result. It branches into startStreamDataListenerStarter for streaming or into
 * startPlayerOffline and startPlayerOfflineLite for downloaded files, and every branch ends in an
 * ActivityPlayer intent. Fields such as _id, title, background and isPreview are written by the
 * JSON handlers and read later by click listeners and intent builders, while a self-reposting
 * Runnable refreshes the download button every 500 ms.
 */
package ru.zallalin.androidmobile.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.LinkedHashSet;
import java.util.Objects;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.ElementAttribute;
import ru.zallalin.androidmobile.analytics.ElementType;
import ru.zallalin.androidmobile.analytics.blockable.SampleElement;
import ru.zallalin.androidmobile.analytics.blockable.ToolbarBlock;
import ru.zallalin.androidmobile.analytics.loggerable.ImageButtonLoggerable;
import ru.zallalin.androidmobile.analytics.loggerable.ImageViewLoggerable;
import ru.zallalin.androidmobile.api.NetworkUtil;
import ru.zallalin.androidmobile.data.EnumScreenType;
import ru.zallalin.androidmobile.data.SharedPrefCustom;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;
import ru.zallalin.androidmobile.models.stream_model.StreamDataAndServerNext;
import ru.zallalin.androidmobile.models.view_models.VmActivityCabinet;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.ui.activities.ActivityPlayer;
import ru.zallalin.androidmobile.ui.activities.ActivityRestricted18;
import ru.zallalin.androidmobile.ui.adapters.AdapterFragmentsTabs;
import ru.zallalin.androidmobile.ui.adapters.ExtraPagerAdapter;
import ru.zallalin.androidmobile.ui.dialogs.DiMobileInetConfirm;
import ru.zallalin.androidmobile.ui.dialogs.DiOfflineAccessClosed;
import ru.zallalin.androidmobile.ui.dialogs.DiPartner;
import ru.zallalin.androidmobile.ui.dialogs.DiRate;
import ru.zallalin.androidmobile.ui.dialogs.DiVPN;
import ru.zallalin.androidmobile.ui.elements.EnumFragmentTag;
import ru.zallalin.androidmobile.ui.elements.RoundedBackgroundSpan;
import ru.zallalin.androidmobile.utils.UtilWithContext;
import ru.zallalin.androidmobile.utils.UtilWithoutContext;

public class FrMovieData extends FrBasic {

    /**
     * Taken from the activity's ViewModelProvider in onCreateView, so it is the same instance that
     * other fragments of ActivityCabinet get. Every network request in this screen goes through it
     * and comes back as LiveData, and its needToUpdateFavorites value tells other observers that
     * favorites changed.
     */
    private VmActivityCabinet vmCabinet;

    /**
     * Product id, first taken from the arguments and then overwritten by setCommonInfo from the
     * JSON "_id" (null when that key is missing). It is the favorites key, the download-tracker
     * key, the local-file name checked by the poster click and the product id in stats.
     */
    private String _id;
    private String productUid;
    private String productAlias;
    /**
     * Cached product JSON read in initialize from SharedPrefCustom under the MD5 of productUrl. It
     * is the fallback when the live product data arrives null, and the source of the playback
     * options for the showMovie auto-start.
     */
    private String productCommon;
    /**
     * Starts empty rather than null so that intents built before setCommonInfo runs still carry a
     * string title; setCommonInfo replaces it with the JSON "title".
     */
    private String title = "";
    private String description;

    /**
     * Main poster; setCommonInfo stores the product's playback options and DRM flag in its view
     * tags, and the poster's click listener reads them back.
     */
    private ImageView imgPre;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ImageView imgTitle;
    private TextView txtName;
    private TextView txtYear;
    private TextView txtAge;
    private TextView txtSubtitle;
    private TextView txtDescription;
    private Button btnTrailer;
    private ImageButton btnFav;
    private Button btnFavRed;
    private ImageView imgPlay;
    private TextView txtSoon;
    /**
     * Set by the play-next background thread while it scans the downloads; onActivityResult checks
     * it so that a second play-next result does not start another scan while one is running.
     */
    private boolean isRunning;

    /**
     * One shared full-screen spinner. Each place that opens it first checks isShowing, so a
     * visible dialog is reused, and the LiveData callbacks dismiss it on every emission.
     */
    private ProgressDialog progress;

    private CoordinatorLayout mainContent;
    private LinearLayout ll_header;
    private LinearLayout llExtra;
    private LinearLayout llExtraSlider;
    private boolean isPremium;
    /**
     * True when the product JSON has is_preview. A preview plays only its trailer from the poster,
     * never auto-plays, and gets no download options.
     */
    private boolean isPreview;
    private ToolbarBlock toolbar;
    private ImageButtonLoggerable btnShare;
    private ImageButtonLoggerable btnDownload;
    private FrameLayout flDownload;
    private ProgressBar pbDownloading;
    private ImageView itemMenuSearch;

    private View specialDivider;

    private String productType;
    private String productUrl;
    private String productData;
    private boolean inFavoriteList;
    private String web_url;
    private AppBarLayout appBar;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * Set from the JSON "special" flag. When it is true and the profile is not a child,
     * setCommonInfo applies the product's own colours and additional-content block instead of the
     * logo or name.
     */
    private boolean isSpecial;
    private String special_back_color_1; // цвет фона
    private String special_back_color_2; // цвет фона
    private String special_font_color; // цвет шрифта
    private TextView txtTitleExtra;
    private ImageViewLoggerable imgPreExtra;

    /**
     * Pager and circle indicator for the additional-content slider, used only when a special
     * product has more than two additional_content entries.
     */
    private ViewPager vp;
    private CircleIndicator indicator;

    private String trailer_src;

    private String special_video_src;
    private String special_video_title;
    private String special_video_img;

    private UtilWithContext utilWithContext;

    /**
     * Playback options and DRM flag read from productCommon in onCreateView; they are the
     * arguments of the showMovie auto-start when no download exists.
     */
    private String continueWatchingPlaybackWatching;
    private boolean continueWatchingPlaybackDrmEnabled;
    private String background;

    /**
     * Argument asking the screen to start playback as soon as product data is known. startPlayer
     * and startPlayerOffline set it back to false so the auto-start does not repeat.
     */
    private boolean showMovie;
    /**
     * File-content id, uid, type and title from the arguments; they describe the file that the
     * showMovie auto-start plays offline when a download for that id exists.
     */
    private String _fileContentId;
    private String _fileContentUId;
    private String _fileContentType;
    private String _fileTitle;
    /**
     * Last successful stream result. onActivityResult uses its next-episode playback options when
     * the player asks to play next and no downloaded next episode is used.
     */
    private StreamDataAndServerNext streamDataServerNext;

    /**
     * Both stay 0 until setCommonInfo parses a special font colour. setBtnStrokeColor treats a
     * non-zero fontColorWithAlpha as the sign that a custom colour exists.
     */
    @ColorInt private int fontColor; // цвет границ без прозрачности
    @ColorInt private int fontColorWithAlpha; // цвет границ с прозрачностью
    /**
     * Relative path of the logo image, or null; a non-special product shows this image instead of
     * the text name when it is present.
     */
    private String logotype;
    private NestedScrollView sv_on_empty;

    /**
     * Download options string from the product JSON. It is null when the product is a preview, is
     * not downloadable, or the value is empty, and null hides the download button.
     */
    private String download_options;

    private SharedPrefCustom sp;

    /**
     * Base that is put in front of every relative image, trailer and stream path from the JSON
     * before the path is given to Glide or to the player.
     */
    public static final String API_DOMAIN = "https://api.videoservice.example";

//<editor-fold desc="Коды экстра">
    private static final String EX_PRODUCT_ID = "EX_PRODUCT_ID";
    /**
     * Bundle keys shared by newInstance and onCreateView; a key changed on one side only would
     * leave the matching field null.
     */
    private static final String EX_PRODUCT_UID = "EX_PRODUCT_UID";
    private static final String EX_PRODUCT_URL = "EX_PRODUCT_URL";
    private static final String EX_PRODUCT_TYPE = "EX_PRODUCT_TYPE";
    private static final String EX_PRODUCT_ALIAS = "EX_PRODUCT_ALIAS";
    private static final String EX_SHOW_MOVIE = "EX_SHOW_MOVIE";
    /**
     * REQUEST_CODE marks every player launch and REQUEST_CODE_18 marks the adult-content
     * confirmation; onActivityResult switches on them.
     */
    private static final int REQUEST_CODE = 1001;
    private static final int REQUEST_CODE_18 = 1010;
    private static final String EX_FILE_CONTENT_ID = "EX_FILE_CONTENT_ID";
    private static final String EX_FILE_CONTENT_UID = "EX_FILE_CONTENT_UID";
    private static final String EX_FILE_CONTENT_TYPE = "EX_FILE_CONTENT_TYPE";
    private static final String EX_FILE_TITLE = "EX_FILE_TITLE";
//</editor-fold>

    public String getSpecial_back_color_1() {
        // Returns the raw background colour string only for special products; for other products
        // callers get null even when the JSON carried a colour.
        return isSpecial ? special_back_color_1 : null;
    }

    /**
     * Same rule for the font colour: it is returned only while isSpecial is true.
     */
    public String getSpecial_font_color_1() {
        return isSpecial ? special_font_color : null;
    }

    /**
     * Packs every factory argument into the arguments Bundle under the EX_ keys, so the values
     * survive fragment recreation. onCreateView reads them back with the same keys, and null
     * strings are stored as they are.
     */
    public static FrMovieData newInstance(String id, String productUid, String url, String type, String alias, boolean showMovie,
                                          String fileContentId, String fileContentUId, String fileContentType, String fileTitle) {
        FrMovieData fragment = new FrMovieData();
        Bundle args = new Bundle();
        args.putString(EX_PRODUCT_ID, id);
        args.putString(EX_PRODUCT_UID, productUid);
        args.putString(EX_PRODUCT_URL, url);
        args.putString(EX_PRODUCT_TYPE, type);
        args.putString(EX_PRODUCT_ALIAS, alias);
        args.putBoolean(EX_SHOW_MOVIE, showMovie);
        args.putString(EX_FILE_CONTENT_ID, fileContentId);
        args.putString(EX_FILE_CONTENT_UID, fileContentUId);
        args.putString(EX_FILE_CONTENT_TYPE, fileContentType);
        args.putString(EX_FILE_TITLE, fileTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Binds the view fields and sets up the action bar. It must run after the arguments are read,
     * because it keys the cached product JSON on productUrl, and before any listener or
     * setCommonInfo touches a view.
     */
    private void initialize(View v) {

        utilWithContext = new UtilWithContext(getActivity());
        sp = App.getSp();

        //<editor-fold desc="Initialize UI components">
        imgPre = v.findViewById(R.id.imgPre);
        viewPager = v.findViewById(R.id.viewpager);
        tabLayout = v.findViewById(R.id.tabs);

        imgTitle = v.findViewById(R.id.imgTitle);
        txtName = v.findViewById(R.id.txtName);
        txtYear = v.findViewById(R.id.txtYear);
        txtAge = v.findViewById(R.id.txtAge);
        txtSubtitle = v.findViewById(R.id.txtSubtitle);
        txtDescription = v.findViewById(R.id.txtDescription);

        btnTrailer = v.findViewById(R.id.btnTrailer);
        btnDownload = v.findViewById(R.id.btnDownload);
        flDownload = v.findViewById(R.id.flDownload);
        btnFav = v.findViewById(R.id.btnFav);
        btnFavRed = v.findViewById(R.id.btnFavRed);
        btnShare = v.findViewById(R.id.btnShare);

        txtSoon = v.findViewById(R.id.txtSoon);
        imgPlay = v.findViewById(R.id.imgPlay);
        pbDownloading = v.findViewById(R.id.pb_downloading);

        ll_header = v.findViewById(R.id.ll_header);
        sv_on_empty = v.findViewById(R.id.sv_on_empty);
        collapsingToolbar = v.findViewById(R.id.collapsingToolbar);
        specialDivider = v.findViewById(R.id.specialDivider);

        mainContent = v.findViewById(R.id.main_content);
        appBar = v.findViewById(R.id.appbar);
        toolbar = v.findViewById(R.id.toolbar);

        llExtra = v.findViewById(R.id.llExtra);
        txtTitleExtra = v.findViewById(R.id.txtTitleExtra);
        imgPreExtra = v.findViewById(R.id.imgPreExtra);

        vp = v.findViewById(R.id.pager);
        indicator = v.findViewById(R.id.indicator);
        llExtraSlider = v.findViewById(R.id.llExtraSlider);

        itemMenuSearch = v.findViewById(R.id.itemMenuSearch);
        //</editor-fold>

        txtDescription.setMovementMethod(LinkMovementMethod.getInstance());

        // The host is cast to ActivityCabinet here and in many handlers below, so this fragment
        // works only inside that activity.
        if (getActivity() != null)
            ((ActivityCabinet) getActivity()).initializeFragmentActionBar(v, "", false, true);

        // The cache key is the MD5 hash of productUrl, so any code that stores the common product
        // JSON has to use the same key for this lookup to find it.
        productCommon = sp.getProductCommon(UtilWithoutContext.MD5(productUrl));
    }

    @Override
    public EnumFragmentTag getCurrentEnumFragmentTag(){
        return EnumFragmentTag.FR_VIEW_MOVIE;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // When the fragment is attached again while its view still exists, the download-button
        // polling restarts; removeCallbacks first leaves only one repeating chain in the queue.
        if (getView() != null) {
            btnDownload.removeCallbacks(updateDownloadButton);
            btnDownload.post(updateDownloadButton);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the repeating refresh so that it no longer runs once the fragment is detached.
        if (getView() != null) {
            btnDownload.removeCallbacks(updateDownloadButton);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_movie_data, container, false);

        // requireNonNull makes a missing activity fail right here instead of at a later cast.
        vmCabinet = new ViewModelProvider(Objects.requireNonNull(getActivity())).get(VmActivityCabinet.class);

        ((ActivityCabinet) getActivity()).hideSideNavigation();

        // Arguments come from newInstance; without them every string field stays null and
        // showMovie stays false.
        if (getArguments() != null) {
            _id = getArguments().getString(EX_PRODUCT_ID);
            productUid = getArguments().getString(EX_PRODUCT_UID);
            productUrl = getArguments().getString(EX_PRODUCT_URL);
            productType = getArguments().getString(EX_PRODUCT_TYPE);
            productAlias = getArguments().getString(EX_PRODUCT_ALIAS);
            showMovie = getArguments().getBoolean(EX_SHOW_MOVIE);
            _fileContentId = getArguments().getString(EX_FILE_CONTENT_ID);
            _fileContentUId = getArguments().getString(EX_FILE_CONTENT_UID);
            _fileContentType = getArguments().getString(EX_FILE_CONTENT_TYPE);
            _fileTitle = getArguments().getString(EX_FILE_TITLE);
        }

        // Analytics screen info is built from the alias and referer before any data loads;
        // setCommonInfo later updates it with the product id from the JSON.
        screenInfo = new ScreenInfo(EnumScreenType.PRODUCT, productAlias, App.getReferer_screen_info());
        screenInfo.setProductId(_id);

        App.getExpHandler().activateExperimentByScreen(this, screenInfo);

        this.initialize(v);

        setHasOptionsMenu(true);

        // isPreview is still false at this point because no product JSON has arrived, so this
        // depends only on showMovie. The cached options read here feed the auto-start in the
        // observer below.
        if (showMovie && !isPreview) {
            try {
                if (productCommon != null) {
                    JSONObject jsonObject = new JSONObject(productCommon);
                    continueWatchingPlaybackWatching = jsonObject.has("playback_options") && !jsonObject.isNull("playback_options") ? jsonObject.getString("playback_options") : null;
                    // A missing drm_encrypted key gives false, but a present non-boolean value
                    // throws and lands in the catch, with the playback options above already set.
                    continueWatchingPlaybackDrmEnabled = jsonObject.has("drm_encrypted") && jsonObject.getBoolean("drm_encrypted");
                }
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }

        // Shows the spinner while product data loads; the last argument lets the user cancel it.
        // The custom layout replaces the default content and the transparent window background
        // leaves only that layout visible.
        if (progress == null || !progress.isShowing()) {
            progress = ProgressDialog.show(getContext(), null, null, true, true);
            progress.setContentView(R.layout.elemento_progress_splash);
            progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // LiveData for productUrl; the observer below handles both a null emission, which falls
        // back to the cache, and real JSON.
        LiveData<String> _productData = vmCabinet.getProductData(productUrl);

        _productData.observe(getViewLifecycleOwner(), productJson -> {
            // Null means no fresh data, so the screen is filled from productCommon when there is
            // one and showMovie is still honoured. The observer stays attached in this branch, so
            // a later non-null value is handled too.
            if (productJson == null) {
                if (productCommon != null)
                    setCommonInfo(productCommon);

                if (showMovie && !isPreview) {
                    // A finished download for the file-content id plays offline from position 0
                    // with playerFromDownloads true; otherwise streaming starts with the cached
                    // options.
                    if(UtilWithoutContext.isDownloadExists(getContext(), _fileContentId))
                        startPlayerOffline(0L, _fileContentId, _fileContentUId, _fileContentType, _fileTitle, continueWatchingPlaybackWatching, true);
                    else
                        startStreamDataListenerStarter(continueWatchingPlaybackWatching, continueWatchingPlaybackDrmEnabled);
                }
            } else {
                try {
                    productData = productJson;
                    JSONObject jsonObject = new JSONObject(productJson);

                    // isPreview is set before setCommonInfo runs, because setCommonInfo reads it
                    // when it decides whether download_options are kept.
                    isPreview = jsonObject.has("is_preview") && jsonObject.getBoolean("is_preview");

                    setCommonInfo(productJson);

                    // Simplifies to isPreview && (child || !isSpecial). A preview on a child
                    // profile shows the label; a special preview on an adult profile hides it.
                    txtSoon.setVisibility(isPreview && (sp.isChild() || (!sp.isChild() && !isSpecial)) ? View.VISIBLE : View.GONE);

                    isPremium = jsonObject.has("premium") && jsonObject.getBoolean("premium");

                    trailer_src = jsonObject.has("trailer_src") && !jsonObject.isNull("trailer_src") ? jsonObject.getString("trailer_src") : null;
                    // The trailer button is shown only to non-child profiles, and only when
                    // trailer_src is present.
                    btnTrailer.setVisibility(trailer_src != null && !sp.isChild() ? View.VISIBLE : View.GONE);
                    imgPlay.setVisibility(isPreview && (!isPreview || trailer_src == null) ? View.GONE : View.VISIBLE);

                    // inFavoriteList decides the icons of both favorite buttons and whether their
                    // click handlers call the add request or the delete request.
                    inFavoriteList = jsonObject.has("in_favoritelist") && jsonObject.getBoolean("in_favoritelist");
                    btnFav.setImageResource(inFavoriteList ? R.drawable.ic_minus_white : R.drawable.ic_plus_white);
                    btnFavRed.setCompoundDrawablesWithIntrinsicBounds(inFavoriteList ? getResources().getDrawable(R.drawable.ic_minus_red) : getResources().getDrawable(R.drawable.ic_plus_red), null, null, null);
                    // Only on child profiles does the red favorite button get text; adult profiles
                    // use the icon button btnFav instead, which is hidden for children just below.
                    if (sp.isChild())
                        btnFavRed.setText(inFavoriteList ? getString(R.string.fav_remove_button) : getString(R.string.fav_add_button));

                    btnFav.setVisibility(sp.isChild() ? View.GONE : View.VISIBLE);

                    // Re-tints the icons after their images were replaced above, because a
                    // drawable set with setImageResource does not carry the custom tint.
                    setBtnStrokeColor();

                    String age = jsonObject.has("rating_age") && !jsonObject.isNull("rating_age") ? jsonObject.getString("rating_age") : null;

                    txtAge.setText(age != null ? age : "");
                    txtAge.setVisibility(age != null ? View.VISIBLE : View.GONE);

                    String alias = jsonObject.has("alias") && !jsonObject.isNull("alias") ? jsonObject.getString("alias") : "";
                    // Opens the adult-content confirmation when the age rating requires it; its
                    // outcome comes back in onActivityResult.
                    checkRatingAge(age, alias);

                    JSONArray items = jsonObject.has("items") ? jsonObject.getJSONArray("items") : null;

                    // Runs after setCommonInfo has built the tabs. With exactly one item in the
                    // list, the first tab is renamed to the series title string.
                    if (items != null && items.length() == 1) {
                        TabLayout.Tab tab = tabLayout.getTabAt(0);
                        if (tab != null) {
                            tab.setText(R.string.tab_series_title);
                        }
                    }
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }

                // Same auto-start as in the null branch, but now isPreview is known, so previews
                // never auto-play.
                if (showMovie && !isPreview) {
                    if(UtilWithoutContext.isDownloadExists(getContext(), _fileContentId))
                        startPlayerOffline(0L, _fileContentId, _fileContentUId, _fileContentType, _fileTitle, continueWatchingPlaybackWatching, true);
                    else
                        startStreamDataListenerStarter(continueWatchingPlaybackWatching, continueWatchingPlaybackDrmEnabled);
                }

                // Observers are removed after the first real JSON, so later emissions of this
                // LiveData no longer redraw the screen.
                _productData.removeObservers(getViewLifecycleOwner());
            }

            // Runs on every emission, null included, so the loading spinner closes whether fresh
            // data came or not.
            if (progress != null)
                progress.dismiss();
        });


        // Refreshes once right away, then replaces the repeating Runnable, which reruns
        // refreshDownloadButton every 500 ms through btnDownload's handler until onDetach removes
        // it.
        refreshDownloadButton();

        // Removing the old instance before replacing the field drops any chain still queued from
        // an earlier view, so recreating the view does not leave two loops running.
        btnDownload.removeCallbacks(updateDownloadButton);
        updateDownloadButton =  new Runnable() {
            @Override
            public void run() {
                refreshDownloadButton();
                btnDownload.postDelayed(this, 500);
            }
        };
        btnDownload.post(updateDownloadButton);

        // Poster click. For a non-preview it reads the playback options and DRM flag that
        // setCommonInfo stored as tags, and it prefers a local download named by _id over
        // streaming. For a preview it plays only the trailer, and only when one exists.
        imgPre.setOnClickListener(view -> {
            if (!isPreview) {
                String playbackOptions = (String) view.getTag(R.id.playback_options);
                Boolean drmEncrypted = (Boolean) view.getTag(R.id.drm_encrypted);
                // A missing tag, for instance before setCommonInfo has run, is treated as no DRM.
                drmEncrypted = drmEncrypted != null ? drmEncrypted : false;

                if(UtilWithoutContext.isDownloadExists(getContext(), _id))
                    startPlayerOffline(0L, _id, productUid, productType, title, playbackOptions, false);
                else
                    startStreamDataListenerStarter(playbackOptions, drmEncrypted);

                // statistic
                App.getRepo().postStatClickStartPlay(productType, productUid, new SampleElement(ElementType.PRODUCT.getNameString(), productAlias, null), null, screenInfo);
            } else {
                if (trailer_src != null)
                    startTrailerPlaying("Trailer");
            }
        });

        // The single extra video plays special_video_src, which setCommonInfo sets only when
        // additional_content has at least two entries.
        imgPreExtra.setOnClickListener((v1) -> startTrailerPlayingExtra(special_video_src, "Additional"));

        btnTrailer.setOnClickListener(view -> {
            startTrailerPlaying("Trailer");

            // statistic
            App.getRepo().postStatClickStartPlay("Trailer", productUid, new SampleElement("button", "play_trailer", null, btnTrailer.getText().toString()), null, screenInfo);
        });

        // setCommonInfo hides this button when web_url is null, so the shared text is normally the
        // product's web address.
        btnShare.setOnClickListener(view -> {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
            share.putExtra(Intent.EXTRA_TEXT, web_url);
            startActivity(Intent.createChooser(share, "Share URL"));
        });

        // The stat is posted with the intended new state before the request is sent.
        // inFavoriteList flips only after the server reports success; a false or null result
        // leaves both the icon and the state unchanged.
        btnFav.setOnClickListener(view -> {
            App.getRepo().postStatFavorites(!inFavoriteList, _id, screenInfo, null);
            if (inFavoriteList) {
                LiveData<Boolean> _deleteProfileFavorite = vmCabinet.deleteProfileFavorite(App.getCurrentProfileId(), _id);
                _deleteProfileFavorite.observe(getViewLifecycleOwner(), success -> {
                    if (success != null) {
                        if (success) {
                            // The animated minus icon is swapped in and started only if the
                            // drawable it produces is Animatable.
                            btnFav.setImageResource(R.drawable.animated_minus_white);
                            Drawable drawable = btnFav.getDrawable();
                            if (drawable instanceof Animatable) {
                                Animatable anim = (Animatable) drawable;
                                anim.start();
                            }
                            setBtnStrokeColor();
                            Toast.makeText(getActivity(), R.string.removed_from_favorites, Toast.LENGTH_SHORT).show();
                            // postValue on the shared view model lets other screens that observe
                            // it reload their favorites lists.
                            vmCabinet.needToUpdateFavorites.postValue(true);
                            inFavoriteList = false;
                        }
                    }
                });
            } else {
                // Adding mirrors removal: the plus animation, a toast, the shared refresh flag,
                // and then inFavoriteList set to true.
                LiveData<Boolean> _postProfileFavorite = vmCabinet.postProfileFavorite(App.getCurrentProfileId(), _id);
                _postProfileFavorite.observe(getViewLifecycleOwner(), success -> {
                    if (success != null) {
                        if (success) {
                            btnFav.setImageResource(R.drawable.animated_plus_white);
                            Drawable drawable = btnFav.getDrawable();
                            if (drawable instanceof Animatable) {
                                Animatable anim = (Animatable) drawable;
                                anim.start();
                            }
                            setBtnStrokeColor();
                            Toast.makeText(getActivity(), R.string.added_to_favorites, Toast.LENGTH_SHORT).show();
                            vmCabinet.needToUpdateFavorites.postValue(true);
                            inFavoriteList = true;
                        }
                    }
                });
            }
        });

        // Same toggle for the red text button of the child layout; on success it also swaps the
        // button label.
        btnFavRed.setOnClickListener(view -> {
            App.getRepo().postStatFavorites(!inFavoriteList, _id, screenInfo, btnFavRed.getText().toString());
            if (inFavoriteList) {
                LiveData<Boolean> _deleteProfileFavorite = vmCabinet.deleteProfileFavorite(App.getCurrentProfileId(), _id);
                _deleteProfileFavorite.observe(getViewLifecycleOwner(), success -> {
                    if (success != null) {
                        if (success) {
                            // Index 0 of getCompoundDrawables is the left drawable that was set on
                            // the line above, so the animation started is the new one.
                            btnFavRed.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.animated_minus_red), null, null, null);
                            Drawable drawable = btnFavRed.getCompoundDrawables()[0];
                            if (drawable instanceof Animatable) {
                                Animatable anim = (Animatable) drawable;
                                anim.start();
                            }
                            Toast.makeText(getActivity(), R.string.removed_from_favorites, Toast.LENGTH_SHORT).show();
                            vmCabinet.needToUpdateFavorites.postValue(true);
                            inFavoriteList = false;
                            btnFavRed.setText(R.string.fav_add_button);
                        }
                    }
                });
            } else {
                LiveData<Boolean> _postProfileFavorite = vmCabinet.postProfileFavorite(App.getCurrentProfileId(), _id);
                _postProfileFavorite.observe(getViewLifecycleOwner(), success -> {
                    if (success != null) {
                        if (success) {
                            btnFavRed.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.animated_plus_red), null, null, null);
                            Drawable drawable = btnFavRed.getCompoundDrawables()[0];
                            if (drawable instanceof Animatable) {
                                Animatable anim = (Animatable) drawable;
                                anim.start();
                            }
                            Toast.makeText(getActivity(), R.string.added_to_favorites, Toast.LENGTH_SHORT).show();
                            vmCabinet.needToUpdateFavorites.postValue(true);
                            inFavoriteList = true;
                            btnFavRed.setText(R.string.fav_remove_button);
                        }
                    }
                });
            }
        });

        // The search icon opens the activity's search screen.
        itemMenuSearch.setOnClickListener(v1 -> ((ActivityCabinet)getActivity()).openSearchQueryScreen());

        // Delegates to the activity with the current id, download options, title and raw
        // productData; productData stays null until fresh JSON has arrived.
        btnDownload.setOnClickListener(v1 -> {
            Log.e("TAG", "FrMovieData");
            ((ActivityCabinet)getActivity()).startFileDownloderOnClick(_id, download_options, title, productData, screenInfo);
        });

        return v;
    }

    /**
     * Only the exact string "18+" triggers the gate, and only while the current profile has not
     * agreed yet. The result returns in onActivityResult under REQUEST_CODE_18.
     */
    private void checkRatingAge(String age, String alias) {
        if (age != null && age.equals("18+")) {
            if (!sp.getRestricted18Agree(App.getCurrentProfileId())) {
                Intent startRestricted18 = ActivityRestricted18.Companion.newIntent(requireContext());
                startActivityForResult(startRestricted18, REQUEST_CODE_18);
            }
        }
    }

    /**
     * Tints the download, favorite and share icons with the opaque font colour, but only after
     * setCommonInfo parsed a special font colour; otherwise the default icon colours stay. It is
     * called after every icon swap because a new drawable arrives without this tint.
     */
    private void setBtnStrokeColor() {
        if (fontColorWithAlpha != 0) {
            btnDownload.getDrawable().setTint(fontColor);
            btnFav.getDrawable().setTint(fontColor);
            btnShare.getDrawable().setTint(fontColor);
        }
    }

    /**
     * Fills the header from a product JSON string, either fresh data or the cached productCommon.
     * It overwrites _id, productUid and title, sets special colours and extra videos, stores
     * poster tags, sets year, subtitle, description, download and share buttons, then chooses the
     * layout and builds the tabs. A JSONException, for example from a missing "title" or "uid",
     * both read with getString, stops the rest after logging.
     */
    @SuppressWarnings({"ConstantConditions", "unused"})
    public void setCommonInfo(String productJson) {
        try {

            JSONObject jsonObject = new JSONObject(productJson);

            title = jsonObject.getString("title");
            // _id becomes null when the JSON lacks it, which also skips the download-tracker
            // lookup in refreshDownloadButton.
            _id = jsonObject.has("_id") && !jsonObject.isNull("_id") ? jsonObject.getString("_id") : null;
            if(screenInfo != null && _id != null)
                screenInfo.setProductId(_id);
            productUid = jsonObject.getString("uid");

            // галерея с отдельным тайтлом
            isSpecial = jsonObject.has("special") && jsonObject.getBoolean("special");
            // Colour fields are replaced only when a colour object is present; without one they
            // keep whatever an earlier call stored.
            if (jsonObject.has("color") && !jsonObject.isNull("color")) {
                special_back_color_1 = jsonObject.getJSONObject("color").has("back_color_1") ? jsonObject.getJSONObject("color").getString("back_color_1") : null;
                special_back_color_2 = jsonObject.getJSONObject("color").has("back_color_2") ? jsonObject.getJSONObject("color").getString("back_color_2") : null;
                special_font_color = jsonObject.getJSONObject("color").has("font_color") ? jsonObject.getJSONObject("color").getString("font_color") : null;
            }
            // дополнительная информация
            if (jsonObject.has("additional_content") && !jsonObject.isNull("additional_content")
                    && jsonObject.getJSONArray("additional_content").length() > 1) {
                // Index 1 is the entry used for the single extra video, so entry 0 of
                // additional_content is never shown; the slider below also starts at index 1.
                JSONObject jsonExtra0 = jsonObject.getJSONArray("additional_content").getJSONObject(1);
                special_video_src = jsonExtra0.has("video_src") ? jsonExtra0.getString("video_src") : null;
                special_video_title = jsonExtra0.has("title") ? jsonExtra0.getString("title") : null;
                // The extra image path is read only when a packshot object with an image_15x key
                // exists; otherwise it stays null and the single extra block is hidden.
                special_video_img = jsonExtra0.has("packshot") && jsonExtra0.getJSONObject("packshot").has("image_15x") ? jsonExtra0.getJSONObject("packshot").getString("image_15x") : null;
            }

            txtName.setText(title);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);

            // Logo path, taken only when both the logotype object and its image_15x value are
            // present and not null.
            logotype = jsonObject.has("logotype") && !jsonObject.isNull("logotype") && jsonObject.getJSONObject("logotype").has("image_15x") && !jsonObject.getJSONObject("logotype").isNull("image_15x") ? jsonObject.getJSONObject("logotype").getString("image_15x") : null;

            // The divider is hidden first so that a non-special product rendered after a special
            // one does not keep it visible.
            specialDivider.setVisibility(View.GONE);
            if (isSpecial && !sp.isChild()) {
                specialDivider.setVisibility(View.VISIBLE);

                imgTitle.setVisibility(View.GONE);
                txtName.setVisibility(View.GONE);

                // The length check skips empty or very short values; Color.parseColor then needs a
                // valid hex colour after the added "#". The same colour goes to the content, app
                // bar and toolbar, and to the activity's status bar.
                if (special_back_color_1 != null && special_back_color_1.length() > 4) {
                    int color = Color.parseColor("#" + special_back_color_1);

                    mainContent.setBackgroundColor(color);
                    appBar.setBackgroundColor(color);
                    toolbar.setBackgroundColor(color);

                    ((ActivityCabinet) getActivity()).updateStatusBarColor(special_back_color_1, special_font_color);
                }
                if (!TextUtils.isEmpty(special_font_color) && special_font_color.length() > 4) {
                    int fontColorInt = Color.parseColor("#" + special_font_color);
                    fontColor = fontColorInt;

                    // "50" is prepended as the alpha byte: font colour "FFFFFF" becomes
                    // "#50FFFFFF", the same white at alpha 0x50, that is 80 of 255. This works
                    // only when the colour string is six hex digits.
                    int fontColorAlphaInt = Color.parseColor("#50" + special_font_color);
                    fontColorWithAlpha = fontColorAlphaInt;

                    toolbar.setTitleTextColor(fontColorInt);

                    txtDescription.setTextColor(fontColorInt);
                    txtTitleExtra.setTextColor(fontColorInt);
                    btnTrailer.setTextColor(fontColorInt);
                    tabLayout.setTabTextColors(fontColorInt, fontColorInt);

                    txtYear.setTextColor(fontColorAlphaInt);
                    txtSubtitle.setTextColor(fontColorAlphaInt);

                    txtAge.setTextColor(fontColorInt);
                    // The age badge gets a translucent fill; the trailer and icon buttons get a 3
                    // px translucent outline with 6 px corners.
                    GradientDrawable ageGD = new GradientDrawable();
                    ageGD.setShape(GradientDrawable.RECTANGLE);
                    ageGD.setCornerRadius(6);
                    ageGD.setColor(fontColorWithAlpha);
                    txtAge.setBackgroundDrawable(ageGD);

                    GradientDrawable trailerGD = new GradientDrawable();
                    trailerGD.setShape(GradientDrawable.RECTANGLE);
                    trailerGD.setCornerRadius(6);
                    trailerGD.setStroke(3, fontColorWithAlpha);
                    btnTrailer.setBackgroundDrawable(trailerGD);

                    GradientDrawable btnFavGD = new GradientDrawable();
                    btnFavGD.setShape(GradientDrawable.RECTANGLE);
                    btnFavGD.setCornerRadius(6);
                    btnFavGD.setStroke(3, fontColorWithAlpha);
                    btnFav.setBackgroundDrawable(btnFavGD);

                    // The same GradientDrawable instance serves favorite, share and download, so a
                    // change made to it shows on all three buttons.
                    btnShare.setBackgroundDrawable(btnFavGD);
                    btnDownload.setBackgroundDrawable(btnFavGD);

                    setBtnStrokeColor();
                }

                // дополнительная информация
                if (jsonObject.has("additional_content") && !jsonObject.isNull("additional_content")
                        && jsonObject.getJSONArray("additional_content").length() > 1) {

                    // With more than two entries, entries 1 onward go to a pager with a circle
                    // indicator; with exactly two, a single block is built from entry 1. For
                    // example, three entries give a two-page slider.
                    if (jsonObject.getJSONArray("additional_content").length() > 2) {
                        llExtra.setVisibility(View.GONE);
                        llExtraSlider.setVisibility(View.VISIBLE);

                        JSONArray _arrExtra = jsonObject.getJSONArray("additional_content");
                        JSONArray jsonArrayExtra = new JSONArray();
                        for (int i = 1; i < _arrExtra.length(); i++) {
                            jsonArrayExtra.put(_arrExtra.getJSONObject(i));
                        }

                        ExtraPagerAdapter extraPagerAdapter = new ExtraPagerAdapter(getChildFragmentManager(), jsonArrayExtra, productUid, "Additional");
                        vp.setAdapter(extraPagerAdapter);

                        indicator.setViewPager(vp);

                        // The indicator takes fontColor, which is still 0 if no special font
                        // colour was parsed.
                        UtilWithoutContext.colorizeCircleIndicator(indicator, fontColor);
                    } else {
                        llExtraSlider.setVisibility(View.GONE);

                        if (!TextUtils.isEmpty(special_video_title) && !TextUtils.isEmpty(special_video_img) && !TextUtils.isEmpty(special_video_src)) {
                            llExtra.setVisibility(View.VISIBLE);

                            txtTitleExtra.setText(special_video_title);
                            // Tags the extra image's analytics element with the video title.
                            imgPreExtra.getElement().setParams("product", special_video_title, null, null);

                            Glide.with(getActivity()).load(API_DOMAIN + special_video_img).diskCacheStrategy(DiskCacheStrategy.DATA).into(imgPreExtra);

                            imgPreExtra.setTag(R.id.playback_options, special_video_src);
                            imgPreExtra.setTag(R.id.drm_encrypted, false);
                        } else
                            llExtra.setVisibility(View.GONE);
                    }
                } else {
                    llExtraSlider.setVisibility(View.GONE);
                    llExtra.setVisibility(View.GONE);
                }
            } else {
                // Non-special products, and every product on a child profile, show the logo image
                // when one exists and the text name otherwise.
                if (logotype != null) {
                    imgTitle.setVisibility(View.VISIBLE);
                    txtName.setVisibility(View.GONE);

                    Glide.with(getActivity()).load(API_DOMAIN + logotype).diskCacheStrategy(DiskCacheStrategy.DATA).into(imgTitle);
                } else {
                    imgTitle.setVisibility(View.GONE);
                    txtName.setVisibility(View.VISIBLE);
                }
            }

            // The background image_1x path is used both as the poster and as the placeholder image
            // passed to every player intent.
            background = jsonObject.has("background") && jsonObject.getJSONObject("background").has("image_1x") && !jsonObject.getJSONObject("background").isNull("image_1x") ? jsonObject.getJSONObject("background").getString("image_1x") : null;
            if (background != null) {
                Glide.with(getActivity()).load(API_DOMAIN + background).diskCacheStrategy(DiskCacheStrategy.DATA).into(imgPre);
            }
            // Stored as view tags so the poster click listener reads the values from the latest
            // setCommonInfo call.
            String playbackOptions = jsonObject.has("playback_options") && !jsonObject.isNull("playback_options") ? jsonObject.getString("playback_options") : null;
            imgPre.setTag(R.id.playback_options, playbackOptions);
            boolean drm_encrypted = jsonObject.has("drm_encrypted") && jsonObject.getBoolean("drm_encrypted");
            imgPre.setTag(R.id.drm_encrypted, drm_encrypted);

            // The year prefers "year" and falls back to "release_year_start". For example, year 0
            // and a start year of 2015 shows 2015; with both missing the view is hidden, although
            // its text becomes "0".
            int year = jsonObject.has("year") && !jsonObject.isNull("year") ? jsonObject.getInt("year") : 0;
            int year2 = jsonObject.has("release_year_start") && !jsonObject.isNull("release_year_start") ? jsonObject.getInt("release_year_start") : 0;
            txtYear.setVisibility((year > 0 || year2 > 0 ? View.VISIBLE : View.GONE));
            txtYear.setText(String.valueOf((year > 0 ? year : (year2 > 0 ? year2 : 0))));

            String subtitle = jsonObject.has("subtitle") && !jsonObject.isNull("subtitle") ? jsonObject.getString("subtitle") : null;
            txtSubtitle.setText(subtitle != null ? subtitle : "");
            txtSubtitle.setVisibility((subtitle != null ? View.VISIBLE : View.GONE));

            description = jsonObject.has("description") && !jsonObject.isNull("description") ? jsonObject.getString("description") : null;
            txtDescription.setVisibility((description != null ? View.VISIBLE : View.GONE));
            // Visibility was decided before trimming, so a description made only of spaces leaves
            // a visible but empty view.
            description = description != null ? description.trim() : null;

            // короткое описание выводится целиком, длинное обрезается до 160 символов
            if (description != null)
                setTextWithExpandOrCollapse(description.length() > 160
                        ? description.substring(0, 160) + "... " + getString(R.string.expand_description_link)
                        : description, 5, false);
            else
                txtDescription.setText("");

            // Refreshes again now that _id may have changed from the argument value to the JSON
            // value.
            refreshDownloadButton();

            // Kept only for non-previews whose JSON has download_options and a true
            // "downloadable"; an empty string is turned into null on the next line.
            download_options = !isPreview && jsonObject.has("download_options")
                    && !jsonObject.isNull("download_options") && jsonObject.has("downloadable") && jsonObject.getBoolean("downloadable")
                    ? jsonObject.getString("download_options")
                    : null;

            if (download_options != null && download_options.isEmpty()) download_options = null;

            // Download controls appear only for the "Product.Movie" type from the arguments, and
            // only with usable download options.
            btnDownload.setVisibility(download_options != null && productType.equals("Product.Movie") ? View.VISIBLE : View.GONE);
            flDownload.setVisibility(download_options != null && productType.equals("Product.Movie") ? View.VISIBLE : View.GONE);

            // The share button is shown only when a web_url exists, which also keeps the shared
            // text from being null.
            web_url = jsonObject.has("web_url") && !jsonObject.isNull("web_url") ? jsonObject.getString("web_url") : null;
            btnShare.setVisibility(web_url != null ? View.VISIBLE : View.GONE);

            // similar See Also
            JSONArray similar = jsonObject.has("similar") && !jsonObject.isNull("similar") ? jsonObject.getJSONArray("similar") : null;

            JSONArray items = jsonObject.has("items") ? jsonObject.getJSONArray("items") : null;

            // hasAbout is true for every non-child profile, so emptyData can be true only on child
            // profiles with no items and no similar entries.
            boolean hasSeasons = items != null && items.length() > 0;
            boolean hasAbout = !sp.isChild();
            boolean hasSimilar = similar != null && similar.length() > 0;

            final boolean emptyData = !hasSeasons && !hasAbout && !hasSimilar;

            // With no tabs, the header moves into the plain scroll view; otherwise it goes back
            // into the collapsing toolbar. The parent check avoids a remove and add when the
            // header is already in place.
            if (emptyData) {
                tabLayout.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);
                sv_on_empty.setVisibility(View.VISIBLE);
                if (ll_header.getParent() != sv_on_empty)
                    moveHeadView(ll_header, sv_on_empty);
            } else {
                tabLayout.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.VISIBLE);
                sv_on_empty.setVisibility(View.GONE);
                if (ll_header.getParent() != collapsingToolbar)
                    moveHeadView(ll_header, collapsingToolbar);

            }
            // Builds a fresh tab adapter from the three flags on every call.
            fillTabs(hasSeasons, hasAbout, hasSimilar);

        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    //<editor-fold desc="Download Button">
    private void refreshDownloadButton() {
        // Returns early without a view. The work is posted so it runs on the UI thread, and it
        // checks the context again because the fragment may detach before the posted work runs.
        if (getView() == null)
            return;
        getView().post(() -> {
            if (getContext() == null)
                return;
            // Tracker state wins over the file check: completed shows the bin icon; downloading,
            // queued and stopped show the cross with progress; removing, restarting and failed
            // show the download icon. With no tracker entry, the bin shows if a content file for
            // _id exists. The analytics element name follows the icon.
            Download download = null;
            if (_id != null)
                download = App.getDownloadTracker().getDownload(_id);
            if (download != null)
                switch (download.state) {
                    case Download.STATE_COMPLETED:
                        btnDownload.setImageResource(R.drawable.ic_bin);
                        btnDownload.getElement().setElementName("trash");
                        pbDownloading.setVisibility(View.GONE);
                        break;
                    case Download.STATE_DOWNLOADING:
                    case Download.STATE_QUEUED:
                    case Download.STATE_STOPPED:
                        btnDownload.setImageResource(R.drawable.ic_x);
                        pbDownloading.setVisibility(View.VISIBLE);
                        btnDownload.getElement().setElementName("cross");
                        // The percentage is truncated, so 42.7 shows as 42 on the progress bar.
                        pbDownloading.setProgress((int) download.getPercentDownloaded());
                        break;
                    case Download.STATE_REMOVING:
                    case Download.STATE_RESTARTING:
                    case Download.STATE_FAILED:
                        btnDownload.getElement().setElementName("to_download");
                        btnDownload.setImageResource(R.drawable.ic_downloads);
                        pbDownloading.setVisibility(View.GONE);
                        break;
                }
            else {
                if (UtilWithoutContext.isContentFileExists(getContext(), _id)) {
                    btnDownload.setImageResource(R.drawable.ic_bin);
                    btnDownload.getElement().setElementName("trash");
                    pbDownloading.setVisibility(View.GONE);
                } else {
                    btnDownload.getElement().setElementName("to_download");
                    btnDownload.setImageResource(R.drawable.ic_downloads);
                    pbDownloading.setVisibility(View.GONE);
                }
            }
            setBtnStrokeColor();
        });
    }

    /**
     * Created in onCreateView and kept as a field so that onAttach and onDetach post or remove the
     * same instance.
     */
    private Runnable updateDownloadButton;
    //</editor-fold>

    private void fillTabs(boolean hasSeasons, boolean hasAbout, boolean hasSimilar) {
        // Tabs are added in the fixed order seasons, about, similar, each only when present, so
        // positions shift: with no seasons, the about tab is at position 0.
        AdapterFragmentsTabs tabsAdapter =  new AdapterFragmentsTabs(getChildFragmentManager());
        if(hasSeasons) tabsAdapter.addFrag(FrMvSeasons.newInstance(productUrl, _id), getString(R.string.tab_title_seasons));
        if(hasAbout) tabsAdapter.addFrag(FrMvAbout.newInstance(productUrl), getString(productType.equals("Product.Movie") ? R.string.tab_title_about_movie : R.string.tab_title_about_series));
        if(hasSimilar) tabsAdapter.addFrag(FrMvSame.newInstance(productUrl), getString(R.string.tab_title_similar));
        // Keeps every page alive, for example a limit of 2 for three tabs; ViewPager raises values
        // below 1 to 1.
        viewPager.setOffscreenPageLimit(tabsAdapter.getCount() - 1);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // onPageSelected does not fire for the page shown first, so this one-time flag sends
            // the tab stat on the first scroll callback at position 0.
            private boolean _firstScroll = true;
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if(position == 0 && _firstScroll) {
                    _firstScroll = false;
                    sendLoggerEvent(position);
                }
            }

            @Override
            public void onPageSelected(int position) {
                sendLoggerEvent(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            private void sendLoggerEvent(int position) {
                // Maps the page's fragment class to a stat name; a class not listed leaves the
                // empty string.
                Class clazzInside = tabsAdapter.getItem(position).getClass();
                String showTab = "";
                if(clazzInside.equals(FrMvSeasons.class)) showTab = "seasons";
                if(clazzInside.equals(FrMvAbout.class)) showTab = "about";
                if(clazzInside.equals(FrMvSame.class)) showTab = "similar";
                App.getRepo().postStatShowTab(_id, screenInfo, showTab);
            }
        });
        // setupWithViewPager creates one tab per adapter page using its page title, so the tab
        // strip exists only after this line.
        viewPager.setAdapter(tabsAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Child 0 of the TabLayout is taken as its tab strip; each tab view gets a click listener
        // that posts a click stat with the tab's category and visible title.
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            final int finalI = i;
            tabStrip.getChildAt(i).setOnClickListener(view -> {
                Class clazzInside = tabsAdapter.getItem(finalI).getClass();
                String nameTab = tabsAdapter.getPageTitle(finalI).toString();
                String catName = null;
                if(clazzInside.equals(FrMvSeasons.class)) catName = "seasons";
                if(clazzInside.equals(FrMvAbout.class)) catName = "about";
                if(clazzInside.equals(FrMvSame.class)) catName = "similar";

                // statistic
                App.getRepo().postStatClick(new SampleElement(ElementType.BUTTON.getNameString(), catName, null, nameTab), null, screenInfo);
            });
        }
    }

    // region ### helper ###
    private void moveHeadView(View v, ViewGroup newParent) {
        // The header is detached from its current parent first, because addView throws
        // IllegalStateException for a view that still has a parent. New LinearLayout params give
        // it full width, wrap-content height and a zero top margin.
        ViewGroup parent = (ViewGroup) v.getParent();
        if (parent != null)
            parent.removeView(v);


        LinearLayout.LayoutParams parameter = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parameter.topMargin = 0;
        v.setLayoutParams(parameter);

        newParent.addView(v);
    }
    // endregion

    private void showVpnErrorDialog() {
        // Shows the VPN error dialog with its title and message strings, using the fragment's own
        // manager.
        DiVPN diVPN = DiVPN.newInstance(getString(R.string.error_vpn_title), getString(R.string.error_vpn_message));
        diVPN.show(getFragmentManager().beginTransaction(), "FR_TAG_DI_GOOGLE_PLAY_ERROR");
    }

    /**
     * Does nothing when the options are null. Otherwise it shows the spinner and requests stream
     * data. An error body is checked for the two VPN codes; a success with no playlists leads to a
     * partner dialog, the purchase screen or a billing toast; a success with playlists opens the
     * player, first asking about mobile data when needed.
     */
    public void startStreamDataListenerStarter(String playbackOptions, boolean drmEncrypted) {
        if (playbackOptions != null) {
            if (progress == null || !progress.isShowing()) {
                progress = ProgressDialog.show(getContext(), null, null, true, true);
                progress.setContentView(R.layout.elemento_progress_splash);
                progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            LiveData<StreamDataAndServerNext> streamDataListenerStarter = vmCabinet.getStreamData(playbackOptions, drmEncrypted);
            streamDataListenerStarter.observe(getViewLifecycleOwner(), streamResult -> {
                // The error body is parsed as JSON; a body that is not JSON throws and is only
                // logged, so such errors show nothing beyond the spinner closing.
                if (streamResult != null && !streamResult.isCodeSuccess()) {
                    try {
                        Log.e("showVPNError", streamResult.getResponseMessage());
                        JSONObject error = new JSONObject(streamResult.getResponseMessage());
                        String message = error.has("message") ? error.getString("message") : "";
                        if (message.equals("USER_USE_ANONYMIZER") || message.equals("FORBIDEN_IP"))
                            showVpnErrorDialog();
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                } else if (streamResult != null && streamResult.isCodeSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(streamResult.getPlaybackOptionsResult());
                        JSONArray upgradeOptions;
                        int playlists_length = jsonObject.getJSONArray("playlists").length();
                        // An empty playlists array means no playable stream; a non-empty partner
                        // URL takes precedence over the upgrade options.
                        if (playlists_length < 1) {
                            upgradeOptions = jsonObject.getJSONArray("upgrade_options");

                            if (streamResult.getPartnerUrl().length() > 0) {
                                FragmentTransaction ftPartner = getActivity().getSupportFragmentManager().beginTransaction();
                                DiPartner diPartner = DiPartner.newInstance(
                                        streamResult.getPartnerLogo(),
                                        streamResult.getPartnerMessage(),
                                        streamResult.getPartnerPhone(),
                                        streamResult.getPartnerUrl());
                                diPartner.show(ftPartner, "FR_TAG_DI_PARTNER");
                            } else {
                                if (upgradeOptions.length() > 0) {
                                    // Subscriptions are reset to an empty string and each option's
                                    // googleplay_id is passed to setGPidOriginal in order. An
                                    // option without that key is only logged, and the loop
                                    // continues.
                                    sp.setSubscriptions("");
                                    for (int j = 0; j < upgradeOptions.length(); j++) {
                                        try {
                                            String gPidOriginal = upgradeOptions.getJSONObject(j).getString("googleplay_id");
                                            sp.setGPidOriginal(gPidOriginal);
                                        } catch (Exception e) {
                                            Log.e("setGPidOriginal", e.getMessage(), e);
                                        }
                                    }
                                    ((ActivityCabinet) getActivity()).openFragmentGetTrialOrBuy(background);
                                } else
                                    Toast.makeText(getActivity(), R.string.error_billing_not_available, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String encryptedUrlResultCasting = "";

                            // Reads the HLS source from the first item of the last playlist; with
                            // playlists [a, b] it reads b.items[0].sources.hls.
                            String _encryptedUrl = jsonObject.getJSONArray("playlists").getJSONObject(jsonObject.getJSONArray("playlists").length() - 1).getJSONArray("items").getJSONObject(0).getJSONObject("sources").getString("hls");
                            if (!TextUtils.isEmpty(encryptedUrlResultCasting)) _encryptedUrl = encryptedUrlResultCasting;
                            String dashUrlResult;

                            String drmSchemesResult = null;

                            // A DRM id is taken only when drm_encrypted is true and drm_id is
                            // present and not null.
                            if (jsonObject.has("drm_encrypted") && jsonObject.getBoolean("drm_encrypted")
                                    && jsonObject.has("drm_id") && !jsonObject.isNull("drm_id"))
                                drmSchemesResult = jsonObject.getString("drm_id");

                            // "dash" is read with getString, so a missing key throws and the
                            // player is not started.
                            dashUrlResult = jsonObject.getJSONArray("playlists").getJSONObject(jsonObject.getJSONArray("playlists").length() - 1).getJSONArray("items").getJSONObject(0).getJSONObject("sources").getString("dash");
                            // These locals shadow the fields _id and title, so the player gets the
                            // ids, type and title of the stream result, which can be another
                            // episode than the product shown.
                            String _id = jsonObject.getString("_id");
                            String productUId = jsonObject.getString("uid");
                            String product_type = jsonObject.getString("_cls");
                            String title = jsonObject.getString("title");

                            // The resume position comes from the app-wide current position value.
                            long timestamp = App.currentPosition;

                            // подставляем данные следущей серии, в которой нажали играть
                            streamDataServerNext = streamResult;

                            // DASH is chosen only when a DRM id exists; otherwise the HLS path is
                            // used.
                            String streamUrl = drmSchemesResult != null && dashUrlResult != null ? dashUrlResult : _encryptedUrl;
                            // When mobile traffic is not allowed in settings and the device is on
                            // mobile internet, the confirm dialog receives every player argument
                            // instead of the player being started here.
                            if (!App.getSp().isMobileTrafficAvailable() &&
                                    (new NetworkUtil()).isMobileInetWorking(getActivity())){
                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                DiMobileInetConfirm diMobileInetConfirm = DiMobileInetConfirm.newInstance(streamUrl, timestamp, _id, productUId, product_type, title, productUrl, drmSchemesResult);
                                diMobileInetConfirm.show(ft, "FR_TAG_DI_MOBILE_INET_CONFIRM");
                            }else {
                                startPlayer(streamUrl, timestamp, _id, productUId, product_type, title, productUrl, drmSchemesResult);
                            }
                        }
                    } catch (JSONException e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }

                // Closes the spinner on every emission, null included.
                if (progress != null)
                    progress.dismiss();
            });
        }
    }

    /**
     * Checks offline access first. When access is allowed, an empty stored subscription list sends
     * playback to streaming without DRM, otherwise to the local file. When access is denied, the
     * local file still plays until the stored access date has passed, after which the
     * closed-access dialog shows.
     */
    public void startPlayerOffline(long timestamp, String id, String uid, String contentType, String _fileTitle, String playbackOptions, boolean playerFromDownloads) {
        LiveData<Boolean> checkUserOfflineAccess = vmCabinet.getOfflineAccessStatus();
        checkUserOfflineAccess.observe(getViewLifecycleOwner(), result -> {
            if (result != null && result) {
                try {
                    String subscriptionJson = sp.getSubscriptions();
                    if (subscriptionJson == null || subscriptionJson.equals("") || new JSONArray(subscriptionJson).length() <= 0)
                        startStreamDataListenerStarter(playbackOptions, false);
                    else {
                        startPlayerOfflineLite(timestamp, id, uid, contentType, _fileTitle, playbackOptions, playerFromDownloads);
                    }
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            } else if (result != null && !result) {
                // currentTimeMillis divided by 1000 gives whole seconds, the unit this comparison
                // uses for the stored access date.
                long currentSeconds = System.currentTimeMillis() / 1000;
                if (currentSeconds > sp.getAccessDate()) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    DiOfflineAccessClosed diOfflineAccessClosed = new DiOfflineAccessClosed();
                    diOfflineAccessClosed.show(ft, "FR_TAG_DI_OFFLINE_ACCESS_CLOSED");
                } else {
                    startPlayerOfflineLite(timestamp, id, uid, contentType, _fileTitle, playbackOptions, playerFromDownloads);
                }
            }
            // The observer is removed after the first value, null included, so a later change in
            // access does not start the player again.
            checkUserOfflineAccess.removeObservers(getViewLifecycleOwner());
        });
        // Cleared at once, before the asynchronous check finishes, so the auto-start does not fire
        // a second time.
        showMovie = false;
    }

    /**
     * Opens the player in stream type 1 with the trailer flag, for the relative source passed in,
     * prefixed with API_DOMAIN; otherwise it builds the same intent as startTrailerPlaying.
     */
    public void startTrailerPlayingExtra(String src, String cType) {
        Intent intent = new Intent(getActivity(), ActivityPlayer.class);

        intent.putExtra("EX_STREAM_TYPE", 1);
        intent.putExtra("EX_PROFILE_ID", App.getCurrentProfileId());
        intent.putExtra("EX_PRODUCT_TRAILER", true);
        intent.putExtra("EX_CONTENT_ID", _id);
        intent.putExtra("EX_PRODUCT_ID", _id);
        intent.putExtra("EX_CONTENT_UID", productUid);
        intent.putExtra("EX_CONTENT_TYPE", cType);
        intent.putExtra("EX_STREAM_URL", API_DOMAIN + src);
        intent.putExtra("EX_PRODUCT_TITLE", title);
        intent.putExtra("EX_PRODUCT_TITLE_LIGHT", _id);
        intent.putExtra("EX_PLAYER_IMG", API_DOMAIN + background);

        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Plays trailer_src; the poster click calls it only when trailer_src is present, and the
     * trailer button is visible only then.
     */
    private void startTrailerPlaying(String cType) {
        Intent intent = new Intent(getActivity(), ActivityPlayer.class);

        intent.putExtra("EX_STREAM_TYPE", 1);
        intent.putExtra("EX_PROFILE_ID", App.getCurrentProfileId());
        intent.putExtra("EX_PRODUCT_TRAILER", true);
        intent.putExtra("EX_CONTENT_ID", _id);
        intent.putExtra("EX_PRODUCT_ID", _id);
        intent.putExtra("EX_CONTENT_UID", productUid);
        intent.putExtra("EX_CONTENT_TYPE", cType);
        intent.putExtra("EX_STREAM_URL", API_DOMAIN + trailer_src);
        intent.putExtra("EX_PRODUCT_TITLE", title);
        intent.putExtra("EX_PRODUCT_TITLE_LIGHT", _id);
        intent.putExtra("EX_PLAYER_IMG", API_DOMAIN + background);

        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Plays the local file stored under the app's external files directory and named by the
     * content id, in stream type 3. It first fetches stream data only to build a cast URL. Nothing
     * happens when playbackOptions is null.
     */
    private void startPlayerOfflineLite(long timestamp, String _fileContentId, String _fileContentUId, String _fileContentType,
                                        String _fileTitle, String playbackOptions, boolean playerFromDownloads) {
        if (playbackOptions != null) {
            LiveData<String> streamDataForCast = vmCabinet.getStreamDataForCast(playbackOptions);
            streamDataForCast.observe(getViewLifecycleOwner(), jsonStreamResult -> {
                String UrlResultCasting = "";

                String hlsUrl;

                if (progress == null || !progress.isShowing()) {
                    progress = ProgressDialog.show(getContext(), null, null, true, true);
                    progress.setContentView(R.layout.elemento_progress_splash);
                    progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }

                // An empty or null response, or a parse failure, leaves hlsUrl empty, and the cast
                // extra then falls back to the empty string.
                if (jsonStreamResult != null && jsonStreamResult.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonStreamResult);

                        hlsUrl = "";
                        if (jsonObject.getJSONArray("playlists").length() > 0 && TextUtils.isEmpty(hlsUrl))
                            hlsUrl = jsonObject.getJSONArray("playlists").getJSONObject(jsonObject.getJSONArray("playlists").length() - 1).getJSONArray("items").getJSONObject(0).getJSONObject("sources").getString("hls");
                    } catch (JSONException e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        hlsUrl = "";
                    }
                } else
                    hlsUrl = "";

                Intent intent = new Intent(getActivity(), ActivityPlayer.class);

                intent.putExtra("EX_STREAM_TYPE", 3);
                // A found HLS path becomes an absolute URL with the auth token appended as a query
                // parameter.
                intent.putExtra("EX_STREAM_URL_FOR_CAST", hlsUrl.length() > 0 ? API_DOMAIN + hlsUrl + "?auth_token=" + App.getSp().getAuthenticationToken() : UrlResultCasting);
                intent.putExtra("EX_PROFILE_ID", App.getCurrentProfileId());
                intent.putExtra("EX_CONTENT_ID", _fileContentId);
                intent.putExtra("EX_PRODUCT_ID", _id);
                intent.putExtra("EX_CONTENT_UID", _fileContentUId);
                intent.putExtra("EX_CONTENT_TYPE", _fileContentType);
                intent.putExtra("EX_PLAYER_FROM_DOWNLOADS", playerFromDownloads);
                // The external files directory joined with "/" and the content id; for id 42 this
                // gives "<files dir>/42".
                intent.putExtra("EX_STREAM_URL", getActivity().getExternalFilesDir(null) + "/" + _fileContentId);
                intent.putExtra("EX_RESUME_POSITION", timestamp);
                intent.putExtra("EX_PRODUCT_TITLE", _fileTitle);
                intent.putExtra("EX_PRODUCT_TITLE_LIGHT", _id);
                intent.putExtra("EX_PLAYER_IMG", API_DOMAIN + background);

                startActivityForResult(intent, REQUEST_CODE);

                if (progress != null)
                    progress.dismiss();
            });
        }
    }

    /**
     * Opens the streaming player. The relative URL gets API_DOMAIN and the auth token as a query
     * parameter, and the DRM id goes along as EX_STREAM_DRM. EX_PRODUCT_ID comes from the field
     * _id, while the content extras come from the arguments.
     */
    public void startPlayer(String url, long timestamp, String id, String uid, String contentType, String _fileTitle, String _productUrl, String drmSchemesResult) {
        Intent intent = new Intent(getActivity(), ActivityPlayer.class);

        // A URL ending in ".mpd" is DASH and gets type 2; every other URL, null included, gets
        // type 1.
        intent.putExtra("EX_STREAM_TYPE", url != null && url.endsWith(".mpd") ? 2 : 1);
        intent.putExtra(EX_PRODUCT_URL, _productUrl);
        intent.putExtra("EX_PRODUCT_ID", _id);
        intent.putExtra("EX_PROFILE_ID", App.getCurrentProfileId());
        intent.putExtra("EX_CONTENT_ID", id);
        intent.putExtra("EX_CONTENT_UID", uid);
        intent.putExtra("EX_CONTENT_TYPE", contentType);
        intent.putExtra("EX_STREAM_URL", API_DOMAIN + url + "?auth_token=" + App.getSp().getAuthenticationToken());
        intent.putExtra("EX_RESUME_POSITION", timestamp);
        intent.putExtra("EX_PRODUCT_TITLE", _fileTitle);
        intent.putExtra("EX_PRODUCT_TITLE_LIGHT", _id);
        intent.putExtra("EX_PLAYER_IMG", API_DOMAIN + background);
        intent.putExtra("EX_STREAM_DRM", drmSchemesResult);

        startActivityForResult(intent, REQUEST_CODE);
        // Cleared after launch so that the showMovie auto-start does not open the player again.
        showMovie = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the adult-content screen, a profile that still has not agreed leaves this product
        // through onBackPressed. After the player, the rate dialog may appear.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_18: {
                    if (!sp.getRestricted18Agree(App.getCurrentProfileId())) {
                        requireActivity().onBackPressed();
                    }
                    break;
                }
                case REQUEST_CODE: {
                    App.isPlayerJustClosed = true;
                    // The last viewed movie's time must exceed 1000*60*20 = 1 200 000. Then the
                    // first prompt needs a total over 10 800 000 (three hours in milliseconds) and
                    // the second over 61 200 000 (seventeen hours); after two prompts it never
                    // shows again.
                    boolean permitRate = sp.getRateLastMovieViewedTime() > (1000 * 60 * 20);

                    if (permitRate) {
                        int showedTimes = sp.getRateWasShowedTimes();
                        // && binds tighter than ||, so this reads (never shown && over 3 h) ||
                        // (shown once && over 17 h).
                        boolean show = (showedTimes == 0 && sp.getRateTimeViewed() > (1000 * 60 * 60 * 3)) ||
                                (showedTimes == 1) && (sp.getRateTimeViewed() > (1000 * 60 * 60 * 17));
                        if (show) {
                            FragmentTransaction ftRate = getFragmentManager().beginTransaction();
                            DiRate diRate = new DiRate();
                            diRate.show(ftRate, "FR_TAG_DI_RATE");
                        }
                    }
                    break;
                }
            }
        } else if (resultCode == ActivityPlayer.RESULT_PLAY_NEXT) {
            // The player returns the content id of the episode it just played.
            final String episodeId = data.getExtras() != null && data.getExtras().getString("EX_CONTENT_ID") != null ? data.getExtras().getString("EX_CONTENT_ID") : null;
            // A non-empty id with no scan running searches the downloads on a background thread.
            // When the id is empty or a scan is already running, the next streamed episode from
            // streamDataServerNext is requested instead.
            if (!TextUtils.isEmpty(episodeId) && !isRunning) {
                // The existing spinner is shown again if it is not visible; a null spinner is
                // skipped.
                if (progress != null && !progress.isShowing())
                    progress.show();
                new Thread(() -> {
                    isRunning = true;

                    // LinkedHashSet keeps the download order, so "next" means the entry that
                    // follows the current one. Pair equality compares both id and JSON object, so
                    // duplicates collapse only when both match.
                    LinkedHashSet<Pair<String, JSONObject>> download = new LinkedHashSet<>();

                    String downloads = utilWithContext.getAllCheckedDownloadsString();
                    JSONArray jsonDownloads = utilWithContext.getJsonArrayDownloadsForSerial(downloads);
                    for (int i = 0; i < jsonDownloads.length(); i++) {
                        JSONObject data1 = null;
                        try {
                            data1 = jsonDownloads.getJSONObject(i);
                            String cType = data1.getString("_cls");
                            // Movies are added as they are; any other type is expanded into the
                            // downloads of the same series through its product_url.
                            if (cType.equals("Product.Movie")) {
                                String d_content_id = data1.getString("d_content_id");
                                download.add(new Pair<>(d_content_id, data1));
                            } else {
                                String product_url = data1.getString("product_url");
                                JSONArray jsonDownloadsForSerial = utilWithContext.getJsonArrayDownloadsForSerial(downloads, product_url);
                                for (int j = 0; j < jsonDownloadsForSerial.length(); j++) {
                                    JSONObject data2 = jsonDownloadsForSerial.getJSONObject(j);
                                    String d_content_id2 = data2.getString("d_content_id");
                                    download.add(new Pair<>(d_content_id2, data2));
                                }
                            }
                        } catch (JSONException e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                        }
                    }

                    // Scans in order and takes the entry after the one whose id equals episodeId.
                    // With ids [a, b, c] and episodeId b it picks c; if the played entry is last
                    // or missing, nextEpisode stays null.
                    Pair<String, JSONObject> nextEpisode = null;
                    boolean find = false;
                    for (Pair<String, JSONObject> download1 : download) {
                        if (find) {
                            nextEpisode = download1;
                            break;
                        }

                        if (download1.first.equals(episodeId))
                            find = true;
                    }

                    if (getActivity() != null && nextEpisode != null) {
                        try {
                            final String contentId = nextEpisode.first;
                            // The uid is optional, but d_content_type is required; a missing one
                            // throws, is logged, and nothing opens.
                            final String contentUId = nextEpisode.second.has("d_content_uid") ? nextEpisode.second.getString("d_content_uid") : null;
                            final String contentType = nextEpisode.second.getString("d_content_type");
                            // UI work goes back to the main thread. A non-empty next id opens that
                            // product from the downloads; an empty one falls back to the next
                            // streamed episode.
                            getActivity().runOnUiThread(() -> {
                                if (!TextUtils.isEmpty(contentId)) {
                                    if (getActivity() != null)
                                        ((ActivityCabinet) getActivity()).openProductFragmentFromDownloadsPlayNext(contentId, contentUId, contentType);
                                } else if (streamDataServerNext != null && !streamDataServerNext.isEmpty())
                                    startStreamDataListenerStarter(streamDataServerNext.getPlaybackOptionNext(), streamDataServerNext.getDrmEncrypted());
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (getActivity() != null && progress != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                            }
                        });
                    // Cleared at the end of the thread so that the next play-next result can start
                    // a new scan.
                    isRunning = false;
                }).start();
            } else if (streamDataServerNext != null && !streamDataServerNext.isEmpty())
                startStreamDataListenerStarter(streamDataServerNext.getPlaybackOptionNext(), streamDataServerNext.getDrmEncrypted());
        }
    }

    /**
     * Decides on the length of the full description, not of _text. Over 160 characters, _text is
     * parsed as HTML, its links become toggles and the last endOffset characters get a rounded
     * background: 5 with the expand link, 8 with the collapse link. Shorter descriptions are set
     * as plain text.
     */
    private void setTextWithExpandOrCollapse(String _text, int endOffset, boolean expanded) {
        if (description.length() > 160) {
            Spannable toClickOn;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Uses FROM_HTML_MODE_COMPACT on API 24 and above, and the single-argument form
                // below on older versions.
                toClickOn = (Spannable)Html.fromHtml(_text, Html.FROM_HTML_MODE_COMPACT);
            } else {
                //noinspection deprecation
                toClickOn = (Spannable)Html.fromHtml(_text);
            }
            SpannableStringBuilder spannable = new SpannableStringBuilder(toClickOn);
            // Every URLSpan produced from the HTML is replaced by a toggling span, so tapping any
            // link in the text expands or collapses the description.
            URLSpan[] urls = spannable.getSpans(0, _text.length(), URLSpan.class);

            //Iterate over urls and decide your self what to do on each span.
            for(URLSpan span:urls){
                makeLinkClickable(spannable, span, expanded);
            }
            // The rounded background covers the range from length minus endOffset to the end; for
            // endOffset 5 that is the last five characters of the rendered text.
            spannable.setSpan(new RoundedBackgroundSpan(getResources().getColor(R.color.gray), getResources().getColor(R.color.itemColorPrimaryDark),
                            getResources().getDimension(R.dimen.span_txt_size), getActivity()),
                    spannable.length() - endOffset, spannable.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtDescription.setText(spannable);
        } else {
            txtDescription.setText(description);
        }
    }

    /**
     * Replaces one URLSpan with an anonymous URLSpan over the same range and flags. Its onClick
     * posts a stat and re-renders: collapsed gives the full description plus the collapse link
     * with offset 8; expanded gives the first 160 characters, "... " and the expand link with
     * offset 5. Because onClick is overridden, the URL itself is never opened.
     */
    public void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span, boolean expanded) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        URLSpan clickable = new URLSpan(span.getURL()) {
            @Override
            public void onClick(View view) {
                if (!expanded) {
                    App.getRepo().postStatClick(new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.NEXT.getNameString(), null, getString(R.string.expand_description_label)), null, screenInfo);
                    setTextWithExpandOrCollapse(description + " " + getString(R.string.collapse_description_link), 8, true);
                } else {
                    App.getRepo().postStatClick(new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.COLLAPSE.getNameString(), null, getString(R.string.expand_description_label)), null, screenInfo);
                    setTextWithExpandOrCollapse(description.substring(0, 160) + "... " + getString(R.string.expand_description_link), 5, false);
                }
            }
        };
        // Start, end and flags were read while the original span was still attached; the new span
        // is set before the old one is removed, so the range never loses its link.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }
}
