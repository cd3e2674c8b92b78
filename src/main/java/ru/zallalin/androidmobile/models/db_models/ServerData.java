/*
 * Describes a ServerData table row: a non-null uid primary key, a text payload and a long
 * timestamp. ServerDAO_Impl saves these rows and loads their txt by uid.
 */
package ru.zallalin.androidmobile.models.db_models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class ServerData {
    @NonNull
    @PrimaryKey
    public String uid;

    public String txt;

    public long timestamp;

    public ServerData(String uid, String txt, long timestamp) {
        this.uid = uid;
        this.txt = txt;
        this.timestamp = timestamp;
    }
}
