/*
 * Tells whether the device has an active network that is connected or connecting, using the
 * context from InitializationClass.
 */
package com.quadebex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quadebex.Tunnel.InitializationClass;

public class NetworkState {
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) InitializationClass.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // With no active network netInfo is null, and the method returns false.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
