/*
 * Answers connectivity questions about the active network through ConnectivityManager. Each check
 * fetches the capabilities of the current active network and counts it as connected only when the
 * system has validated it. The Wi-Fi and mobile variants also require that transport.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class Connectivity {
	public static Network getNetwork(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no default network is active.
		Network network = connMgr.getActiveNetwork();
		return network;
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities nc = connMgr
				.getNetworkCapabilities(getNetwork(context));

		// A null capabilities object counts as not connected.
		return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
	}

	public static boolean isConnectedWifi(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities nc = connMgr
				.getNetworkCapabilities(getNetwork(context));
		// Only the active network is examined, so a validated Wi-Fi network that is not the
		// default still makes this false.
		return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
	}

	public static boolean isConnectedMobile(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities nc = connMgr
				.getNetworkCapabilities(getNetwork(context));
        return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }
}
