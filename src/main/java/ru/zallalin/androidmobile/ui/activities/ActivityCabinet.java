/*
 * Hosts the main screen: fragments swap in R.id.container under a drawer that holds profiles,
 * genres and navigation items. Screen changes flow through VmActivityCabinet LiveData observed in
 * onCreate, while fragments, adapters and dialogs call the public methods, most of which end in
 * showFragment. For downloads, startFileDownloderOnClick fetches options, may ask about mobile
 * data, then reaches onDiStartDownloadConfirm. That method stores the product JSON in preferences
 * under the content id, and openProductFragmentFromDownloadsPlayNext reads it back. Player
 * requests are forwarded only to an FrMovieData that is currently on top of the container.
 */
package ru.zallalin.androidmobile.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.api.NetworkUtil;
import ru.zallalin.androidmobile.billing.IBillingHelper;
import ru.zallalin.androidmobile.billing.google.GoogleBillingHelper;
import ru.zallalin.androidmobile.data.EnumOpenScreen;
import ru.zallalin.androidmobile.data.SharedPrefCustom;
import ru.zallalin.androidmobile.data.samples.Collection;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;
import ru.zallalin.androidmobile.models.view_models.VmActivityCabinet;
import ru.zallalin.androidmobile.services.download.DownloadData;
import ru.zallalin.androidmobile.ui.adapters.RaGenres;
import ru.zallalin.androidmobile.ui.adapters.RaProfiles;
import ru.zallalin.androidmobile.ui.dialogs.DiChangeProfileToChild;
import ru.zallalin.androidmobile.ui.dialogs.DiFileRemoveConfirm;
import ru.zallalin.androidmobile.ui.dialogs.DiGdprSubExistsConfirm;
import ru.zallalin.androidmobile.ui.dialogs.DiGdprSubExistsConfirm2;
import ru.zallalin.androidmobile.ui.dialogs.DiGooglePlayError;
import ru.zallalin.androidmobile.ui.dialogs.DiMobileInetConfirm;
import ru.zallalin.androidmobile.ui.dialogs.DiMobileInetConfirmDownload;
import ru.zallalin.androidmobile.ui.fragments.FrCollection;
import ru.zallalin.androidmobile.ui.fragments.FrGenre;
import ru.zallalin.androidmobile.ui.fragments.FrMenu;
import ru.zallalin.androidmobile.ui.fragments.FrMovieData;
import ru.zallalin.androidmobile.ui.fragments.FrProfileSelector;
import ru.zallalin.androidmobile.ui.fragments.FrSearch;
import ru.zallalin.androidmobile.ui.fragments.FrSfDownloadedSerial;
import ru.zallalin.androidmobile.ui.fragments.FrSfDownloads;
import ru.zallalin.androidmobile.ui.fragments.FrSfFavorites;
import ru.zallalin.androidmobile.ui.fragments.FrSfUpdates;
import ru.zallalin.androidmobile.ui.fragments.FrTrialNew;
import ru.zallalin.androidmobile.utils.UtilWithoutContext;

/**
 * Главный экран: фрагменты каталога, боковое меню, загрузки и запуск плеера
 */
