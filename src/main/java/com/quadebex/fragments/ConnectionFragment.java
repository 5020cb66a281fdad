/*
 * Drives a VPN connection screen that shows exactly one of three layouts (not connected,
 * connecting, connected), along with traffic totals, speeds and a session chronometer.
 * onCreateView inflates the layout and setEventListner caches every view, so the show methods,
 * connectionState and receiveTraffic depend on the view having been created first. Cancel and
 * disconnect clicks are passed on by casting the host activity to ConnectActivity. connectionState
 * and receiveTraffic post their view work through runOnUiThread, so they can be called from other
 * threads while the fragment is attached to an activity.
 */
package com.quadebex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.good_vpn.R;
import com.github.lzyzsd.circleprogress.CircleProgress;
import com.quadebex.NewDashboard.ConnectActivity;
import com.quadebex.utilities.PrefManager;
import com.quadebex.utilities.Studio;

import de.blinkt.openvpn.core.VpnStatus;

import opt.log.OmLogger;

public class ConnectionFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle keys shared by newInstance, which writes the two arguments, and onCreate, which reads
     * them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private int progress = 0;

    public PrefManager prefManager;
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private View connectingLayout, connectedLayout, notConnectedLayout;
    private Button cancelConnection, quickConnect, disConnectConnection;
    private TextView uploadSpeedText, downloadSpeedText, uploadVolumeText, downloadVolumeText, connectingText, textTimeUnit;
    private TextView validityText, serverNameText, userId;
    private CircleProgress connectionProgress;
    private Chronometer sessionTimeText;
    private Chronometer connectedTimeMainChorono;
    private ImageView actionSettings, btnCancel, helpbtnCancel, infobtnCancel;

    public ConnectionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ConnectionFragment.
     */
    public static ConnectionFragment newInstance(String param1, String param2) {
        // The values go into an arguments Bundle rather than the constructor because the framework
        // re-creates fragments through the empty constructor and restores their arguments.
        ConnectionFragment fragment = new ConnectionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Studio.log("TESTINGG5" , " InReceiveTraffic");
        // Arguments are null when the fragment was built with the public constructor instead of
        // newInstance, and then mParam1 and mParam2 stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Built from the host activity; connectionState reads the saved VPN connection state
        // through this instance.
        prefManager = new PrefManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_connection, container, false);
        setEventListner(v);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, otherwise attaching fails with a RuntimeException
        // that names the context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached fragment no longer points at the activity.
        mListener = null;
    }

    public void showConnectingLayout(){
        showOnly(connectingLayout);
    }

    public void showconnectedLayout(){
        showOnly(connectedLayout);
    }

    public void showNotConnectedLayout(){
        showOnly(notConnectedLayout);
    }

    /**
     * Compares the layouts by reference, shows the one passed in and sets the other two to GONE so
     * they take no space; for example, showconnectedLayout leaves only connectedLayout visible.
     */
    private void showOnly(View shown) {
        for (View layout : new View[]{notConnectedLayout, connectingLayout, connectedLayout}) {
            layout.setVisibility(layout == shown ? View.VISIBLE : View.GONE);
        }
    }


    @Override
    public void onClick(View view) {

        // Matches the clicked view by identity against the two cached buttons, and clicks on any
        // other view do nothing.
        if (view == cancelConnection) {
            ((ConnectActivity)getActivity()).cancelConnection();
        }
          else if (view == disConnectConnection) {
            ((ConnectActivity)getActivity()).disconenctConnection(false);
            ((ConnectActivity)getActivity()).actionRefresh.setClickable(true);
            ((ConnectActivity)getActivity()).actionRefresh.setAlpha(1f);
        }

    }

    /**
     * Finds and caches the views of the inflated layout v, styles the progress circle and
     * registers this fragment as the click listener of the cancel and disconnect buttons.
     */
    private void setEventListner(View v) {

        notConnectedLayout = v.findViewById(R.id.not_connected_layout);
        connectingLayout = v.findViewById(R.id.connecting_layout);
        connectedLayout = v.findViewById(R.id.connected_layout);

        cancelConnection = v.findViewById(R.id.cancel_connection);
        disConnectConnection = v.findViewById(R.id.disconnect_connection);

        connectingText = v.findViewById(R.id.connecting_text);
        downloadVolumeText = v.findViewById(R.id.download_volume_text);
        uploadVolumeText = v.findViewById(R.id.upload_volume_text);
        downloadSpeedText = v.findViewById(R.id.download_speed_text);
        uploadSpeedText = v.findViewById(R.id.upload_speed_text);
        sessionTimeText = v.findViewById(R.id.session_time_text);

        connectionProgress = v.findViewById(R.id.connection_progress);
        // Colors are read from app resources, and the circle's text gets the "Connection " prefix.
        connectionProgress.setFinishedColor(getResources().getColor(R.color.expiry_view_background));
        connectionProgress.setUnfinishedColor(getResources().getColor( R.color.expiry_view_text));
        connectionProgress.setPrefixText("Connection ");
        connectionProgress.setTextColor(getResources().getColor( R.color.white));

        serverNameText = v.findViewById(R.id.server_name_text);
        // Marks the server name view as selected, the state a TextView needs before it scrolls
        // marquee text.
        serverNameText.setSelected(true);


        cancelConnection.setOnClickListener(this);
        disConnectConnection.setOnClickListener(this);

    }

    /**
     * Acts only when the saved state is CONNECTED or CONNECTING, then checks the live VpnStatus
     * state on the UI thread and starts the session timer once it reads connected.
     */
    public void connectionState(VpnStatus.ConnectionStatus stat) {
        if (prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.CONNECTED || prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.CONNECTING) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OmLogger.logger.info("ConnectActivity", "Vpn statusConnection===" + VpnStatus.currentState);
                    // The comparison ignores case, so "connected" and "CONNECTED" both match.
                    if (VpnStatus.currentState.equalsIgnoreCase("CONNECTED")) {
                        OmLogger.logger.info("ConnectActivity", "Changing to connected from status in Conncectionfragment");
                        connected();
                    }
                }
            });
        }
    }

    public void connected(){
        // Starts the session chronometer counting from its base time.
        sessionTimeText.start();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The volume views receive the totals and the speed views receive the per-interval values. A
     * null argument leaves that view's previous text in place.
     */
    public void receiveTraffic(final String inTotal , final String outTotal , final String in , final String out) {

        // Views may only be changed on the UI thread, so the update is posted there, and
        // getActivity() must be non-null when this is called.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Each traffic update also starts the timer, and starting a running Chronometer
                // leaves its base unchanged, so repeated calls do not reset the count.
                sessionTimeText.start();
                // Both the cached view and the new value must be non-null before the text is
                // replaced.
                if (downloadVolumeText != null && inTotal != null) {
                    downloadVolumeText.setText(inTotal);
                }
                if (uploadVolumeText != null && outTotal != null) {
                    uploadVolumeText.setText(outTotal);
                }
                if (downloadSpeedText != null && in != null) {
                    downloadSpeedText.setText(in);
                }
                if (uploadSpeedText != null && out != null) {
                    uploadSpeedText.setText(out);
                }
            }
        });



    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
        void conenctionFragmentCancelConnection();
        void conenctionFragmentDisconnectConnection();
    }
}
