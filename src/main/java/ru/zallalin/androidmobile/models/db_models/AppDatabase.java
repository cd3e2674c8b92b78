/*
 * Abstract Room database whose only member hands out the ServerDAO used for all table access.
 */
package ru.zallalin.androidmobile.models.db_models;

import androidx.room.RoomDatabase;

public abstract class AppDatabase extends RoomDatabase {
    public abstract ServerDAO serverDao();
}
