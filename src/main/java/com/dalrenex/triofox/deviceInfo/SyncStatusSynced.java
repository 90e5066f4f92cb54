package com.dalrenex.triofox.deviceInfo;

import com.dalrenex.triofox.R;

public class SyncStatusSynced extends SyncStatus{
    public SyncStatusSynced() {
        // getSyncStatus returns this class for ids 1, 2 and 3.
        id = 3;
        iconId = R.drawable.ic_check;
        statusStringId = R.string.SyncStatusSynced;
    }
}
