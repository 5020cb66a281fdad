/*
 * Drives ConnectActivity under Robolectric through connecting, cancelling and disconnecting, and
 * through the account and server-address checks, playing Android's part wherever the app hands
 * control to the system. The connect helper stores one server, clicks the list's Connect button,
 * waits for the LaunchVPN start, grants consent in the launcher, and starts the running
 * OpenVPNService with the intent it was sent, recording the panel's status text at each engine
 * state. Tests then check the resulting profile, the loopback tunnel port, saved state and view
 * visibility.
 */
package com.quadebex.NewDashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.app.good_vpn.R;
import com.quadebex.Tunnel.LaunchVPN;
import com.quadebex.utilities.PrefManager;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends AppTestSupport {

    private ConnectActivity activity;

    private void clickConnect() {
        activity.findViewById(R.id.bt_connect).performClick();
    }

    private Intent awaitLaunch() throws InterruptedException {
        // A one-element array lets the lambda keep the intent; getNextStartedActivity takes it off
        // the queue, so it is polled until one appears or await gives up and null is returned.
        Intent[] launch = new Intent[1];
        await(() -> (launch[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return launch[0];
    }

    private VpnProfile profileOf(Intent launch) {
        assertEquals(LaunchVPN.class.getName(), launch.getComponent().getClassName());
        // Reads the same UUID extra LaunchVPN reads, so this is the profile the launcher will
        // start.
        return ProfileManager.get(app, launch.getStringExtra("com.sample.tunnel.shortcutProfileUUID"));
    }

    private static boolean accepts(String port) {
        // A successful connect to loopback means something listens on that port; the socket is
        // closed at once.
        try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port))) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Connects to a tunnelled server, playing Android's part in starting LaunchVPN and the engine. */
    private VpnProfile connect() throws InterruptedException {
        // Without this flag isValidityExpired is true and the click only shows a toast.
        setValidityRunning();
        // Protocol 1 goes through the local tunnel, which the first test checks by finding a
        // listener on the profile's port.
        storeServers(server("Frankfurt", "127.0.0.1", 1, 1));
        activity = start();
        clickConnect();
        assertEquals(View.VISIBLE, visibility(R.id.connecting_layout));
        Intent launch = awaitLaunch();
        VpnProfile profile = profileOf(launch);
        LaunchVPN launcher = Robolectric.buildActivity(LaunchVPN.class, launch).setup().get();
        Intent consent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        // LaunchVPN asked for consent with startActivityForResult, and the test answers in the
        // user's place.
        shadowOf(launcher).receiveResult(consent, Activity.RESULT_OK, null); // the user allows the VPN
        shadowOf(app).clearNextStartedActivities();
        // LaunchVPN's startService is only recorded on the application, so the engine is started
        // by hand with that same intent.
        Intent engineStart = shadowOf(app).getNextStartedService();
        assertEquals(OpenVPNService.class.getName(), engineStart.getComponent().getClassName());
        List<String> steps = new ArrayList<>();
        // Reads the panel's status text at each state change, giving the sequence of texts the
        // user sees.
        VpnStatus.StateListener recorder = (state, message, level) -> steps.add(text(R.id.tv_connect_text));
        VpnStatus.addStateListener(recorder);
        engine.onStartCommand(engineStart, 0, 1);
        // Advances the main looper three seconds so work the engine posted with a delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        VpnStatus.removeStateListener(recorder);
        assertEquals(Arrays.asList("quadebex CONNECTING...", "quadebex WAIT...", "quadebex AUTH...",
                "quadebex GET_CONFIG...", "quadebex ASSIGN_IP...", "quadebex ADD_ROUTES...", ""), steps);
        return profile;
    }

    @Test
    public void connectTunnelsToTheServerAndShowsTheConnectedView() throws Exception {
        VpnProfile profile = connect();
        assertEquals("127.0.0.1", profile.mServerName);
        assertTrue("the local tunnel listens on the profile's port", accepts(profile.mServerPort));
        // The server's address is excluded as a single host, mask 255.255.255.255.
        assertTrue(profile.mExcludedRoutes.contains("127.0.0.1 255.255.255.255"));
        assertEquals(ConnectActivity.VPN_CONNECTION_STATE.CONNECTED, new PrefManager(app).getConnectionState());
        assertEquals(View.VISIBLE, visibility(R.id.connected_layout));
        assertEquals(View.GONE, visibility(R.id.connecting_layout));
        assertEquals(View.VISIBLE, rows().getChildAt(0).findViewById(R.id.connected_text).getVisibility());
        // Once connected, the list's button reads Connect again instead of Cancel.
        assertEquals("Connect", text(R.id.bt_connect));
        // The pause gives any second connection started by redrawing the connected row time to
        // show up before checking that none did.
        Thread.sleep(300);
        assertNull("redrawing the connected row starts no second connection", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void disconnectStopsTheEngineAndTheTunnel() throws Exception {
        VpnProfile profile = connect();
        activity.findViewById(R.id.disconnect_connection).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // NOPROCESS is the engine state once it has stopped.
        assertEquals("NOPROCESS", VpnStatus.currentState);
        // The tunnel port no longer accepts, so the proxy was stopped as well.
        assertFalse(accepts(profile.mServerPort));
        assertEquals(ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED, new PrefManager(app).getConnectionState());
        assertEquals(View.VISIBLE, visibility(R.id.not_connected_layout));
        assertEquals(View.GONE, rows().getChildAt(0).findViewById(R.id.connected_text).getVisibility());
    }

    @Test
    public void cancelWhileConnectingSetsTheButtonBackToConnect() throws Exception {
        setValidityRunning();
        storeServers(server("Frankfurt", "127.0.0.1", 1, 1));
        activity = start();
        clickConnect();
        // While connecting, the list's button reads Cancel.
        assertEquals("Cancel", text(R.id.bt_connect));
        activity.findViewById(R.id.cancel_connection).performClick();
        assertEquals("Connect", text(R.id.bt_connect));
        assertEquals(View.INVISIBLE, visibility(R.id.progress_layout));
        assertEquals(ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED, new PrefManager(app).getConnectionState());
        assertEquals(View.VISIBLE, visibility(R.id.not_connected_layout));
        awaitLaunch(); // the worker already under way finishes before the activity goes
    }

    @Test
    public void leavingRightAfterCancelFromTheListLeavesNoFailingTimer() throws Exception {
        Throwable[] uncaught = new Throwable[1];
        // An exception on any other thread after the activity is gone is captured here instead of
        // being lost.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught[0] = e);
        setValidityRunning();
        storeServers(server("Frankfurt", "127.0.0.1", 1, 1));
        activity = start();
        clickConnect();
        awaitLaunch();
        clickConnect(); // the list's button now reads Cancel
        stop();
        // Cleared so the @After method does not destroy the activity a second time.
        controller = null;
        // Waits so any timer left by the cancelled connection has time to fire.
        Thread.sleep(2500);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(uncaught[0]);
    }

    @Test
    public void connectWithValidityExpiredStartsNothing() {
        // No setValidityRunning here, so the account reads as expired.
        storeServers(server("Frankfurt", "127.0.0.1", 1, 1));
        activity = start();
        clickConnect();
        assertEquals("Your validity expired", ShadowToast.getTextOfLatestToast());
        assertEquals(ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED, new PrefManager(app).getConnectionState());
        // The expiry check stops the click before LaunchVPN is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void protocolFiveDialsTheServerItselfWithoutATunnel() throws Exception {
        setValidityRunning();
        // Protocol 5 is dialed directly: the profile keeps the server's own address and port and
        // uses UDP.
        storeServers(server("Direct", "127.0.0.2", 1194, 5));
        activity = start();
        clickConnect();
        VpnProfile profile = profileOf(awaitLaunch());
        assertEquals("127.0.0.2", profile.mServerName);
        assertEquals("1194", profile.mServerPort);
        assertTrue(profile.mUseUdp);
        // No local tunnel listens on any port from 1196 to 1214.
        for (int port = 1196; port <= 1214; port++) {
            assertFalse(accepts(Integer.toString(port)));
        }
    }

    @Test
    public void serverWithNoAddressLaunchesNothing() throws Exception {
        setValidityRunning();
        // A null ip omits the ip key, so the server parses with a null address and createConfig
        // writes no remote line.
        storeServers(server("Nowhere", null, 1194, 5));
        activity = start();
        clickConnect();
        // await gives up after 100 rounds of 100 ms, about ten seconds, with nothing launched.
        assertFalse(await(() -> shadowOf(activity).getNextStartedActivity() != null));
    }

    @Test
    public void byteCountsShowTotalsAsVolumesAndDifferencesAsSpeeds() {
        activity = start();
        // Totals of 1000 in and 2000 out, then 5000 and 9000, give differences of 4000 and 7000,
        // which the panel shows as speeds.
        VpnStatus.updateByteCount(1000, 2000);
        VpnStatus.updateByteCount(5000, 9000);
        assertEquals(Formatter.formatFileSize(activity, 5000), text(R.id.download_volume_text));
        assertEquals(Formatter.formatFileSize(activity, 9000), text(R.id.upload_volume_text));
        assertEquals(Formatter.formatFileSize(activity, 4000), text(R.id.download_speed_text));
        assertEquals(Formatter.formatFileSize(activity, 7000), text(R.id.upload_speed_text));
    }
}
