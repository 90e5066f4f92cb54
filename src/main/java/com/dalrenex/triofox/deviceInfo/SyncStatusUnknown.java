/*
 * Sync state for code 0 and any code getSyncStatus does not map, shown with a question icon.
 */
package com.dalrenex.triofox.deviceInfo;

import com.dalrenex.triofox.R;

public class SyncStatusUnknown extends SyncStatus {
    public SyncStatusUnknown() {
        id = 0;
        iconId = R.drawable.ic_question_solid;
        statusStringId = R.string.unknown;
    }
}
