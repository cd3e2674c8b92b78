/*
 * Declares the Room data-access operations for the five tables: each table has a save method
 * taking its row type and a load method returning its text as LiveData, and some tables also have
 * a delete or clean method.
 */
package ru.zallalin.androidmobile.models.db_models;

import androidx.lifecycle.LiveData;

public interface ServerDAO {
    void save(ServerData item);

    /**
     * Only this load takes a uid; the other load methods take no key and return a single
     * LiveData<String>.
     */
    LiveData<String> load(String uid);

    void saveProfiles(ServerDataProfiles item);

    LiveData<String> loadProfiles();

    void deleteFromServerDataProfiles();

    void saveProfile(ServerDataProfile item);

    LiveData<String> loadProfile();

    void deleteFromServerDataProfile();

    void saveUnauthorized(ServerUnauthorised item);

    LiveData<String> loadUnauthorised();

    void deleteFromServerData();

    void saveError(ServerError item);

    LiveData<String> loadError();

    void cleanServerError();
}
