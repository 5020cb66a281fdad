/*
 * Robolectric tests of ConnectActivity's refresh button, which must keep or replace the list that
 * AppTestSupport stored before start. In the first test nothing serves provisioning data, so a
 * refresh must leave the one stored server in place. In the second test the provisioning server
 * script runs as a child JVM. A refresh while the stored connection state is CONNECTED must fetch
 * nothing, and one while NOT_CONNECTED must show the served servers.
 */
package com.quadebex.NewDashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.app.good_vpn.R;
import com.quadebex.utilities.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

/** Refresh against the provisioning stand-in, started with the README's command. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest extends AppTestSupport {

    /**
     * Sleeps one second of wall time after the click so that work the click starts can finish
     * before the caller asserts. A list that is expected to stay unchanged gives nothing to poll
     * for.
     */
    private void clickRefresh() throws InterruptedException {
        controller.get().actionRefresh.performClick();
        Thread.sleep(1000);
        await(() -> true);
    }

    @Test
    public void unreachableServerLeavesTheStoredList() throws Exception {
        // No provisioning server is started in this test, so the refresh cannot succeed and the
        // single stored entry must remain.
        storeServers(server("Frankfurt", "127.0.0.1", 443, 1));
        start();
        clickRefresh();
        assertEquals(Collections.singletonList("Frankfurt"), names());
    }

    @Test
    public void refreshShowsTheServedServersAndSendsNothingWhileConnected() throws Exception {
        ConnectActivity activity = start();
        // Runs the provisioning script with the test JVM's own java binary in single-file source
        // mode, serving stubs/provisioning/servers.json, with output and errors in
        // target/provisioning.log. The relative paths assume the project root is the working
        // directory.
        Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/provisioning/ProvisioningServer.java", "stubs/provisioning/servers.json")
                .redirectOutput(new File("target/provisioning.log")).redirectErrorStream(true).start();
        try {
            // Polls until a TCP connect to loopback port 8089 succeeds, so the refresh only
            // happens once the child process is listening.
            assertTrue(await(() -> {
                try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), 8089)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }));
            // With CONNECTED stored, the refresh must fetch nothing, so the list stays empty even
            // though the server is up.
            new PrefManager(app).setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.CONNECTED);
            clickRefresh();
            assertEquals(Collections.emptyList(), names());

            new PrefManager(app).setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED);
            // Clicked directly rather than through clickRefresh, because awaiting the expected
            // names already covers the wait.
            activity.actionRefresh.performClick();
            assertTrue(await(() -> names().equals(Arrays.asList("Frankfurt", "Direct"))));
            assertEquals(View.GONE, activity.findViewById(R.id.no_server_text).getVisibility());
        } finally {
            // Kills the child process even when an assertion fails, so port 8089 is released.
            server.destroy();
        }
    }
}
