/*
 * Sync state for code 6, shown with a pause icon and the paused status string.
 */
package com.dalrenex.triofox.deviceInfo;

import com.dalrenex.triofox.R;

public class SyncStatusPaused extends SyncStatus {
    public SyncStatusPaused() {
        id = 6;
        iconId = R.drawable.ic_pause_solid_24dp;
        statusStringId = R.string.SyncStatusPaused;
    }
}
