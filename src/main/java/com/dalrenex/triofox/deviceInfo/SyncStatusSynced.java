/*
 * Sync state for code 3, shown with a check icon and the synced status string.
 */
package com.dalrenex.triofox.deviceInfo;

import com.dalrenex.triofox.R;

public class SyncStatusSynced extends SyncStatus{
    public SyncStatusSynced() {
        id = 3;
        iconId = R.drawable.ic_check;
        statusStringId = R.string.SyncStatusSynced;
    }
}
