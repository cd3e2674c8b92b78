/*
 * Models one episode: fromJSON builds it from a server JSON object plus download and DRM flags
 * from the caller, and the Parcel constructor with writeToParcel moves it between components. The
 * packshot choice depends on stored subscriptions read through App.getSp(), so the same JSON can
 * yield a different image for different users. Equality and hashing use only id.
 */
package ru.zallalin.androidmobile.data.samples;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zallalin.androidmobile.App;

public class Seria implements Parcelable {

    public String id;
    public String uid;
    public String type;
    public String title;
    public String description;
    public String packshot;
    public int duration;
    public int progress;
    /**
     * Holds 1 for an announced episode and 0 otherwise, derived from the JSON boolean
     * "announcement".
     */
    public int announcement;
    /**
     * Null when the episode cannot be downloaded; fromJSON never stores an empty string here.
     */
    public String downloadOptions;
    public String playbackOptions;
    public String start_release_date;
    public boolean drmEncrypted;

    /**
     * Must mirror writeToParcel exactly: nine strings, then progress, duration and announcement as
     * ints, then the DRM flag. Progress comes before duration here, in writeToParcel and in the
     * constructor arguments.
     */
    private Seria(Parcel in) {
        id = in.readString();
        uid = in.readString();
        type = in.readString();
        title = in.readString();
        description = in.readString();
        packshot = in.readString();
        downloadOptions = in.readString();
        playbackOptions = in.readString();
        start_release_date = in.readString();
        progress = in.readInt();
        duration = in.readInt();
        announcement = in.readInt();
        drmEncrypted = in.readBoolean();
    }

    public static final Creator<Seria> CREATOR = new Creator<Seria>() {
        @Override
        public Seria createFromParcel(Parcel in) {
            return new Seria(in);
        }

        @Override
        public Seria[] newArray(int size) {
            return new Seria[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(uid);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(packshot);
        dest.writeString(downloadOptions);
        dest.writeString(playbackOptions);
        dest.writeString(start_release_date);
        dest.writeInt(progress);
        dest.writeInt(duration);
        dest.writeInt(announcement);
        dest.writeBoolean(drmEncrypted);
    }

    public Seria(String id,
                 String uid,
                 String type,
                 String title,
                 String description,
                 String packshot,
                 int progress,
                 int duration,
                 int announcement,
                 String downloadOptions,
                 String playbackOptions,
                 String start_release_date,
                 boolean drmEncrypted) {
        this.id = id;
        this.uid = uid;
        this.type = type;
        this.title = title;
        this.description = description;
        this.packshot = packshot;
        this.progress = progress;
        this.duration = duration;
        this.announcement = announcement;
        this.start_release_date = start_release_date;
        this.downloadOptions = downloadOptions;
        this.playbackOptions = playbackOptions;
        this.drmEncrypted = drmEncrypted;
    }

    /**
     * Requires "title", "description", "_id", "uid", "_cls" and "playback_options". A missing one,
     * a type mismatch or a stored subscriptions string that is not a JSON array makes the whole
     * call log the error and return null.
     */
    public static Seria fromJSON(JSONObject jsonObject, boolean isDownloadAllowed, boolean drmEncrypted) {
        try {
            String title = jsonObject.getString("title");
            String description = jsonObject.getString("description");
            String id = jsonObject.getString("_id");
            String uid = jsonObject.getString("uid");
            String type = jsonObject.getString("_cls");
            // Falls back to "" when "packshot" or its "image_15x" entry is absent.
            String packshot = jsonObject.has("packshot")
                    && jsonObject.getJSONObject("packshot").has("image_15x") ?
                    jsonObject.getJSONObject("packshot").getString("image_15x") : "";
            String packshot_free = jsonObject.has("packshot_free") && !jsonObject.isNull("packshot_free") && jsonObject.getJSONObject("packshot_free").has("image_15x") ?
                    jsonObject.getJSONObject("packshot_free").getString("image_15x") : null;

            // The free image replaces the regular one only when the stored subscriptions are null,
            // empty or an empty JSON array, and the free URL is non-empty and not the literal text
            // "null". For example, "[]" with a free image swaps it in, while "[{...}]" keeps the
            // regular packshot.
            String purchases = App.getSp().getSubscriptions();
            if ((purchases == null || purchases.isEmpty() || new JSONArray(purchases).length() == 0) &&
                    packshot_free != null && !packshot_free.isEmpty() && !packshot_free.equals("null"))
                packshot = packshot_free;//если нет подписки, и для платформы есть бесплатная картинка, используем ее!

            // Duration and progress default to 0 when absent.
            int duration = jsonObject.has("duration") ? jsonObject.getInt("duration") : 0;
            boolean announcement_bool = jsonObject.has("announcement") && jsonObject.getBoolean("announcement");
            int announcement = announcement_bool ? 1 : 0;
            int progress = jsonObject.has("progress") ? jsonObject.getInt("progress") : 0;
            // Announced episodes never get download options, nor do episodes whose caller
            // disallows downloads; a missing or JSON-null field also gives null.
            String downloadOptions = !announcement_bool && isDownloadAllowed && jsonObject.has("download_options") && !jsonObject.isNull("download_options") ?
                    jsonObject.getString("download_options") : null;
            if (downloadOptions != null && downloadOptions.isEmpty()) {
                downloadOptions = null;
            }
            String playbackOptions = jsonObject.getString("playback_options");
            String start_release_date = (jsonObject.has("start_release_date") && !jsonObject.isNull("start_release_date")) ? jsonObject.getString("start_release_date") : ""; // пустая строка, если поля нет

            return new Seria(id, uid, type, title, description, packshot, progress, duration, announcement, downloadOptions, playbackOptions, start_release_date, drmEncrypted);
        } catch (Exception e) {
            Log.e("fromJSON", e.getMessage(), e);
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Seria)) return false;
        Seria seria = (Seria) o;
        // Objects.equals makes two episodes with null ids equal and avoids a NullPointerException.
        return Objects.equals(id, seria.id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
