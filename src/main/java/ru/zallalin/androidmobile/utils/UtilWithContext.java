package ru.zallalin.androidmobile.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Environment;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.data.EnumDMAndFSStatus;
import ru.zallalin.androidmobile.services.download.DownloadData;
import ru.zallalin.androidmobile.ui.elements.URLSpanNoUnderline;

public class UtilWithContext {
    private Context context;

    public UtilWithContext(Context cntx) {
        this.context = cntx;
    }

    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The context must be an Activity or this cast throws. With no focused view there is
        // nothing to hide, so the method returns.
        View v = ((Activity) context).getCurrentFocus();
        if (v == null) return;
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Rounds to the nearest dp. For example, at density 2.75, 100 px becomes 36.36, which rounds
     * to 36.
     */
    public int pxToDp(int px) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return Math.round(px / metrics.density);
    }

    /**
     * For example, at density 2.75, 10 dp becomes 27.5, which rounds to 28 px.
     */
    public int dpToPx(int dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return Math.round(dp * metrics.density);
    }

    public void changeRvVisibility(int itemsCount, RecyclerView recyclerView, View viewForEmptyListText) {
        // A count of 0 or below shows the empty-list view instead of the list.
        if (itemsCount < 1) {
            recyclerView.setVisibility(View.GONE);
            viewForEmptyListText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            viewForEmptyListText.setVisibility(View.GONE);
        }
    }

    public boolean isGPSAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Changes the given Spannable in place and returns the same object. getSpans returns an array,
     * so removing spans inside the loop does not disturb the iteration. Each link keeps its URL
     * and range.
     */
    public Spannable removeUnderlines(Spannable p_Text) {
        URLSpan[] spans = p_Text.getSpans(0, p_Text.length(), URLSpan.class);

        for (URLSpan span : spans) {
            int start = p_Text.getSpanStart(span);
            int end = p_Text.getSpanEnd(span);
            p_Text.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL(), context);
            p_Text.setSpan(span, start, end, 0);
        }
        return p_Text;
    }

    /**
     * Writes only when external storage is mounted read-write. The file goes into sf_logs under
     * the external cache directory, and any existing file of that name is overwritten. Errors are
     * printed and not passed on.
     */
    public void generateFileFromString(String fileName, String stringToWrite) {

        boolean mExternalStorageAvailable = true;
        boolean mExternalStorageWriteable = true;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        if (mExternalStorageAvailable && mExternalStorageWriteable) {
            try {
                File logDir = new File(context.getExternalCacheDir(), "sf_logs");
                // mkdir creates only the last directory level. If creation fails, nothing is
                // written.
                if (logDir.exists() || logDir.mkdir()) {
                    File logFile = new File(logDir, fileName);
                    FileWriter writer = new FileWriter(logFile);
                    writer.append(stringToWrite);

                    //Закрываем запись операции
                    writer.flush();
                    writer.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the downloads list: one row per movie and one aggregated row per serial, sorted by
     * order_number in descending order.
     */
    public JSONArray getJsonArrayDownloadsForSerial(String p_response) {
        JSONArray localDownloadsAll = new JSONArray();
        try {
            JSONArray remoteDownloadsSeries = new JSONArray(p_response);
            JSONArray remoteDownloadsSeriesFiltered = new JSONArray();

            for (int i = 0; i < remoteDownloadsSeries.length(); i++) {
                JSONObject jsonObject = remoteDownloadsSeries.getJSONObject(i);
                boolean isJsonForChild = false;
                if (jsonObject.has("for_kids"))
                    isJsonForChild = jsonObject.getBoolean("for_kids");

                // In child mode an entry is shown only when "for_kids" is present and true; a
                // missing flag counts as false.
                if (App.getSp().isChild() && !isJsonForChild)
                    continue;

                remoteDownloadsSeriesFiltered.put(jsonObject);
            }

            HashMap<String, SerialItem> serialItemsAll = new HashMap<>();
            JSONArray localDownloadsAllForSorting = new JSONArray();

            for (int i = 0; i < remoteDownloadsSeriesFiltered.length(); i++) {
                JSONObject itemRemote = remoteDownloadsSeriesFiltered.getJSONObject(i);

                String dCls = itemRemote.getString("_cls");
                String dTitle = itemRemote.getString("d_title");
                String dDownloadOptions = itemRemote.getString("d_download_options");
                String dImageUrl = "";
                if (itemRemote.has("horizontal")) {
                    // The image stays "" when "horizontal" lacks "image_15x" or holds null there.
                    if (!itemRemote.getJSONObject("horizontal").isNull("image_15x"))
                        dImageUrl = itemRemote.getJSONObject("horizontal").getString("image_15x");
                }
                String dContentId = itemRemote.getString("d_content_id");
                String dContentUid = null;
                if (itemRemote.has("d_content_uid"))
                    dContentUid = itemRemote.getString("d_content_uid");
                // d_content_type is filled from "_cls", the same value as dCls.
                String dContentType = itemRemote.getString("_cls");
                String productUrl = itemRemote.getString("url");
                String itemAlias = itemRemote.getString("alias");
                String doId = itemRemote.getString("_id");
                String doUid = itemRemote.getString("uid");
                long doTimeStamp = 0;
                if (itemRemote.has("d_ts_created"))
                    doTimeStamp = itemRemote.getLong("d_ts_created");

                if (dCls.equals("Product.Movie")) {
                    JSONObject localJson = new JSONObject();
                    try {
                        localJson.put("_cls", dCls);
                        localJson.put("title", dTitle);
                        localJson.put("d_content_id", dContentId);
                        // With org.json, putting a null value removes the key, so rows without
                        // d_content_uid carry no such key.
                        localJson.put("d_content_uid", dContentUid);
                        localJson.put("d_content_type", dContentType);
                        localJson.put("d_download_options", dDownloadOptions);
                        localJson.put("image_url", dImageUrl);
                        localJson.put("product_url", productUrl);
                        localJson.put("order_number", doTimeStamp);
                        localJson.put("alias", itemAlias);
                        localJson.put("_id", doId);
                        localJson.put("uid", doUid);
                    } catch (JSONException e) {
                        Log.e("error", e.getMessage(), e);
                    }
                    localDownloadsAllForSorting.put(localJson);
                } else {
                    // Entries are grouped by the MD5 of the last URL segment only, so any products
                    // whose URLs end in the same segment merge into one serial row.
                    String md5serialProductUrl = UtilWithoutContext.MD5(UtilWithoutContext.lastSegmentUrl(productUrl));

                    SerialItem serialItem = serialItemsAll.get(md5serialProductUrl);

                    String sTitle = itemRemote.getString("title");
                    String sAlias = itemRemote.getString("alias");
                    long sTimeStamp = doTimeStamp;
                    if (serialItem != null) {
                        // Within one serial group the newest timestamp wins, so the group sorts by
                        // its most recent download. Equal timestamps keep the stored value.
                        if (serialItem.orderNumber >= sTimeStamp)
                            sTimeStamp = serialItem.orderNumber;
                    }
                    LinkedHashSet<String> serialEpisodesSet;

                    if (serialItem == null) {
                        serialEpisodesSet = new LinkedHashSet<>();
                    } else
                        serialEpisodesSet = serialItem.serialEpisodesSet;

                    JSONArray remoteDownloadSeries = null;
                    if (itemRemote.has("items"))
                        remoteDownloadSeries = itemRemote.getJSONArray("items");

                    if (remoteDownloadSeries != null) {
                        for (int ii = 0; ii < remoteDownloadSeries.length(); ii++) {
                            JSONObject jsonSeason = remoteDownloadSeries.getJSONObject(ii);
                            JSONArray items = null;
                            if (jsonSeason.has("items"))
                                items = jsonSeason.getJSONArray("items");

                            if (items != null) {
                                for (int iii = 0; iii < items.length(); iii++) {
                                    String itemId = items.getJSONObject(iii).getString("_id");
                                    // Only the item whose _id matches this entry's d_content_id
                                    // counts. The set drops repeats, so the amount equals the
                                    // number of distinct downloaded episodes across all entries of
                                    // the serial.
                                    if (itemId.equals(dContentId))
                                        serialEpisodesSet.add(itemId);
                                }
                            }
                        }
                    }

                    // Rebuilt for every entry of the group. Id, uid, title, alias and image come
                    // from the last entry processed, while the episode set and the highest
                    // timestamp carry over from earlier ones.
                    serialItem = new SerialItem(doId, doUid, productUrl, dCls, sTitle, sAlias, dImageUrl, sTimeStamp, serialEpisodesSet);
                    serialItemsAll.put(md5serialProductUrl, serialItem);
                }
            }

            // HashMap order is unspecified. The sort below sets the final order, and rows with
            // equal order_number may appear in any relative order.
            for (Map.Entry<String, SerialItem> entry : serialItemsAll.entrySet()) {
                SerialItem serialItem = entry.getValue();

                JSONObject localJson = new JSONObject();
                try {
                    localJson.put("_cls", serialItem.cls);
                    localJson.put("title", serialItem.title);
                    localJson.put("product_url", serialItem.productUrl);
                    localJson.put("image_url", serialItem.imageUrl);
                    localJson.put("serial_episodes_amount", serialItem.getEpisodesAmount());
                    localJson.put("order_number", serialItem.orderNumber);
                    localJson.put("alias", serialItem.alias);
                    localJson.put("_id", serialItem.id);
                    localJson.put("uid", serialItem.uid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                localDownloadsAllForSorting.put(localJson);
            }

            List<JSONObject> jsons = new ArrayList<>();

            for (int i = 0; i < localDownloadsAllForSorting.length(); i++) {
                jsons.add(localDownloadsAllForSorting.getJSONObject(i));
            }

            Collections.sort(jsons, new Comparator<JSONObject>() {
                private static final String KEY_NAME = "order_number";

                @Override
                public int compare(JSONObject a, JSONObject b) {
                    long valA = 0;
                    long valB = 0;
                    try {
                        valA = a.getLong(KEY_NAME);
                        valB = b.getLong(KEY_NAME);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Negated, so the list runs newest first. Long.compare returns only -1, 0 or
                    // 1, so negating cannot overflow.
                    return -Long.compare(valA, valB);
                }
            });

            for (int i = 0; i < localDownloadsAllForSorting.length(); i++) {
                localDownloadsAll.put(jsons.get(i));
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return localDownloadsAll;
    }

    /**
     * One aggregated serial row. The episode set is handed from one instance to the next while
     * entries of the same serial are merged.
     */
    private class SerialItem {
        private String id;
        private String uid;
        private String productUrl;
        private String cls;
        private String title;
        private String imageUrl;
        private long orderNumber;
        private String alias;
        private LinkedHashSet<String> serialEpisodesSet;

        public SerialItem(String id, String uid, String productUrl, String cls, String title, String alias, String imageUrl, long orderNumber, LinkedHashSet<String> serialEpisodesSet) {
            this.id = id;
            this.uid = uid;
            this.productUrl = productUrl;
            this.cls = cls;
            this.title = title;
            this.imageUrl = imageUrl;
            this.orderNumber = orderNumber;
            this.serialEpisodesSet = serialEpisodesSet;
            this.alias = alias;
        }

        private int getEpisodesAmount() {
            return serialEpisodesSet.size();
        }
    }

    /**
     * Builds the rows for one serial, matched by the last segment of p_url. No child filter is
     * applied here. The list is sorted by season and episode in ascending order.
     */
    public JSONArray getJsonArrayDownloadsForSerial(String p_response, String p_url) {
        JSONArray localDownloadsAllForSeries = new JSONArray();
        String serialUrlSegment = UtilWithoutContext.lastSegmentUrl(p_url);
        try {
            JSONArray remoteDownloadsSeries = new JSONArray(p_response);
            JSONArray localDownloadsForSorting = new JSONArray();
            for (int i = 0; i < remoteDownloadsSeries.length(); i++) {
                JSONObject itemRemote = remoteDownloadsSeries.getJSONObject(i);
                String dCls = itemRemote.getString("_cls");
                String dId = null;
                if (itemRemote.has("_id"))
                    dId = itemRemote.getString("_id");
                String dProductUrl = itemRemote.getString("url");
                String dDownloadOptions = itemRemote.getString("d_download_options");
                String dContentId = null;
                if (itemRemote.has("d_content_id"))
                    dContentId = itemRemote.getString("d_content_id");
                String dContentUid = null;
                if (itemRemote.has("d_content_uid"))
                    dContentUid = itemRemote.getString("d_content_uid");
                String dContentType = null;
                if (itemRemote.has("d_content_type"))
                    dContentType = itemRemote.getString("d_content_type");

                if (UtilWithoutContext.lastSegmentUrl(dProductUrl).equals(serialUrlSegment)) {

                    JSONArray remoteDownloadSeries = null;
                    if (itemRemote.has("items"))
                        remoteDownloadSeries = itemRemote.getJSONArray("items");

                    if (remoteDownloadSeries != null) {
                        for (int index = 0; index < remoteDownloadSeries.length(); index++) {
                            JSONObject jsonSeason = remoteDownloadSeries.getJSONObject(index);
                            // Seasons of a matched entry must have "number", "title" and "alias".
                            // If any is missing, the whole result comes back empty.
                            int sNumber = jsonSeason.getInt("number");
                            String sTitle = jsonSeason.getString("title");
                            String sAlias = jsonSeason.getString("alias");
                            JSONArray items = null;
                            if (jsonSeason.has("items"))
                                items = jsonSeason.getJSONArray("items");

                            if (items != null) {
                                for (int ii = 0; ii < items.length(); ii++) {
                                    JSONObject itemImages = items.getJSONObject(ii);
                                    String itemId = itemImages.getString("_id");
                                    // When d_content_id is absent, dContentId is null and equals
                                    // never matches, so that entry yields no rows.
                                    if (itemId.equals(dContentId)) {
                                        String iImageUrl = "";
                                        if (itemImages.has("packshot")) {
                                            if (!itemImages.getJSONObject("packshot").isNull("image_15x"))
                                                iImageUrl = itemImages.getJSONObject("packshot").getString("image_15x");
                                        }

                                        int iNumber = itemImages.getInt("number");
                                        String iTitle = itemImages.getString("title");

                                        String iUid = null;
                                        if (itemImages.has("uid"))
                                            iUid = itemImages.getString("uid");

                                        JSONObject localJson = new JSONObject();
                                        try {
                                            localJson.put("_cls", dCls);
                                            localJson.put("d_content_id", dContentId);
                                            localJson.put("d_content_uid", dContentUid);
                                            localJson.put("d_content_type", dContentType);
                                            localJson.put("d_download_options", dDownloadOptions);
                                            localJson.put("product_url", dProductUrl);
                                            localJson.put("title_season", sTitle);
                                            localJson.put("title_seria", iTitle);
                                            localJson.put("image_url", iImageUrl);
                                            localJson.put("alias", sAlias);
                                            localJson.put("_id", dId);
                                            localJson.put("uid", iUid);
                                            // Orders episodes by season, then episode: season 2,
                                            // episode 15 gives 2 * 1000 + 15 = 2015. This holds
                                            // only while episode numbers stay below 1000; episode
                                            // 1000 of season 1 would tie with episode 0 of season
                                            // 2.
                                            localJson.put("order_number", (sNumber * 1000 + iNumber));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        localDownloadsForSorting.put(localJson);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            List<JSONObject> jsons = new ArrayList<>();

            for (int i = 0; i < localDownloadsForSorting.length(); i++) {
                jsons.add(localDownloadsForSorting.getJSONObject(i));
            }
            //это код сортировки
            Collections.sort(jsons, new Comparator<JSONObject>() {
                private static final String KEY_NAME = "order_number";

                @Override
                public int compare(JSONObject a, JSONObject b) {
                    long valA = 0;
                    long valB = 0;
                    try {
                        valA = a.getLong(KEY_NAME);
                        valB = b.getLong(KEY_NAME);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return Long.compare(valA, valB);
                }
            });

            for (int i = 0; i < localDownloadsForSorting.length(); i++) {
                localDownloadsAllForSeries.put(jsons.get(i));
            }

        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return localDownloadsAllForSeries;
    }

    /**
     * Collects content ids from two sources, DownloadManager records and the ExoPlayer download
     * tracker. The set removes ids found in both.
     */
    public String getAllCheckedDownloadsString() {
        HashSet<String> cids = new HashSet<>();
        Map<String, Long> idsAndDmIds = App.getSp().getAllDmIds();
        for (Map.Entry<String, Long> entry : idsAndDmIds.entrySet()) {
            EnumDMAndFSStatus status = null;
            String key = entry.getKey();
            Long value = entry.getValue();
            // Entries whose stored id is 0 are never queried and so are never added.
            if (value != 0) {
                try {
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(value);
                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    if (downloadManager != null) {
                        Cursor cursor = downloadManager.query(q);
                        if (cursor.moveToFirst() && cursor.getCount() > 0) {

                            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            int statusDM = cursor.getInt(columnIndex);

                            // A successful download counts only if the file is still present on
                            // disk. Failed or other statuses leave status null, so the id is
                            // skipped.
                            if (statusDM == DownloadManager.STATUS_SUCCESSFUL && UtilWithoutContext.isContentFileExists(context, key)) {
                                status = EnumDMAndFSStatus.EXIST;
                            } else if (statusDM == DownloadManager.STATUS_PAUSED || statusDM == DownloadManager.STATUS_PENDING || statusDM == DownloadManager.STATUS_RUNNING)
                                status = EnumDMAndFSStatus.PROGRESS;
                        }
                        cursor.close();
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }

            if (status != null) {
                cids.add(key);
            }
        }

        for (Download download : App.getDownloadTracker().getAllDownloads()) {
            // Failed, stopped, removing and restarting downloads are left out.
            if (download.state != Download.STATE_COMPLETED && download.state != Download.STATE_DOWNLOADING && download.state != Download.STATE_QUEUED)
                continue;
            // The request data carries a marshalled DownloadData, which is read back through its
            // CREATOR.
            DownloadData data = ParcelableUtil.unmarshall(download.request.data, DownloadData.CREATOR);
            cids.add(data.getId());
        }

        return App.getSp().getAllDownloads(cids);
    }
}
