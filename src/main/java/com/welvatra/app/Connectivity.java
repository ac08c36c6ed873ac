package com.welvatra.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Tells a device without a network apart from a service that cannot be reached.
 */
final class Connectivity {

    private Connectivity() {}

    /**
     * True when the device believes it has a route to the internet.
     *
     * This is a statement about the device, not about the service: a captive portal
     * or a dropped upstream still answers yes.
     */
    static boolean isOnline(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // A failure to ask is not treated as being offline.
        if (cm == null) return true;

        Network network = cm.getActiveNetwork();
        // No active network means no route at all.
        if (network == null) return false;

        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        // Missing capabilities count as offline. INTERNET only means the network claims internet
        // access, not that a request will get through.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
