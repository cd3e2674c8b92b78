/*
 * Holds one content collection parsed from a JSON object and carries it between Android components
 * as a Parcelable. The JSON constructor fills each field with a value or an empty string. The
 * Parcel constructor and writeToParcel copy the same ten fields in one fixed order, so the two
 * must change together.
 */
package ru.zallalin.androidmobile.data.samples;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Collection implements Parcelable {

    public boolean isSpecial;
    public String name;
    public String description;
    public String background;
    public String alias;
    public String id;
    public String headerColor;
    public String logo;
    public String fontColor;
    public String backColor;

    /**
     * Reads fields in exactly the order writeToParcel writes them: the special flag as one byte,
     * then alias before name. Reordering either side shifts every later string into the wrong
     * field.
     */
    protected Collection(Parcel in) {
        isSpecial = in.readByte() != 0;
        alias = in.readString();
        name = in.readString();
        description = in.readString();
        background = in.readString();
        id = in.readString();
        logo = in.readString();
        headerColor = in.readString();
        fontColor = in.readString();
        backColor = in.readString();
    }

    /**
     * Absent keys yield an empty string rather than null. If a present key holds a mismatched
     * type, the catch leaves that field and all later ones null.
     */
    public Collection(JSONObject result) {
        try {
            // The flag is true only when "special" exists and is true, so a missing key means
            // false.
            isSpecial = result.has("special") && result.getBoolean("special");
            name = (result.has("title") ? result.getString("title") : "");
            description = (result.has("description") ? result.getString("description") : "");
            alias = (result.has("alias") ? result.getString("alias") : "");
            id = result.has("_id") ? result.getString("_id") : "";
            // Takes the "image_15x" string of the nested "logotype" object; a missing object, a
            // missing key or a JSON null each give "".
            logo = result.optJSONObject("logotype") != null && result.getJSONObject("logotype").has("image_15x") && !result.getJSONObject("logotype").isNull("image_15x") ? result.getJSONObject("logotype").getString("image_15x") : "";
            background = result.optJSONObject("background") != null && result.getJSONObject("background").has("image_15x") && !result.getJSONObject("background").isNull("image_15x") ? result.getJSONObject("background").getString("image_15x") : "";

            // An absent "color" object is replaced by an empty one, so the three color lookups
            // below fall through to "".
            JSONObject colorObject = result.optJSONObject("color") != null ? result.getJSONObject("color") : new JSONObject();
            headerColor = colorObject.has("head_color_1") ? colorObject.getString("head_color_1") : "";
            fontColor = colorObject.has("font_color") ? colorObject.getString("font_color") : "";
            backColor = colorObject.has("back_color_2") ? colorObject.getString("back_color_2") : "";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final Creator<Collection> CREATOR = new Creator<Collection>() {
        @Override
        public Collection createFromParcel(Parcel in) {
            return new Collection(in);
        }

        @Override
        public Collection[] newArray(int size) {
            return new Collection[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isSpecial ? 1 : 0));
        dest.writeString(alias);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(background);
        dest.writeString(id);
        dest.writeString(logo);
        dest.writeString(headerColor);
        dest.writeString(fontColor);
        dest.writeString(backColor);
    }
}
