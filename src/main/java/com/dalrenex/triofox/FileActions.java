package com.dalrenex.triofox;

//Copy, Cut or delete buffer
public enum FileActions {
	/**
	 * Pending operation held in the copy, cut or delete buffer.
	 */
	COPY,
	CUT,
	DELETE
}
;
