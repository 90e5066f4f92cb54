/*
 * Describes a device's sync state. Each subclass's constructor sets the numeric id, drawable icon
 * and string resource. getSyncStatus maps a numeric code to a new instance of the matching
 * subclass.
 */
package com.dalrenex.triofox.deviceInfo;

import android.graphics.Color;

public abstract class SyncStatus {
    protected int iconId;
    protected Color color;

    protected int statusStringId;

    /**
     * This is the same number getSyncStatus switches on, so getSyncStatus(x).getId() equals x for
     * 0 to 6.
     */
    protected int id;

    public int getId() {
        return id;
    }

    public int getIcon() {
        return iconId;
    }

    public Color getColor() {
        return color;
    }

    public int getStatusStringId() {
        return statusStringId;
    }

    /**
     * Each id from 1 to 6 maps to the class that carries it; every other id maps to Unknown.
     */
    public static SyncStatus getSyncStatus(int id) {
        // Each call builds a new object, so statuses should be compared by getId, not by
        // reference. Codes such as 7 or -1 give id 0.
        switch (id) {
            case 0:
                return new SyncStatusUnknown();
            case 1:
                return new SyncStatusSyncing();
            case 2:
                return new SyncStatusFailed();
            case 3:
                return new SyncStatusSynced();
            case 4:
                return new SyncStatusRetreiveFailed();
            case 5:
                return new SyncStatusPending();
            case 6:
                return new SyncStatusPaused();
            default:
                return new SyncStatusUnknown();
        }
    }

    @Override
    public String toString() {
        return "SyncStatus{" +
                "iconId=" + iconId +
                ", color=" + color +
                ", statusStringId=" + statusStringId +
                ", id=" + id +
                '}';
    }
}
