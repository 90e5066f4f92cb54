package com.dalrenex.triofox.deviceInfo;

import android.graphics.Color;

public abstract class SyncStatus {
    protected int iconId;
    protected Color color;

    protected int statusStringId;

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
     * Ids 1, 2 and 3 all map to Synced, and every other id, including 4 to 6, maps to Unknown.
     */
    public static SyncStatus getSyncStatus(int id) {
        switch (id) {
            case 0:
                return new SyncStatusUnknown();
            case 1:
            case 2:
            case 3:
                return new SyncStatusSynced();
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