public class ActivityCabinet extends ActivityWithAlarm implements ICheckFragmentIsTop, IBillingActivity,
        IBillingHelper.IBillingHelperListener, DiMobileInetConfirm.DiMobileInetConfirmListener,
        DiMobileInetConfirmDownload.DiMobileInetConfirmDownloadListener, DiFileRemoveConfirm.DiFileRemoveConfirmListener,
        DiGdprSubExistsConfirm.DiGdprSubExistsConfirmListener, DiGdprSubExistsConfirm2.DiGdprSubExistsConfirmListener2 {
    /**
     * Request code for ActivitySettings; onActivityResult also needs resultCode 1004 before it
     * refreshes downloads.
     */
    private static final int REQUEST_SETTINGS = 1004;

    private VmActivityCabinet vmCabinet;
    private SharedPrefCustom sp;
    private IBillingHelper billingHelper;
    private DrawerLayout drawer;
    /**
     * Last profile id the observer saw; it is null before the first emission and "" when the
     * emitted profile was null, and it is used to detect a profile switch.
     */
    private String currentProfile;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cabinet);
        sp = App.getSp();
        vmCabinet = new ViewModelProvider(this).get(VmActivityCabinet.class);
        // Released in onDestroy before super.onDestroy.
        billingHelper = new GoogleBillingHelper(this);
        drawer = findViewById(R.id.drawer);
        // Must run after vmCabinet and drawer are assigned, because it observes view-model
        // LiveData and its click handlers close the drawer.
        initSideNavigation();

        // For ACT_PROFILE, the id comes from vmCabinet.profile_id; navAddProfile clears it first,
        // so in that case ActivityProfile receives a null EX_PROFILE_ID.
        vmCabinet.enumOpenScreen.observe(this, screen -> {
            if (screen == EnumOpenScreen.FR_GENRE)
                showFragment(new FrGenre());
            else if (screen == EnumOpenScreen.ACT_PROFILE)
                startActivity(new Intent(this, ActivityProfile.class).putExtra(ActivityProfile.EX_PROFILE_ID, vmCabinet.profile_id));
        });
        // The flag is reset to false after popping, because LiveData hands its last value to a
        // newly attached observer, for example after rotation, and a stale true would pop again.
        vmCabinet.needToPopBackStack.observe(this, pop -> {
            if (pop != null && pop) {
                getSupportFragmentManager().popBackStack();
                vmCabinet.needToPopBackStack.setValue(false);
            }
        });
        // The source is dropped when the top fragment is not an FrMovieData.
        vmCabinet.needToStartPlayerForAdditional.observe(this, src -> {
            FrMovieData product = topProduct();
            if (src != null && product != null)
                product.startTrailerPlayingExtra(src, "Additional");
        });
        // другой профиль: главная загружается для него заново
        vmCabinet.getProfileLocal().observe(this, profile -> {
            // The first emission only records the profile, because currentProfile is still null. A
            // later, different non-null profile clears the whole back stack down to FrMenu and
            // asks for a main-screen refresh. Example: the first value is "a", so nothing happens;
            // then "b" arrives, so the stack is cleared.
            if (currentProfile != null && profile != null && !profile.equals(currentProfile)) {
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                vmCabinet.needToUpdateMain.setValue(true);
            }
            // A null profile is stored as "", so a later non-null profile still counts as a
            // change: null followed by "a" clears the stack.
            currentProfile = profile == null ? "" : profile;
        });
        // App-wide LiveData that every live cabinet observes; the isFinishing check keeps a
        // closing activity from asking the repository for work.
        App.renewSideButton.observe(this, renew -> {
            if (renew != null && renew && !isFinishing())
                App.getRepo().renewSideButton();
        });

        // Only on a fresh start: after recreation the FragmentManager restores its fragments
        // itself, and the incoming link was already handled. FrMenu is added without a back-stack
        // entry, so it stays the root that inclusive pops return to.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new FrMenu()).commit();
            // The selector goes through showFragment, so Back returns to FrMenu.
            if (sp.getNeedProfileSelectorShow())
                showFragment(new FrProfileSelector());
            openLink(getIntent());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume so it updates after the user returns from sign-in; the sign-in item
        // shows only for a virtual account.
        findViewById(R.id.navSignIn).setVisibility(sp.isVirtual() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        billingHelper.destroy();
        super.onDestroy();
    }

    public IBillingHelper getBillingHelper() {
        return billingHelper;
    }

    /**
     * Ссылка на продукт (/mobile/<alias>) из App Links или из push-уведомления
     */
    private void openLink(Intent intent) {
        // The first non-null extra wins, in this order: alias, data, link. Only the path of the
        // link is used: a path of /x/y gives alias y.
        String link = intent.getStringExtra("EX_CABINET_ALIAS");
        if (link == null)
            link = intent.getStringExtra("EX_CABINET_DATA");
        if (link == null)
            link = intent.getStringExtra("EX_CABINET_LINK");
        if (link == null)
            return;
        String path = Uri.parse(link).getPath();
        // тип, id и uid продукта из его ответа, как у карточки
        App.getRepo().getProductData(path).observe(this, json -> {
            try {
                JSONObject product = new JSONObject(json);
                openProductFragment(product.getString("_id"), product.getString("uid"), path, product.getString("_cls"),
                        Uri.parse(path).getLastPathSegment(), null, false, null, null, null, null);
            } catch (JSONException | NullPointerException e) {
                Crashlytics.logException(e);
            }
        });
    }

    private void initSideNavigation() {
        View btnSideMain = findViewById(R.id.btnSideMain);
        // A null value counts as false, so the button stays hidden until the view model emits
        // true.
        vmCabinet.getSideButtonStatusData().observe(this, offer -> btnSideMain.setVisibility(offer != null && offer ? View.VISIBLE : View.GONE));
        btnSideMain.setOnClickListener(v -> openFragmentGetTrialOrBuy(null));

        RecyclerView rvProfiles = findViewById(R.id.rvProfiles);
        rvProfiles.setLayoutManager(new LinearLayoutManager(this));
        vmCabinet.getProfilesLocal().observe(this, profiles -> {
            try {
                // A null list is parsed as "[]", and a new adapter is built on every emission.
                rvProfiles.setAdapter(new RaProfiles(new JSONArray(profiles == null ? "[]" : profiles), this, vmCabinet));
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        });

        RecyclerView rvGenres = findViewById(R.id.rvGenres);
        rvGenres.setLayoutManager(new LinearLayoutManager(this));
        // Each tap toggles the genre list; genres are requested only while opening it, and a null
        // result leaves the current adapter in place.
        findViewById(R.id.navCatalog).setOnClickListener(v -> {
            if (rvGenres.getVisibility() == View.VISIBLE) {
                rvGenres.setVisibility(View.GONE);
                return;
            }
            rvGenres.setVisibility(View.VISIBLE);
            vmCabinet.getGenres().observe(this, genres -> {
                try {
                    if (genres != null)
                        rvGenres.setAdapter(new RaGenres(new JSONArray(genres), vmCabinet));
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                }
            });
        });

        findViewById(R.id.navAddProfile).setOnClickListener(v -> {
            // Cleared before the screen event so the ACT_PROFILE observer passes a null id.
            vmCabinet.profile_id = null;
            vmCabinet.enumOpenScreen.setValue(EnumOpenScreen.ACT_PROFILE);
        });
        findViewById(R.id.navMain).setOnClickListener(v -> {
            // An inclusive pop from null removes every back-stack entry and leaves the root
            // FrMenu.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            hideSideNavigation();
        });
        findViewById(R.id.navSearch).setOnClickListener(v -> openSearchQueryScreen());
        findViewById(R.id.navFavorites).setOnClickListener(v -> showFragment(new FrSfFavorites()));
        findViewById(R.id.navContinue).setOnClickListener(v -> showFragment(new FrSfUpdates()));
        findViewById(R.id.navDownloads).setOnClickListener(v -> openSfDownloadsFragment());
        findViewById(R.id.navPromocode).setOnClickListener(v -> startActivity(new Intent(this, ActivityPromocode.class)));
        findViewById(R.id.navSettings).setOnClickListener(v -> startActivityForResult(new Intent(this, ActivitySettings.class), REQUEST_SETTINGS));
        findViewById(R.id.navSignIn).setOnClickListener(v -> openSignIn());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must be 1004; any other settings result changes nothing here.
        if (requestCode == REQUEST_SETTINGS && resultCode == 1004)
            vmCabinet.needToUpdateDownloads.setValue(true);
    }

    /**
     * Every navigation call passes through here: the new fragment replaces the container and is
     * pushed on the back stack, so Back returns to the previous screen, and the drawer is closed.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        hideSideNavigation();
    }

    private Fragment topFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private FrMovieData topProduct() {
        // Returns null when anything other than FrMovieData is on top, and every caller checks for
        // that.
        return topFragment() instanceof FrMovieData ? (FrMovieData) topFragment() : null;
    }

    @Override
    public boolean isOnTop(Fragment fragment) {
        // Compares by identity with whatever fragment currently fills the container.
        return fragment == topFragment();
    }

    // вызовы фрагментов и адаптеров

    public void initializeFragmentActionBar(View root, String title, boolean topLevel, boolean showTitle) {
        // Fragments without a toolbar in their root view keep the current action bar.
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        if (toolbar == null)
            return;
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called.
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // For a top-level screen the navigation icon opens the drawer; otherwise it acts as Back.
        toolbar.setNavigationOnClickListener(v -> {
            if (topLevel)
                drawer.openDrawer(GravityCompat.START);
            else
                onBackPressed();
        });
    }

    public void hideSideNavigation() {
        drawer.closeDrawer(GravityCompat.START);
    }

    public void openProductFragment(String id, String uid, String url, String cls, String alias, String productJson, boolean showMovie,
                                    String contentId, String contentUid, String contentType, String title) {
        // The product JSON is cached in preferences under the MD5 of its url before the fragment
        // is created; a null productJson leaves any earlier entry in place.
        if (productJson != null)
            sp.setProductCommon(UtilWithoutContext.MD5(url), productJson);
        showFragment(FrMovieData.newInstance(id, uid, url, cls, alias, showMovie, contentId, contentUid, contentType, title));
    }

    public void openProductFragmentFromDownloadsPlayNext(String contentId, String contentUid, String contentType) {
        try {
            // Reads the JSON that onDiStartDownloadConfirm saved under this content id, including
            // its d_title. The keys _id, url, _cls and alias are required, while a missing uid
            // becomes "". Missing data or a missing key is logged, and nothing opens.
            JSONObject product = new JSONObject(sp.getFileProductData(contentId));
            openProductFragment(product.getString("_id"), product.optString("uid"), product.getString("url"), product.getString("_cls"),
                    product.getString("alias"), product.toString(), true, contentId, contentUid, contentType, product.getString("d_title"));
        } catch (JSONException | NullPointerException e) {
            Crashlytics.logException(e);
        }
    }

    public void openCollectionFragment(Collection collection) {
        showFragment(FrCollection.newInstance(collection));
    }

    public void openCollectionFragmentByAlias(String alias) {
        try {
            // The collection JSON comes from preferences by alias; if it is absent or malformed,
            // the error is logged and no fragment opens.
            openCollectionFragment(new Collection(new JSONObject(sp.getCollectionCommon(alias))));
        } catch (JSONException | NullPointerException e) {
            Crashlytics.logException(e);
        }
    }

    public void openSearchQueryScreen() {
        showFragment(new FrSearch());
    }

    public void openSfDownloadsFragment() {
        showFragment(new FrSfDownloads());
    }

    public void openDownloadsSerialFragment(String productUrl, String title, String alias) {
        showFragment(FrSfDownloadedSerial.newInstance(productUrl, title, alias));
    }

    public boolean isDownloadsVisible() {
        // True only while one of the two downloads screens is the top fragment.
        return topFragment() instanceof FrSfDownloads || topFragment() instanceof FrSfDownloadedSerial;
    }

    public void openFragmentGetTrialOrBuy(String background) {
        showFragment(FrTrialNew.Companion.newInstance());
    }

    public void openDialogChangeProfileToChild(String profileId) {
        DiChangeProfileToChild.newInstance(profileId).show(getSupportFragmentManager().beginTransaction(), "FR_TAG_DI_CHANGE_PROFILE_TO_CHILD");
    }

    public void selectFirstChildProfile(String profileId) {
        vmCabinet.postProfileSelect(profileId);
    }

    public void openDiGdprSubExists() {
        DiGdprSubExistsConfirm.newInstance().show(getSupportFragmentManager().beginTransaction(), "FR_TAG_DI_GDPR_SUB_EXISTS");
    }

    public void updateStatusBarColor(String backColor, String fontColor) {
        try {
            // The color arrives without '#', for example "1A1A1A" becomes "#1A1A1A". An unparsable
            // value throws IllegalArgumentException, which is logged, and the status bar keeps its
            // color.
            getWindow().setStatusBarColor(Color.parseColor("#" + backColor));
        } catch (IllegalArgumentException e) {
            Crashlytics.logException(e);
        }
    }

    public void showKeyboard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_FORCED);
    }

    public void hideKeyboard() {
        UtilWithoutContext.hideKeyboard(this);
    }

    public void startStreamDataListenerStarter(String playbackOptions, String id, String uid, String type, String title, boolean drmEncrypted) {
        FrMovieData product = topProduct();
        // Does nothing unless the top fragment is an FrMovieData; only playbackOptions and
        // drmEncrypted are passed on.
        if (product != null)
            product.startStreamDataListenerStarter(playbackOptions, drmEncrypted);
    }

    /**
     * Загрузка файла: уже загруженный предлагается удалить, иначе адрес файла из download_options
     * (в мобильной сети без разрешения сначала спрашиваем)
     */
    public void startFileDownloderOnClick(String contentId, String downloadOptions, String title, String productData, ScreenInfo screenInfo) {
        // If the tracker knows the content or its file exists, the tap offers removal instead, so
        // repeated taps alternate between download and delete.
        if (App.getDownloadTracker().getDownload(contentId) != null || UtilWithoutContext.isContentFileExists(this, contentId)) {
            DiFileRemoveConfirm.newInstance(contentId).show(getSupportFragmentManager().beginTransaction(), "FR_TAG_DI_FILE_REMOVE_CONFIRM");
            return;
        }
        // A null result is ignored. An empty downloads array sends the user to the trial or
        // purchase screen; otherwise the url of the first entry is used, uid is optional and _cls
        // is required.
        vmCabinet.getDownloadOptions(downloadOptions).observe(this, options -> {
            try {
                if (options == null)
                    return;
                JSONObject json = new JSONObject(options);
                JSONArray downloads = json.getJSONArray("downloads");
                if (downloads.length() == 0) {
                    openFragmentGetTrialOrBuy(null);
                    return;
                }
                String url = downloads.getJSONObject(0).getString("url");
                String uid = json.optString("uid");
                String type = json.getString("_cls");
                // The dialog appears only when mobile traffic is not allowed in preferences and
                // mobile internet is active; otherwise the download starts through the same
                // callback the dialog calls on confirmation.
                if (!sp.isMobileTrafficAvailable() && new NetworkUtil().isMobileInetWorking(this))
                    DiMobileInetConfirmDownload.newInstance(contentId, uid, type, url, title, productData, downloadOptions)
                            .show(getSupportFragmentManager().beginTransaction(), "FR_TAG_DI_MOBILE_INET_CONFIRM_DOWNLOAD");
                else
                    onDiStartDownloadConfirm(contentId, uid, type, url, title, productData, downloadOptions);
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        });
    }

    @Override
    public void onDiStartDownloadConfirm(String contentId, String contentUid, String contentType, String downloadUrl, String title, String productData, String downloadOptions) {
        try {
            // The d_ fields are merged into the product JSON and saved before the download starts,
            // so product data exists while the download is still running. d_ts_created is in epoch
            // milliseconds. Malformed productData throws before anything is saved or started.
            JSONObject product = new JSONObject(productData);
            product.put("d_title", title);
            product.put("d_download_options", downloadOptions);
            product.put("d_content_id", contentId);
            product.put("d_content_uid", contentUid);
            product.put("d_ts_created", System.currentTimeMillis());
            sp.setFileProductData(contentId, product.toString());
            App.getDownloadTracker().startDownload(new DownloadData(contentId, contentType, title, contentUid, downloadUrl));
            // Tells the downloads screens to refresh their lists.
            vmCabinet.needToUpdateDownloads.setValue(true);
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onDiStartDownloadCancel(String contentId) {
    }

    @Override
    public void onDiFileRemoveConfirm(String fileContentId) {
        // Removal clears all three traces of the content: the tracker entry, the file named by the
        // content id in the external files directory, and the stored product JSON.
        App.getDownloadTracker().removeDownload(fileContentId);
        new File(getExternalFilesDir(null), fileContentId).delete();
        sp.removeFileProductData(fileContentId);
        vmCabinet.needToUpdateDownloads.setValue(true);
    }

    @Override
    public void onDiStartPlayerConfirm(String dashUrl, long progress, String id, String uid, String cls, String titleCommon, String productUrl, String drmId) {
        FrMovieData product = topProduct();
        // Forwarded only when an FrMovieData is on top.
        if (product != null)
            product.startPlayer(dashUrl, progress, id, uid, cls, titleCommon, productUrl, drmId);
    }

    // GDPR: согласие подписчика

    @Override
    public void onDiGdprSubExistsOk() {
        // Accepting the first dialog sends true; declining it shows a second dialog, and false is
        // sent only from onDiGdprSubExistsCancel2.
        vmCabinet.postAccountGdprUpdate(true);
    }

    @Override
    public void onDiGdprSubExistsCancel() {
        DiGdprSubExistsConfirm2.newInstance().show(getSupportFragmentManager().beginTransaction(), "FR_TAG_DI_GDPR_SUB_EXISTS2");
    }

    @Override
    public void onDiGdprSubExistsCancel2() {
        vmCabinet.postAccountGdprUpdate(false);
    }

    // предложение подписки

    @Override
    public void openSignIn() {
        startActivity(ActivityEnter.newIntent(this, true, true, false, false));
    }

    @Override
    public void openCabinet(boolean needToOpenFrRegister) {
        // Pops only the top fragment off the back stack.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onBillingSetupFinished(IBillingHelper.BillingResponseCode responseCode) {
    }

    @Override
    public void onPurchaseSuccess() {
        // A successful purchase pops the top fragment off the back stack.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onPurchaseFail(IBillingHelper.BillingResponseCode responseCode, String message) {
        // BILLING_UNAVAILABLE shows the Google Play error dialog, while CANCELED stays silent. Any
        // other code shows a toast only when a non-empty message came with it.
        if (responseCode == IBillingHelper.BillingResponseCode.BILLING_UNAVAILABLE)
            new DiGooglePlayError().show(getSupportFragmentManager(), "FR_TAG_DI_GOOGLE_PLAY_ERROR");
        else if (responseCode != IBillingHelper.BillingResponseCode.CANCELED && !TextUtils.isEmpty(message))
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRestoreSuccess(boolean manual) {
    }

    @Override
    public void onRestoreFail(boolean manual) {
    }
}
