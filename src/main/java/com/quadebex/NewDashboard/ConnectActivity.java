/*
 * Hosts the server list fragment and the connection panel fragment, and wires the refresh and
 * quick-connect buttons to the list. Between onCreate and onDestroy it is registered with
 * VpnStatus, so each engine state goes to both fragments and each byte count goes, formatted, to
 * the panel. Connecting dims refresh, connected saves CONNECTED and updates both fragments, and
 * cancel or disconnect has the list drop the connection before the not-connected view is restored.
 */
package com.quadebex.NewDashboard;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.app.good_vpn.R;
import com.quadebex.Provisioning.Information;
import com.quadebex.fragments.ConnectionFragment;
import com.quadebex.fragments.ServerListFragment;
import com.quadebex.utilities.PrefManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import de.blinkt.openvpn.core.VpnStatus;

import opt.log.OmLogger;

/**
 * The start: the server list above the connection panel. It passes the VPN engine's states and
 * byte counts to the fragments and carries out what they ask of the connection.
 */
public class ConnectActivity extends Activity implements ConnectionFragment.OnFragmentInteractionListener,
        VpnStatus.StateListener, VpnStatus.ByteCountListener {
    private static final String TAG = "ConnectActivity";

    /**
     * Saved by its name through PrefManager, so renaming a constant leaves an earlier saved state
     * that valueOf can no longer read.
     */
    public enum VPN_CONNECTION_STATE {
        NOT_CONNECTED, CONNECTING, CONNECTED
    }

    /** The active network's type, or -1 with none. */
    public static int networkStatus = -1;
    /**
     * Set to half opacity and made unclickable while connecting, then restored in disConencted, so
     * the list is not refreshed mid-connection.
     */
    public Button actionRefresh;
    private ServerListFragment serverListFragment;
    private ConnectionFragment connectionFragment;
    private PrefManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        networkStatus = network == null ? -1 : network.getType();
        setContentView(R.layout.activity_connect);
        prefManager = new PrefManager(this);
        // Both fragments come from the layout, so these lookups work only after setContentView has
        // inflated it.
        serverListFragment = (ServerListFragment) getFragmentManager().findFragmentById(R.id.server_list_fragment);
        connectionFragment = (ConnectionFragment) getFragmentManager().findFragmentById(R.id.connection_fragment);

        actionRefresh = findViewById(R.id.action_refresh);
        actionRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                serverListFragment.onRefreshOnClickButoon();
            }
        });
        findViewById(R.id.quick_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Quick connect needs both a running validity and a valid password. Expiry is
                // tested first, so an account that is both expired and has a changed password is
                // shown only the expiry message.
                if (!prefManager.isValidityExpired() && !prefManager.isPasswordInvalid()) {
                    serverListFragment.startQuickConnection();
                } else if (prefManager.isValidityExpired()) {
                    Toast.makeText(ConnectActivity.this, "Your validity expired", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ConnectActivity.this, "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Registered after both fragments are looked up, since updateState and updateByteCount
        // call into them.
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);
    }

    @Override
    protected void onDestroy() {
        VpnStatus.removeStateListener(this);
        VpnStatus.removeByteCountListener(this);
        super.onDestroy();
    }

    /** Fetches the server list off the UI thread; when the server can't be reached the stored list stays. */
    public void sendProvisiningRequest() {
        final String url = getString(R.string.provisioning_url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Both limits are ten seconds, so a silent server ends the attempt through the
                    // IOException path instead of holding the thread.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // The \\A delimiter matches only at the start of input, so next() returns the
                    // whole body as one token; the stream and scanner close afterwards.
                    try (InputStream in = connection.getInputStream(); Scanner reply = new Scanner(in, "UTF-8")) {
                        Information.storeProvisioningReply(ConnectActivity.this, reply.useDelimiter("\\A").next());
                    }
                    // Reached only after the reply is stored; an IOException skips both the store
                    // and this call, leaving the earlier stored list as it was.
                    serverListFragment.gotProvisiongResponse();
                } catch (IOException e) {
                    OmLogger.logger.info(TAG, "Provisioning server not reached: " + e);
                }
            }
        }).start();
    }

    public void connecting(String serverName, int progress) {
        actionRefresh.setClickable(false);
        actionRefresh.setAlpha(.5f);
        connectionFragment.showConnectingLayout();
    }

    public void connected(String serverName) {
        // CONNECTED is saved first, then the panel switches to its connected view and the list is
        // told.
        prefManager.setConnectionState(VPN_CONNECTION_STATE.CONNECTED);
        connectionFragment.showconnectedLayout();
        connectionFragment.connected();
        serverListFragment.connectionConnected();
    }

    public void cancelConnection() {
        disconenctConnection(false);
    }

    public void disconenctConnection(boolean isConnectSwitched) {
        // The list drops the connection before the shared views are reset; cancel and both panel
        // callbacks arrive here with false.
        serverListFragment.disconnectConnection(isConnectSwitched);
        disConencted(isConnectSwitched);
    }

    /** Shows the panel's not-connected view, the list's Connect button, and lets the list be refreshed again. */
    public void disConencted(boolean isConnectSwitched) {
        connectionFragment.showNotConnectedLayout();
        ((Button) findViewById(R.id.bt_connect)).setText(R.string.connect);
        findViewById(R.id.progress_layout).setVisibility(View.INVISIBLE);
        actionRefresh.setClickable(true);
        actionRefresh.setAlpha(1f);
    }

    @Override
    public void conenctionFragmentCancelConnection() {
        cancelConnection();
    }

    @Override
    public void conenctionFragmentDisconnectConnection() {
        disconenctConnection(false);
    }

    @Override
    public void updateState(String state, String logmessage, VpnStatus.ConnectionStatus level) {
        // Both fragments get the same level; the state text and log message go no further.
        serverListFragment.connectionState(level);
        connectionFragment.connectionState(level);
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        // in and out are running totals and diffIn and diffOut the change since the last report;
        // each becomes a readable size string here, e.g. reports of 1000 then 5000 give a total of
        // 5000 and a difference of 4000.
        connectionFragment.receiveTraffic(Formatter.formatFileSize(this, in), Formatter.formatFileSize(this, out),
                Formatter.formatFileSize(this, diffIn), Formatter.formatFileSize(this, diffOut));
    }
}
