/*
 * Robolectric tests of the server list shown by ConnectActivity. They cover the servers it loads
 * from storage, the no-server text, the checked mark moving on a tap, a reload after a pull-down
 * gesture, and the toast when connecting with an empty list. Each test calls storeServers before
 * start, so the first load sees that data. Where storage changes after start, only a reload can
 * show the new data.
 */
package com.quadebex.NewDashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.good_vpn.R;
import com.quadebex.fragments.ServerListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest extends AppTestSupport {

    @Test
    public void startListsTheStoredServers() {
        storeServers(server("Frankfurt", "127.0.0.1", 443, 1), server("Tokyo", "127.0.0.1", 443, 1));
        ConnectActivity activity = start();
        // Also checks that the manifest's launcher entry is ConnectActivity, the class that
        // start() returns.
        assertEquals(ConnectActivity.class.getName(),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        assertEquals(Arrays.asList("Frankfurt", "Tokyo"), names());
        assertEquals(View.GONE, activity.findViewById(R.id.no_server_text).getVisibility());
        // With stored servers, the not-connected panel is visible as well as the list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.not_connected_layout).getVisibility());
    }

    @Test
    public void startWithNoStoredServersShowsNoServerText() {
        ConnectActivity activity = start();
        assertEquals(Collections.emptyList(), names());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_server_text).getVisibility());
    }

    /**
     * Reads which drawable resource the row's image was created from, through Robolectric's
     * shadow, so the checked state can be compared as resource ids; row is a child index in
     * rows().
     */
    private int imageOf(int row) {
        ImageView image = rows().getChildAt(row).findViewById(R.id.image_server_list);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tappingARowMarksItAndUnmarksTheLast() {
        storeServers(server("Frankfurt", "127.0.0.1", 443, 1), server("Tokyo", "127.0.0.1", 443, 1));
        start();
        // The first row is checked before any tap.
        assertEquals(R.drawable.checked, imageOf(0));
        rows().getChildAt(1).performClick();
        assertEquals(R.drawable.unchecked, imageOf(0));
        assertEquals(R.drawable.checked, imageOf(1));
        // The fragment's static posSelect must now hold the tapped index, 1.
        assertEquals(1, ServerListFragment.posSelect);
    }

    @Test
    public void downwardDragReloadsTheStoredList() {
        storeServers(server("Frankfurt", "127.0.0.1", 443, 1));
        ConnectActivity activity = start();
        // Storage is replaced after start, so Oslo and Lima can only appear through a reload.
        storeServers(server("Oslo", "127.0.0.1", 443, 1), server("Lima", "127.0.0.1", 443, 1));
        View swipe = activity.findViewById(R.id.swipe_refresh_layout);
        // A down at y=10, a move to y=200 and an up at y=200 make a 190-pixel drag, far past the
        // touch slop. The SwipeRefreshLayout class in this project intercepts the move and calls
        // onRefresh on the up.
        long now = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, 200, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, 200, 0));
        // Asserted with no wait, so the reload must run synchronously inside onRefresh.
        assertEquals(Arrays.asList("Oslo", "Lima"), names());
    }

    @Test
    public void connectOrQuickConnectWithNoServersSaysTheListIsEmpty() {
        setValidityRunning();
        ConnectActivity activity = start();
        TextView connect = activity.findViewById(R.id.bt_connect);
        connect.performClick();
        // With no servers, a tap on connect gives this toast and leaves the button labelled
        // Connect.
        assertEquals("Server list is empty", ShadowToast.getTextOfLatestToast());
        assertEquals("Connect", connect.getText().toString());
        // Clears the recorded toasts so that the quick-connect check cannot pass on the first
        // toast.
        ShadowToast.reset();
        activity.findViewById(R.id.quick_connect).performClick();
        assertEquals("Server list is empty", ShadowToast.getTextOfLatestToast());
    }
}
