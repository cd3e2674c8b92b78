/*
 * Holds one download-manager snapshot: a status value paired with an integer progress. Both are
 * fixed at construction, since the class exposes only getters.
 */
package ru.zallalin.androidmobile.models.downloadmanager_models;

import ru.zallalin.androidmobile.data.EnumDMAndFSStatus;

public class DmData {

    private EnumDMAndFSStatus enumDMAndFSStatus;
    /**
     * Stored as given, because the constructor applies no range check.
     */
    private int dmProgress;

    public DmData(EnumDMAndFSStatus enumDMAndFSStatus, int dmProgress) {
        this.enumDMAndFSStatus = enumDMAndFSStatus;
        this.dmProgress = dmProgress;
    }

    public EnumDMAndFSStatus getEnumDMAndFSStatus() {
        return enumDMAndFSStatus;
    }

    public int getDmProgress() {
        return dmProgress;
    }
}
