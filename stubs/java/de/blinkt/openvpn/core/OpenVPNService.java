// Stand-in for OpenVPN for Android's OpenVPNService, the VPN engine (not served here, and no
// engine is rebuilt): started with a saved profile's UUID it reports the engine's states in order
// through VpnStatus, and NOPROCESS when stopped. It makes no tunnel device and moves no traffic.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    private static final String[] STATES = {"CONNECTING", "WAIT", "AUTH", "GET_CONFIG", "ASSIGN_IP", "ADD_ROUTES", "CONNECTED"};
    private static final long STEP_MS = 300;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null : ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile == null) {
            stopVPN(false);
            return START_NOT_STICKY;
        }
        handler.removeCallbacksAndMessages(null);
        ProfileManager.setConnectedVpnProfile(this, profile);
        for (int i = 0; i < STATES.length; i++) {
            final String state = STATES[i];
            final VpnStatus.ConnectionStatus level = i == STATES.length - 1 ? VpnStatus.ConnectionStatus.LEVEL_CONNECTED
                    : i < 2 ? VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
                    : VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
            handler.postDelayed(() -> VpnStatus.updateStateString(state, profile.mServerName, level), i * STEP_MS);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returns the service itself, whereas OpenVPN for Android returns its management interface.
     */
    public OpenVPNService getManagement() {
        return this;
    }

    /** Ends the session. */
    public boolean stopVPN(boolean replaceConnection) {
        // Here replaceConnection is ignored and the result is always true. OpenVPN for Android
        // passes the stop to its management interface.
        handler.removeCallbacksAndMessages(null);
        VpnStatus.updateStateString("NOPROCESS", "No process running", VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        stopSelf();
        return true;
    }
}
