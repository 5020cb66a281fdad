/*
 * Wraps one private SharedPreferences file holding the saved connection state, the name of the
 * server connected to, and two account flags. Writes use apply, so they take effect in memory at
 * once and reach disk later. With nothing stored, the manager reads as not connected, no server,
 * password valid and validity expired.
 */
package com.quadebex.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.quadebex.NewDashboard.ConnectActivity;

/**
 * The connection state and the account's standing, kept in SharedPreferences.
 */
public class PrefManager {
    private static final String PREF_NAME = "good_vpn";
    private static final String CONNECTION_STATE = "connectionState";
    private static final String CONNECTION_WITH_SERVER = "connectionWithServer";
    private static final String PASSWORD_INVALID = "passwordInvalid";
    private static final String VALIDITY_RUNNING = "validityRunning";
    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public ConnectActivity.VPN_CONNECTION_STATE getConnectionState() {
        // An absent value reads as NOT_CONNECTED, while a stored name that matches no constant
        // makes valueOf throw IllegalArgumentException.
        return ConnectActivity.VPN_CONNECTION_STATE.valueOf(
                pref.getString(CONNECTION_STATE, ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED.name()));
    }

    public void setConnectionState(ConnectActivity.VPN_CONNECTION_STATE state) {
        pref.edit().putString(CONNECTION_STATE, state.name()).apply();
    }

    public String getConnectionWithServer() {
        // The empty string stands for no stored server.
        return pref.getString(CONNECTION_WITH_SERVER, "");
    }

    public void setConnectionWithServer(String serverName) {
        pref.edit().putString(CONNECTION_WITH_SERVER, serverName).apply();
    }

    public boolean isPasswordInvalid() {
        return pref.getBoolean(PASSWORD_INVALID, false);
    }

    /** Expired unless the account's stored standing says its validity runs. */
    public boolean isValidityExpired() {
        return !pref.getBoolean(VALIDITY_RUNNING, false);
    }
}
