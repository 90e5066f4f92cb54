/*
 * Lists offline sync states, each tied to a fixed int code from 1 to 4 returned by getStatus.
 */
package com.dalrenex.client;

public enum OfflineStatus {
	OfflineUnknown (1),
    OfflineUptoDate (2),
    OfflineOutofDate (3),
    OfflineSkip (4);
    private int status;

    OfflineStatus(int value) {
        this.status = value;
    }
    
	public int getStatus() {
		return status;
	}
}
