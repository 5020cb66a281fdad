/*
 * Looks up the VPN profile named by the intent's UUID extra and finishes at once if there is none.
 * It then asks Android for VPN consent; when consent is already held, prepare returns null and the
 * result path runs directly with RESULT_OK. Only an OK result for its own request code starts
 * OpenVPNService with the profile's UUID, and the activity finishes either way.
 */
package com.quadebex.Tunnel;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

/**
 * Asks for the VPN permission and starts the VPN engine with the profile named by the UUID extra.
 */
public class LaunchVPN extends Activity {
    /**
     * Any value works as long as onActivityResult compares against this same constant.
     */
    private static final int START_VPN_PROFILE = 70;
    private VpnProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profile = ProfileManager.get(this, getIntent().getStringExtra("com.sample.tunnel.shortcutProfileUUID"));
        if (profile == null) {
            finish();
            return;
        }
        Intent permission = VpnService.prepare(this);
        if (permission != null) {
            startActivityForResult(permission, START_VPN_PROFILE);
        } else {
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_VPN_PROFILE && resultCode == RESULT_OK) {
            Intent start = new Intent(this, OpenVPNService.class);
            start.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUUID().toString());
            startService(start);
        }
        finish();
    }
}
