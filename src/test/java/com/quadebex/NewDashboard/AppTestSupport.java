package com.quadebex.NewDashboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.good_vpn.R;
import com.quadebex.Provisioning.Information;

import de.blinkt.openvpn.core.OpenVPNService;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts ConnectActivity as Android does, with a stored provisioning reply, and reads its list. */
abstract class AppTestSupport {
    /**
     * In the source "\\n" becomes a backslash and n in the string, which the JSON parser turns
     * into a newline.
     */
    static final String CERT = "-----BEGIN CERTIFICATE-----\\nMIIB\\n-----END CERTIFICATE-----";
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<ConnectActivity> controller;
    OpenVPNService engine;

    /**
     * A null ip leaves out the key, so the stored server reads back with a null ip.
     */
    static String server(String name, String ip, int port, int protocol) {
        // Every server gets the same SNI and certificate.
        return "{\"name\":\"" + name + "\"," + (ip == null ? "" : "\"ip\":\"" + ip + "\",") + "\"port\":" + port
                + ",\"protocol\":" + protocol + ",\"sni\":[\"vpn.example.com\"],\"certificate\":\"" + CERT + "\"}";
    }

    void storeServers(String... servers) {
        Information.storeProvisioningReply(app, "{\"servers\":[" + String.join(",", servers) + "]}");
    }

    /** What a test's own call writes to get behind the account's validity check. */
    void setValidityRunning() {
        // The file and key must match PrefManager's names; 0 is MODE_PRIVATE.
        app.getSharedPreferences("good_vpn", 0).edit().putBoolean("validityRunning", true).commit();
    }

    /** Launches the app as Android does; a bind to the VPN engine connects to this running service. */
    ConnectActivity start() {
        // The engine is created before the activity, so binds made during setup reach it.
        engine = Robolectric.setupService(OpenVPNService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                engine.onBind(new Intent(OpenVPNService.START_SERVICE)));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(ConnectActivity.class, launch).setup();
        shadowOf(app).clearStartedServices(); // the list's binds to the engine are recorded as starts
        return controller.get();
    }

    @After
    public void stop() {
        if (controller != null) {
            // Tests that tore down themselves set controller to null so this doesn't run twice.
            controller.pause().stop().destroy();
        }
    }

    ViewGroup rows() {
        RecyclerView list = controller.get().findViewById(R.id.list_view_server_list);
        // The rows are the children of the list's first child.
        return (ViewGroup) list.getChildAt(0);
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows().getChildCount(); i++) {
            // rows() is looked up again each time, so the list is re-read.
            names.add(((TextView) rows().getChildAt(i).findViewById(R.id.tv_server_name)).getText().toString());
        }
        return names;
    }

    /** Runs the main looper until the condition holds, letting background threads work. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 tries 100 ms apart, about 10 s, then false.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
