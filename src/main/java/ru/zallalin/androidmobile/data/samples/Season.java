/*
 * Turns a JSON season into an expandable list group whose children are its parsed episodes,
 * passing download and DRM flags down to each Seria.fromJSON call. Seasons compare and hash by id
 * only.
 */
package ru.zallalin.androidmobile.data.samples;

import android.util.Log;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Season extends ExpandableGroup<Seria> {
    public String alias;
    private String id;

    public Season(String title, List<Seria> items, String id, String alias) {
        super(title, items);
        this.id = id;
        this.alias = alias;
    }

    /**
     * Needs "title", "alias" and "_id"; any failure is logged and yields null. Episodes are
     * downloadable only when both isDownloadAllowed and the season's own "downloadable" flag are
     * true.
     */
    public static Season fromJSON(JSONObject data, boolean isDownloadAllowed, boolean drmEncrypted) {
        try {
            String title = data.getString("title");
            String alias = data.getString("alias");
            String id = data.getString("_id");
            boolean downloadable = isDownloadAllowed && data.has("downloadable") && data.getBoolean("downloadable");
            List<Seria> seria = new ArrayList<>();
            JSONArray items = data.has("items") ? data.getJSONArray("items") : null;
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    Seria episode = Seria.fromJSON(items.getJSONObject(i), downloadable, drmEncrypted);
                    // Episodes that fail to parse come back null and are skipped, so a season may
                    // hold fewer items than the JSON array. Missing "items" gives an empty season.
                    if (episode != null) seria.add(episode);
                }
            }
            return new Season(title, seria, id, alias);
        } catch (Exception e) {
            Log.e("fromJSON", e.getMessage(), e);
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Season)) return false;
        Season season = (Season) o;
        return id.equals(season.id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
