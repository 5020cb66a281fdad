// Stand-in for OpenVPN for Android's VpnProfile (not served here): a saved profile with the
// settings that ConfigParser reads from a client config.
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

public class VpnProfile implements Serializable {
    public String mName;
    public String mServerName;
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    public String mCipher;
    public boolean mUseLzo;
    public boolean mUseReplayProtection = true;
    public int mVerb = 1;
    public String mCaFilename;
    public ArrayList<String> mExcludedRoutes = new ArrayList<>();
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name) {
        mName = name;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
