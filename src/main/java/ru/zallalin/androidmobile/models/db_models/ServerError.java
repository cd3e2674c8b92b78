/*
 * Describes a ServerError row: a non-null uid primary key and a text payload, which ServerDAO_Impl
 * saves, loads and clears.
 */
package ru.zallalin.androidmobile.models.db_models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class ServerError {
    @NonNull
    @PrimaryKey
    public String uid;

    public String txt;

    public ServerError(String uid, String txt) {
        this.uid = uid;
        this.txt = txt;
    }
}
