/*
 * Describes a playlist genre by title, URL and slug, built from JSON or restored from a Parcel in
 * the same title, url, slug order that writeToParcel uses.
 */
package ru.zallalin.androidmobile.data.samples;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

//
// Жанр плейлиста
//
public class Genre implements Parcelable {

    public String title;
    public String url;
    public String slug;

    public Genre(String title, String url, String slug) {
        this.title = title;
        this.url = url;
        this.slug = slug;
    }

    protected Genre(Parcel in) {
        title = in.readString();
        url = in.readString();
        slug = in.readString();
    }

    /**
     * Requires "title", "url" and "slug". Any missing key logs the JSONException and returns null,
     * so callers must check the result.
     */
    public static Genre fromJSON(JSONObject jsonObject) {
        try {
            String title = jsonObject.getString("title");
            String url = jsonObject.getString("url");

            String slug = jsonObject.getString("slug");
            // A slug given as a path is cut to its last segment, e.g. "/genres/comedy" becomes
            // "comedy"; a plain slug is kept unchanged.
            if (slug.contains("/")) {
                slug = Uri.parse(slug).getLastPathSegment();
            }

            return new Genre(title, url, slug);
        } catch (JSONException e) {
            Log.e("fromJSON", e.getMessage(), e);
            return null;
        }
    }

    public static final Creator<Genre> CREATOR = new Creator<Genre>() {
        @Override
        public Genre createFromParcel(Parcel in) {
            return new Genre(in);
        }

        @Override
        public Genre[] newArray(int size) {
            return new Genre[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(slug);
    }
}
