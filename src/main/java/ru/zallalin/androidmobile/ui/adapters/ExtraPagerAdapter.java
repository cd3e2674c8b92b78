/*
 * Turns a JSON array of extras into slider pages, one fragment per element. Each page gets the
 * element's title, video source and an optional packshot image URL, plus the content uid and type
 * shared by every page and the page's own position.
 */
package ru.zallalin.androidmobile.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;

import ru.zallalin.androidmobile.ui.fragments.FrSliderExtraItem;

public class ExtraPagerAdapter extends FragmentStatePagerAdapter {

    private JSONArray jsonArray;
    private String contentUid;
    private String contentType;

    public ExtraPagerAdapter(FragmentManager fm, JSONArray jsonArray, String contentUid, String contentType) {
        super(fm);
        this.jsonArray = jsonArray;
        this.contentUid = contentUid;
        this.contentType = contentType;
    }

    @Override
    public Fragment getItem(int position) {
        try {
            String title = jsonArray.getJSONObject(position).getString("title");
            String videoSrc = jsonArray.getJSONObject(position).getString("video_src");
            // Stays empty when the element has no packshot or its packshot lacks image_15x, so the
            // fragment receives an empty string rather than null.
            String imgUrl = "";
            if (jsonArray.getJSONObject(position).has("packshot")) {
                if (jsonArray.getJSONObject(position).getJSONObject("packshot").has("image_15x")) {
                    imgUrl = jsonArray.getJSONObject(position).getJSONObject("packshot").getString("image_15x");
                }
            }

            return FrSliderExtraItem.newInstance(title, imgUrl, videoSrc, contentUid, contentType, position);
        } catch (Exception e) {
            // A missing title or video_src, or an out-of-range position, is reported to
            // Crashlytics as a non-fatal and execution falls through to the null return.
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
