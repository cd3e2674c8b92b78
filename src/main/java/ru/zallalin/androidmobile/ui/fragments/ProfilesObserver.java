/*
 * Loads the main screen's content once cached profiles arrive. On the first non-null profiles
 * string it unregisters itself, picks the _id of the first profile marked child, then observes
 * featured data from the shared view model. Null featured data dismisses the progress dialog and
 * may move the user to downloads. Otherwise, promo banners stored in preferences are spliced into
 * the featured list, which feeds a new pager adapter. Nested observers on collections and main
 * then splice banners and a filtered, sorted collections row into the main list before it goes to
 * the fragment's adapter.
 */
package ru.zallalin.androidmobile.ui.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.ui.adapters.FeaturesSmallPagerAdapter;
import ru.zallalin.androidmobile.utils.UtilWithoutContext;

class ProfilesObserver implements Observer<String> {
    /**
     * Kept so the observer can unregister itself from the same LiveData it was registered on.
     */
    final LiveData cachedProfiles;
    /**
     * Owning fragment; its fields are read and set directly, and FeaturedPageChangeListener
     * reaches the screen info through this reference.
     */
    final FrMenu menu;

    ProfilesObserver(FrMenu menu, LiveData cachedProfiles) {
        this.menu = menu;
        this.cachedProfiles = cachedProfiles;
    }

