/*
 * Holds a person's name, URL and alias. A person can be built from a JSON object or passed between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor must use the same
 * field order.
 */
package ru.zallalin.androidmobile.data.samples;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

//
// Режиссёр или актёр
//
public class Person implements Parcelable {

    public String name;
    public String url;
    public String alias;

    public Person(String name, String url, String alias) {
        this.name = name;
        this.url = url;
        this.alias = alias;
    }

    /**
     * Reads the strings in the order writeToParcel wrote them: name, url, alias. Reordering one
     * side without the other would swap fields.
     */
    protected Person(Parcel in) {
        name = in.readString();
        url = in.readString();
        alias = in.readString();
    }

    public static Person fromJSON(JSONObject jsonObject) {
        try {
            String name = jsonObject.getString("name");
            String url = jsonObject.getString("url");
            // When alias is absent, it falls back to the URL's last path segment. For example, a
            // path ending in /people/some-name gives "some-name", and a URL with no path gives a
            // null alias.
            String alias = jsonObject.has("alias") ? jsonObject.getString("alias") : Uri.parse(url).getLastPathSegment();
            return new Person(name, url, alias);
        } catch (JSONException e) {
            // If name or url is missing, the error is logged and null is returned, so callers of
            // fromJSON must handle null.
            Log.e("fromJSON", e.getMessage(), e);
            return null;
        }
    }

    public static final Creator<Person> CREATOR = new Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel in) {
            return new Person(in);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(alias);
    }
}
