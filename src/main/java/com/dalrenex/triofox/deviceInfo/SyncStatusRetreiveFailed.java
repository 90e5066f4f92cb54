/*
 * Sync state for code 4, shown with an exclamation icon and the retrieve-failed status string.
 */
package com.dalrenex.triofox.deviceInfo;

import com.dalrenex.triofox.R;

public class SyncStatusRetreiveFailed extends SyncStatus {
    public SyncStatusRetreiveFailed() {
        id = 4;
        iconId = R.drawable.ic_exclamation_solid;
        statusStringId = R.string.SyncStatusRetrieveFailed;
    }
}
