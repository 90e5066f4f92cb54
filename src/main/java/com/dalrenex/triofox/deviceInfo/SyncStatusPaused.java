package com.dalrenex.triofox.deviceInfo;

import com.dalrenex.triofox.R;

public class SyncStatusPaused extends SyncStatus {
    public SyncStatusPaused() {
        // getSyncStatus has no case for id 6, so it gives Unknown.
        id = 6;
        iconId = R.drawable.ic_pause_solid_24dp;
        statusStringId = R.string.SyncStatusPaused;
    }
}
