/*
 * Sync state for code 2, shown with a warning triangle icon and the failed status string.
 */
package com.dalrenex.triofox.deviceInfo;

import com.dalrenex.triofox.R;

public class SyncStatusFailed extends SyncStatus {
    public SyncStatusFailed() {
        id = 2;
        iconId = R.drawable.ic_exclamation_triangle_solid;
        statusStringId = R.string.SyncStatusFailed;
    }
}