    @Override
    public void onChanged(String profiles) {
        if (profiles != null) {
            // Removing itself at once means later cached-profile updates never rebuild the screen;
            // a new load needs FrMenu to register a new observer.
            cachedProfiles.removeObserver(this);
            // Stays empty if no profile has child set or parsing fails; an empty id also keeps
            // change_profile banners out of the featured list.
            String profileId = "";
            try {
                JSONArray profilesJson = new JSONArray(profiles);
                for (int i = 0; i < profilesJson.length(); i++) {
                    // A profile without the child key throws before any match, so the id stays
                    // empty and the failure is only reported.
                    if (profilesJson.getJSONObject(i).getBoolean("child")) {
                        profileId = profilesJson.getJSONObject(i).getString("_id");
                        break;
                    }
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }

            final String finalProfileId = profileId;

            // Every later featured emission reruns this whole block, rebuilding the pager and
            // adding further collections and main observers.
            menu.vmCabinet.getFeatured().observe(menu.getViewLifecycleOwner(), result -> {
                if (result == null) {
                    // Null featured data ends loading here; the rest of this branch only decides
                    // whether to open the downloads screen.
                    menu.progress.dismiss();

                    // Check active or completed downloads and transfer user to Downloads
                    boolean isDownloadExists = false;
                    Map<String, Long> allDmIds = App.getSp().getAllDmIds();
                    Iterator it = allDmIds.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Long> pair = (Map.Entry) it.next();
                        String mediaId = pair.getKey();
                        Long dmId = pair.getValue();
                        // Entries with id 0 are skipped without querying the download manager.
                        if (dmId == 0L) continue;
                        try {
                            DownloadManager.Query query = new DownloadManager.Query();
                            query.setFilterById(dmId);
                            DownloadManager dm = (DownloadManager) menu.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                            if (dm == null) continue;
                            Cursor c = dm.query(query);
                            if (c == null) continue;
                            // An entry counts only when the download manager reports it successful
                            // and the content file for its media id still exists; the first such
                            // entry stops the loop.
                            if (c.moveToFirst()) {
                                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                if (c.getCount() > 0 && c.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                                    if (UtilWithoutContext.isContentFileExists(menu.getContext(), mediaId)) {
                                        isDownloadExists = true;
                                        // Closed here because the break skips the close after this
                                        // block.
                                        c.close();
                                        break;
                                    }
                                }
                            }
                            c.close();
                        } catch (Exception e) {
                            // A failure on one entry is reported and the loop moves on to the
                            // next.
                            Crashlytics.logException(e);
                            e.printStackTrace();
                        }
                    }

                    // The user stays on the menu only when no finished file was found and the
                    // download tracker has no downloads; otherwise the downloads screen opens.
                    if (!isDownloadExists) {
                        if (!App.getDownloadTracker().hasDownloads()) {
                            return;
                        }
                    }

                    ((ActivityCabinet) menu.getActivity()).openSfDownloadsFragment();

                } else {
                    try {
                        JSONArray featured = new JSONArray(result); // список продуктов без баннеров
                        JSONArray promoBanners1 = new JSONArray();
                        String promoBannersString = menu.sp.getPromoBanners(); // получение списка баннеров из настроек
                        // A missing or malformed banners string leaves the empty array, so no
                        // banners are added anywhere.
                        try {
                            promoBanners1 = new JSONArray(promoBannersString);
                        } catch (Exception e) {
                        }
                        if (promoBanners1.length() > 0) {
                            for (int i = 0; i < promoBanners1.length(); i++) {
                                JSONObject banner = promoBanners1.getJSONObject(i);
                                // Only banners whose display is featured go into the pager;
                                // banners for main are handled in the main block.
                                if (banner.has("display") && banner.getString("display").equals("featured")) {
                                    try {
                                        String img = banner.getString("pic_3x_android");
                                        String bannerAlias = banner.getString("alias");
                                        // A missing pic_3x_android, alias or position throws, and
                                        // the inner catch skips just that banner.
                                        int position = banner.getInt("position");
                                        String type = banner.has("type") ? banner.getString("type") : "";
                                        String action = banner.has("action") ? banner.getString("action") : "";
                                        String url = banner.has("url") ? banner.getString("url") : "";
                                        boolean bannerButton = banner.has("button") && banner.getBoolean("button");

                                        boolean showBanner = true;
                                        // A for_kids flag must match whether the current profile
                                        // is a child; banners without the flag show for both.
                                        if (banner.has("for_kids") && banner.getBoolean("for_kids") != menu.sp.isChild()) showBanner = false;
                                        if (showBanner) {
                                            // Banners with no action always pass; change_profile
                                            // banners pass only when a child profile id was found;
                                            // any other action is dropped.
                                            if (TextUtils.isEmpty(action) || (action.equals("change_profile") && !TextUtils.isEmpty(finalProfileId))) {
                                                JSONArray withBanner = new JSONArray();
                                                JSONObject json = new JSONObject();
                                                json.put("isBanner", true);
                                                json.put("bannerType", type);
                                                json.put("bannerAction", action);
                                                json.put("bannerAlias", bannerAlias);
                                                json.put("bannerImg", img);
                                                json.put("bannerUrl", url);
                                                json.put("bannerButton", bannerButton);
                                                // Places the banner before the item at index
                                                // position, e.g. position 1 in [A, B, C] gives [A,
                                                // banner, B, C]. Because featured is replaced,
                                                // banners already inserted count toward later
                                                // banners' positions.
                                                for (int j = 0; j < featured.length(); j++) {
                                                    if (j == position) {
                                                        withBanner.put(json);
                                                    }
                                                    withBanner.put(featured.getJSONObject(j));
                                                }
                                                // A position at or past the end appends the banner,
                                                // e.g. position 5 with three items gives [A, B, C,
                                                // banner]; a negative position never matches and the
                                                // banner is dropped.
                                                if (position >= featured.length())
                                                    withBanner.put(json);
                                                featured = withBanner;
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.d("banner", e.getMessage(), e);
                                    }
                                }
                            }
                        }
                        FeaturesSmallPagerAdapter adapter = new FeaturesSmallPagerAdapter(menu.getChildFragmentManager(), featured, finalProfileId);
                        // Listeners from an earlier emission are cleared first, so each page
                        // change is reported once, by the listener bound to the current adapter.
                        menu.vp.clearOnPageChangeListeners();
                        menu.vp.addOnPageChangeListener(new FeaturedPageChangeListener(this, adapter));
                        menu.vp.setAdapter(adapter);
                        // Rebinds the indicator to the pager now that it holds the new adapter.
                        menu.indicator.setViewPager(menu.vp);
                        // A separate variable is needed because promoBanners1 is reassigned above
                        // and so cannot be captured by the lambda.
                        JSONArray promoBanners = promoBanners1;
                        // Main is observed inside collections, so every collections emission adds
                        // another main observer using the collections value captured at that time.
                        menu.vmCabinet.getCollections().observe(menu.getViewLifecycleOwner(), collectionsResult -> {
                            menu.vmCabinet.getMain().observe(menu.getViewLifecycleOwner(), mainResult -> {
                                // ------------------------------- block main -------------------------------
                                if (mainResult != null) {
                                    try {
                                        JSONArray mainJson = new JSONArray(mainResult);
                                        if (promoBanners.length() > 0) {
                                            for (int i = 0; i < promoBanners.length(); i++) {
                                                JSONObject banner = promoBanners.getJSONObject(i);
                                                // Only banners whose display is main are inserted
                                                // here; unlike featured banners, they are not
                                                // filtered by action or profile id.
                                                if (banner.has("display") && banner.getString("display").equals("main")) {
                                                    String bannerBlockName = banner.getString("name");
                                                    String img = banner.getString("pic_3x_android");
                                                    String bannerAlias = banner.getString("alias");
                                                    // A missing name, pic_3x_android, alias or position
                                                    // throws to the outer JSONException catch, which
                                                    // abandons the whole main block, so the adapter
                                                    // keeps its old data.
                                                    int position = banner.getInt("position");
                                                    boolean bannerButton = banner.has("button") && banner.getBoolean("button");
                                                    String bannerTextRus = banner.has("text_rus") ? banner.getString("text_rus") : "";
                                                    String type = banner.has("type") ? banner.getString("type") : "";
                                                    String action = banner.has("action") ? banner.getString("action") : "";
                                                    String url = banner.has("url") ? banner.getString("url") : "";
                                                    boolean showBanner = true;
                                                    // A for_kids flag must match whether the current
                                                    // profile is a child; banners without the flag show
                                                    // for both.
                                                    if (banner.has("for_kids") && banner.getBoolean("for_kids") != menu.sp.isChild()) {
                                                        showBanner = false;
                                                    }
                                                    if (showBanner) {
                                                        JSONArray withBanner = new JSONArray();
                                                        JSONObject json = new JSONObject();
                                                        json.put("isBanner", true);
                                                        json.put("bannerType", type);
                                                        json.put("bannerAction", action);
                                                        json.put("bannerAlias", bannerAlias);
                                                        json.put("bannerImg", img);
                                                        json.put("bannerButton", bannerButton);
                                                        json.put("bannerTextRus", bannerTextRus);
                                                        json.put("bannerUrl", url);
                                                        json.put("bannerBlockName", bannerBlockName);
                                                        // w counts only non-banner rows, so position indexes
                                                        // regular blocks. For example, with [M0, banner, M1]
                                                        // and position 1, the new banner lands before M1:
                                                        // [M0, banner, new, M1].
                                                        int w = 0;
                                                        for (int j = 0; j < mainJson.length(); j++) {
                                                            if (mainJson.getJSONObject(j).has("isBanner") && mainJson.getJSONObject(j).getBoolean("isBanner")) {
                                                                // banners don't count towards the position
                                                            } else {
                                                                if (w == position) {
                                                                    withBanner.put(json);
                                                                }
                                                                w++;
                                                            }
                                                            withBanner.put(mainJson.getJSONObject(j));
                                                        }
                                                        // With no more than position regular rows, such as
                                                        // two rows and position 4, the banner is appended; a
                                                        // negative position is dropped.
                                                        if (w <= position)
                                                            withBanner.put(json);
                                                        mainJson = withBanner;
                                                    }
                                                }
                                            }
                                        }

                                        // ------------------------------- block collections (added to main)
                                        JSONArray collections = new JSONArray();
                                        // Without collections data, without items, or with no
                                        // collection passing the filters, the main list is shown
                                        // unchanged.
                                        if (collectionsResult != null) {
                                            JSONObject collectionsJson = new JSONObject(collectionsResult);
                                            if (collectionsJson.has("items")) {
                                                collections = collectionsJson.getJSONArray("items");
                                            }
                                            if (collections.length() > 0) {
                                                List<Pair<Integer, JSONObject>> listForSort = new ArrayList<Pair<Integer, JSONObject>>();
                                                for (int i = 0; i < collections.length(); i++) {
                                                    JSONObject jsonObject = collections.getJSONObject(i);
                                                    String itemAlias = jsonObject.has("alias") ? jsonObject.getString("alias") : "";
                                                    // Every collection is saved to preferences before
                                                    // the kids and tag filters run, so collections that
                                                    // are not shown are stored too.
                                                    menu.sp.setCollectionCommon(itemAlias, jsonObject.toString());
                                                    // A missing or null weight becomes
                                                    // Integer.MAX_VALUE, so such collections sort after
                                                    // weighted ones.
                                                    int itemWeight = jsonObject.has("weight") && !jsonObject.isNull("weight") ? jsonObject.getInt("weight") : Integer.MAX_VALUE;
                                                    boolean isForKids = jsonObject.has("for_kids") && jsonObject.getBoolean("for_kids") ? true : false;
                                                    // Kept only when its kids flag matches the current
                                                    // profile and its tags include sliderkids for kids
                                                    // or slider otherwise.
                                                    if (isForKids == menu.sp.isChild()) {
                                                        String tagName = isForKids ? "sliderkids" : "slider";
                                                        JSONArray tags = jsonObject.has("tags") ? jsonObject.getJSONArray("tags") : new JSONArray();
                                                        boolean tagExists = false;
                                                        for (int j = 0; j < tags.length(); j++) {
                                                            String tName = tags.getString(j) != null ? tags.getString(j) : "";
                                                            if (tName.equals(tagName)) tagExists = true;
                                                        }
                                                        if (tagExists) {
                                                            listForSort.add(new Pair<>(itemWeight, jsonObject));
                                                        }
                                                    }
                                                }

                                                if (listForSort.size() > 0) {
                                                    collections = new JSONArray();
                                                    // The collections response object itself becomes one
                                                    // main row, flagged as a collection and titled; its
                                                    // items are replaced by the filtered list.
                                                    collectionsJson.put("collection", true);
                                                    collectionsJson.put("title", menu.getString(R.string.screen_main_collections_title));
                                                    // Sorts by ascending weight; Collections.sort is
                                                    // stable, so equal weights keep their response
                                                    // order.
                                                    Collections.sort(listForSort, (o1, o2) -> o1.first - o2.first);
                                                    JSONArray items = new JSONArray();
                                                    for (int i = 0; i < listForSort.size(); i++) {
                                                        items.put(listForSort.get(i).second);
                                                    }
                                                    collectionsJson.put("items", items);
                                                    // Places the collections row before the fourth
                                                    // regular row, skipping banners, e.g. with regular
                                                    // rows M0 to M4 it sits between M2 and M3.
                                                    int w = 0;
                                                    for (int j = 0; j < mainJson.length(); j++) {
                                                        if (mainJson.getJSONObject(j).has("isBanner") && mainJson.getJSONObject(j).getBoolean("isBanner")) {
                                                            // banners don't count towards the position
                                                        } else {
                                                            if (w == 3) {
                                                                collections.put(collectionsJson);
                                                            }
                                                            w++;
                                                        }
                                                        collections.put(mainJson.getJSONObject(j));
                                                    }
                                                    // With three or fewer regular rows the collections
                                                    // row is appended at the end.
                                                    if (w <= 3)
                                                        collections.put(collectionsJson);
                                                } else {
                                                    collections = mainJson;
                                                }
                                            } else {
                                                collections = mainJson;
                                            }
                                        } else {
                                            collections = mainJson;
                                        }
                                        // Whichever list was built replaces the adapter's data,
                                        // together with the child profile id found earlier.
                                        menu.rvMainAdapter.setData(collections);
                                        menu.rvMainAdapter.setProfileId(finalProfileId);
                                        // ------------------------------- block collections (added to main)
                                    } catch (JSONException e) {
                                        Crashlytics.logException(e);
                                        e.printStackTrace();
                                    }
                                }
                                // ------------------------------- block main -------------------------------
                                menu.progress.dismiss();
                            });
                        });
                    } catch (JSONException e) {
                        // A malformed featured string, or a JSON failure in the featured banner
                        // loop, lands here, and the pager and main list are not updated.
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
