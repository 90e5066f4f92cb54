/*
 * Sync state for code 5, shown with a calendar icon and the pending status string.
 */
package com.dalrenex.triofox.deviceInfo;

import com.dalrenex.triofox.R;

public class SyncStatusPending extends SyncStatus {
    public SyncStatusPending() {
        id = 5;
        iconId = R.drawable.ic_calendar_alt_regular;
        statusStringId = R.string.SyncStatusPending;
    }
}
