/*
 * Sync state for code 1, shown with a play icon and the syncing status string.
 */
package com.dalrenex.triofox.deviceInfo;

import com.dalrenex.triofox.R;

public class SyncStatusSyncing extends SyncStatus {
    public SyncStatusSyncing(){
        id = 1;
        iconId = R.drawable.ic_play_solid;
        statusStringId = R.string.SyncStatusSyncing;
    }
}
