/*
 * Refreshes the main activity's current fragment when a connectivity broadcast arrives and the
 * active network is validated. It also refreshes when there is no active network and the broadcast
 * flags no connectivity. A network that is still connecting only logs whether it uses Wi-Fi or
 * cellular. The refresh goes through the static MainActivity.mThisActivity, so it does nothing
 * while no activity instance is set.
 */
package com.dalrenex.triofox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

// Network change, refresh dir
public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkStateReceiver";

    void refreshDir() {
        if (MainActivity.mThisActivity == null)
            return;

        MainActivity.mThisActivity.refreshCurrentFragment();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Network connectivity change");
        // Broadcasts without extras are ignored entirely, including the no-connectivity flag read
        // below.
        if(intent.getExtras() != null) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
                // NET_CAPABILITY_VALIDATED means the system has checked that the network actually
                // reaches the internet, so the refresh waits for that rather than for a bare
                // connection.
                if(nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    refreshDir();
                }
                else if (nc != null) {
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                        Log.i(TAG, "Network WIFI connecting");
                    else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                        Log.i(TAG, "Network MOBILE connecting");
                }
                else {
                    // A null capabilities object means no active network. The listing is refreshed
                    // only when the broadcast also says connectivity is gone, so the view reflects
                    // the disconnect.
                    final Boolean NO_CONNECTIVITY = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    if (NO_CONNECTIVITY)
                        refreshDir();
                }
            } catch (Exception e) {
                // Any failure, such as a missing system service, is logged and swallowed so the
                // receiver never throws.
                Log.e("GladProvider", "NetworkStateReceiver, onReceive: "+e.getMessage());
            }
        }
    }
}
