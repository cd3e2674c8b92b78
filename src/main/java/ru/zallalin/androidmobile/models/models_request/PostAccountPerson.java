/*
 * Request body for an account person: Gson writes the three constructor values under the JSON keys
 * name, birthday and gender.
 */
package ru.zallalin.androidmobile.models.models_request;

import com.google.gson.annotations.SerializedName;

public class PostAccountPerson {
    @SerializedName("name")
    String name;
    @SerializedName("birthday")
    String birthday;
    @SerializedName("gender")
    String gender;

    public PostAccountPerson(String name, String birthday, String gender) {
        this.name = name;
        this.birthday = birthday;
        this.gender = gender;
    }
}
