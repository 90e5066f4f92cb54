package com.dalrenex.triofox.deviceInfo;

import com.dalrenex.triofox.R;

public class SyncStatusRetreiveFailed extends SyncStatus {
    public SyncStatusRetreiveFailed() {
        // getSyncStatus has no case for id 4, so it yields Unknown instead.
        id = 4;
        iconId = R.drawable.ic_exclamation_solid;
        statusStringId = R.string.SyncStatusRetrieveFailed;
    }
}
