package com.obberia.gudanglaguqosidah;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public final class ConnectivityChecker {

    /**
     * True when the device's active network is connected.
     */
    public static boolean isConnected() {
        // This needs the application context held by AndromoApplication.
        ConnectivityManager connectivityManager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo gives null, which counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
