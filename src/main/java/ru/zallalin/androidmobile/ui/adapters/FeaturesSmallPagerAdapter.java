/*
 * Builds slider pages from a JSON array whose elements are either banners or feature items, and
 * exposes the raw element by position to callers. getItem branches on the isBanner key and fills a
 * different subset of the seventeen newInstance arguments in each case, padding unused slots with
 * null, empty strings or false. The page count is the array length.
 */
package ru.zallalin.androidmobile.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.ui.fragments.FrSliderFeatureItem;

public class FeaturesSmallPagerAdapter extends FragmentStatePagerAdapter {

    private JSONArray jsonArray;
    private String profileId;

    public FeaturesSmallPagerAdapter(FragmentManager fm, JSONArray jsonArray, String profileId) {
        super(fm);
        this.jsonArray = jsonArray;
        this.profileId = profileId;
    }

    /**
     * Returns the element held by the array itself and throws JSONException when the position is
     * out of range or the entry is not an object.
     */
    public JSONObject getDataAt(int position) throws JSONException {
        return jsonArray.getJSONObject(position);
    }

    @Override
    public Fragment getItem(int position) {
        try {
            JSONObject jsonObject = jsonArray.getJSONObject(position);

            // Only the key's presence is tested; its value is never read, so an isBanner of false
            // still takes the banner branch.
            if (jsonObject.has("isBanner")) {
                String bannerType = jsonObject.getString("bannerType");
                String bannerAction = jsonObject.getString("bannerAction");
                String alias = jsonObject.has("bannerAlias") ? jsonObject.getString("bannerAlias") : "";
                String image = jsonObject.getString("bannerImg");
                String bannerUrl = jsonObject.has("bannerUrl") ? jsonObject.getString("bannerUrl") : "";
                // A missing bannerButton means no button, and bannerAlias and bannerUrl default to
                // empty; bannerType, bannerAction and bannerImg are required and throw when
                // absent.
                boolean displayButton = jsonObject.has("bannerButton") && jsonObject.getBoolean("bannerButton");
                return FrSliderFeatureItem.newInstance(profileId, null, null, null, null,
                        null, null, null, null, true, bannerType, bannerAction, alias, image, bannerUrl, displayButton, position);
            } else {
                String imgUrl = "";
                String url = "";
                // imgUrl and url stay empty unless background exists and contains image_1x;
                // optString then yields an empty string when image_15x is absent.
                if (jsonObject.has("background")) {
                    if (jsonObject.getJSONObject("background").has("image_1x")) {
                        imgUrl = jsonObject.getJSONObject("background").optString("image_15x");
                        url = jsonObject.getString("url");
                    }
                }
                String title = jsonObject.getString("title");
                String id = jsonObject.getString("_id");
                String uid = jsonObject.getString("uid");
                String cls = jsonObject.getString("_cls");
                // The whole element is serialised so the page receives every field, not only the
                // ones extracted here.
                String raw = jsonObject.toString();
                String logotypeUrl = null;
                String alias = jsonObject.getString("alias");
                if (jsonObject.has("logotype")) {
                    // A logotype whose image_15x is JSON null counts as absent, leaving
                    // logotypeUrl null.
                    if (jsonObject.getJSONObject("logotype").has("image_15x") && !jsonObject.getJSONObject("logotype").isNull("image_15x")) {
                        logotypeUrl = jsonObject.getJSONObject("logotype").getString("image_15x");
                    }
                }

                return FrSliderFeatureItem.newInstance(imgUrl, id, uid, url, title, logotypeUrl, cls, alias, raw, false, "", "", "", "", "", false, position);
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getCount() {
        return jsonArray.length();
    }
}
