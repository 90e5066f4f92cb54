/*
 * Declares a single callback for handling a back press.
 */
package com.dalrenex.triofox;

public interface BackPressed {

	void onBackPressed();
}
