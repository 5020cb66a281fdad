/*
 * Lists the servers from stored provisioning config, tracks which row is marked, and starts or
 * stops a VPN connection to a chosen server. A connect request goes through startConnection, which
 * first tears down any current connection and records the server name and CONNECTING state in
 * PrefManager. It then runs a background AsyncTask that calls executeTask: for protocols other
 * than 5 and 6 this starts a local TcpProxy on a random port, then configureAndStartVpn builds an
 * OpenVPN config text, saves it as a profile and launches LaunchVPN with its UUID. The host
 * ConnectActivity reports progress through connectionState, which moves the progress bar and, on
 * CONNECTED, hands control back to the activity. Shared state includes the server list, the
 * mSelectedItem map of marked rows, the static posSelect, the proxy tp and the bound
 * OpenVPNService.
 */
package com.quadebex.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.app.good_vpn.R;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.quadebex.Configuration.ClientConfig;
import com.quadebex.NewDashboard.ConnectActivity;
import com.quadebex.Provisioning.Information;
import com.quadebex.Provisioning.ServerConfig;
import com.quadebex.Provisioning.ServerDetails;
import com.quadebex.Tunnel.Config;
import com.quadebex.Tunnel.Constants;
import com.quadebex.Tunnel.LaunchVPN;
import com.quadebex.utilities.CredentialCheck;
import com.quadebex.utilities.PrefManager;
import com.quadebex.utilities.Studio;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import quadebex.hu.blint.ssldroid.TcpProxy;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import opt.log.OmLogger;

/**
 * Also serves as the swipe-to-refresh listener; a pull only rebuilds the adapter from stored
 * config. Every cast of getActivity() here requires the host to be a ConnectActivity.
 */
public class ServerListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private String TAG = ServerListFragment.class.getSimpleName();
    private RecyclerView serverListContainer;
    private RecyclerView.LayoutManager mLayoutManager;
    private ServerListAdapter mAdapter;
    /**
     * setRecyclerView replaces this reference rather than editing it. The Connect button, row
     * listeners, disconnectConnection and startQuickConnection all index into whichever list is
     * current.
     */
    ArrayList<ServerDetails> serversDetailList= new ArrayList<>();
    private TextView connectingText;
    public Button floating_action_button;
    /**
     * -1 means no row. configureRow compares it with each bound position to decide which row may
     * show its connect or disconnect image; disconnectConnection and connectionConnected reset it
     * to -1.
     */
    public int selectedPosition=-1;
    public int imageType=0;
    public int connectedPosition=-1;
    private TextView noServerText;
    /**
     * -1 means none; when set, disconnectConnection and connectionConnected clear the isSelected
     * flag of the server at this index before resetting it.
     */
    public int prevSelectedPosition=-1;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout layoutConnectLayout;
    protected OpenVPNService mService;
    private Random randomGenerator;
    /**
     * At most one worker is kept: createWorkerAsyncTask cancels and drops any previous task before
     * it starts a new one. disconnectConnection cancels the task but leaves the reference set.
     */
    AsyncTask<Object, Integer, Integer> workerAsyncTask =null;
    Config config = new Config();
    /**
     * Local proxy for tunnelled protocols. It is stopped before a new one is made, on every
     * disconnectConnection, and in onDestroy.
     */
    TcpProxy tp;
    /**
     * Set and cleared by mConnection; it is not read anywhere in this class.
     */
    boolean mBound = false;
    private Button buttonConnect;
    private CircleProgressBar progressBarConnect;
    private int progress=0;
    /**
     * Lock for the 3000 ms window after a manual refresh, so repeated taps send only one
     * provisioning request.
     */
    private boolean isRefreshList = false;
    /**
     * Maps a row index to whether that row is marked. Each adapter constructor rebuilds it with
     * one key per server, and exactly one true entry at posSelect when the list is non-empty.
     * getItem reads it to pick the server for the Connect button.
     */
    private Map<Integer, Boolean> mSelectedItem = new LinkedHashMap<Integer, Boolean>();
    PrefManager prefManager;

    /**
     * Static, so the marked row outlives this fragment instance and every adapter rebuild. -1
     * means nothing chosen yet; the adapter constructor turns it into 0.
     */
    public static int posSelect;
    /**
     * Runs only while the stored state is NOT_CONNECTED and no refresh is pending. It shows the
     * spinner, asks the activity for a new provisioning request, and ignores further taps for 3000
     * ms. gotProvisiongResponse rebuilds the list; this method does not.
     */
    public void onRefreshOnClickButoon() {
        // With -1, the next adapter built marks row 0, so a fresh server list starts with its
        // first entry chosen.
        posSelect = -1;

        if (prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED && !isRefreshList) {
            isRefreshList = true;
            serverListContainer.setClickable(false);
            swipeRefreshLayout.setRefreshing(true);
            ((ConnectActivity) getActivity()).sendProvisiningRequest();

            // This delay only clears the spinner and the lock. It does not wait for the
            // provisioning reply, which may arrive before or after it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                    serverListContainer.setClickable(true);
                    isRefreshList = false;
                }
            }, 3000);
        }
    }

    public ServerListFragment() {
        // Required empty public constructor
    }

    /**
     * Binds to OpenVPNService so that stopVPN can reach its management interface through mService.
     * onViewCreated passes the same ServiceConnection to bindService again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getContext(), OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");

        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // The click handlers, connectionState and the adapter all read prefManager, so they depend
        // on onCreate having run first.
        prefManager = new PrefManager(getActivity());
    }

    /**
     * Only inflates the layout. Views are looked up and wired in onViewCreated through
     * setEventListner.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.layout_server_list_fragment, container, false);

        return view;
    }

    /**
     * Looks up the views and installs the refresh listener and the Connect/Cancel handler. It must
     * run before setRecyclerView, which uses serverListContainer and swipeRefreshLayout.
     */
    private void setEventListner(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        serverListContainer = view.findViewById(R.id.list_view_server_list);
        layoutConnectLayout = view.findViewById(R.id.progress_layout);
        progressBarConnect = view.findViewById(R.id.ProgressBar_connect);
        connectingText = view.findViewById(R.id.tv_connect_text);
        buttonConnect = view.findViewById(R.id.bt_connect);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setRefreshing(false);

        // The button's label picks the action: "Connect" starts a connection to the marked row,
        // and "Cancel" tears it down. After a cancel the label is reset from R.string.connect, so
        // that text must equal "Connect" ignoring case for the next tap to connect again.
        buttonConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Button b = (Button)view;
                if(b.getText().toString().equalsIgnoreCase("Connect")) {
                    if (!prefManager.isValidityExpired() && !prefManager.isPasswordInvalid()) {
                        // Guards the get() calls below. getItem() still returns 0 on an empty map,
                        // and get(0) would then fail on an empty list.
                        if (serversDetailList.size() == 0) {
                            Toast.makeText(getActivity(), "Server list is empty", Toast.LENGTH_LONG).show();
                            return;
                        }
                        Log.d(TAG, "onClick: " + prefManager.isValidityExpired());
                        layoutConnectLayout.setVisibility(View.VISIBLE);
                        // Switches the label so that the next tap on the same button takes the
                        // Cancel branch.
                        showCancelButton();
                        // getItem() returns 0 when no row is marked.
                        Log.d("ServerListFragment", "Server Detail" + serversDetailList.get(mAdapter.getItem()) + "" + "Name ==" + serversDetailList.get(mAdapter.getItem()).getName());
                        // Uses the marked row. For example, with servers A, B and C and B marked,
                        // getItem() returns 1 and B is connected.
                        startConnection(serversDetailList.get(mAdapter.getItem()));
                    } else if (prefManager.isValidityExpired()) {
                        Toast.makeText(getActivity(), "Your validity expired", Toast.LENGTH_LONG).show();
                    } else if (prefManager.isPasswordInvalid()) {
                        Toast.makeText(getActivity(), "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), "Reattempt exceeded specified number", Toast.LENGTH_LONG).show();
                    }
                }
                else if(b.getText().toString().equalsIgnoreCase("Cancel")){
                    // The button stays disabled and dimmed for 2000 ms, so a second tap cannot
                    // arrive while the tunnel is torn down; startTimer re-enables it.
                    buttonConnect.setEnabled(false);
                    buttonConnect.setAlpha(.2f);
                    progress=0;
                    connectingText.setText("Disconnecting ,please wait...");
                    connectingText.setTextColor(getResources().getColor(R.color.green));
                    progressBarConnect.setProgress(progress);
                    startTimer();

                    ((ConnectActivity) getActivity()).cancelConnection();
                    // The label is reset at once, so the next tap after the timer re-enables the
                    // button takes the Connect branch.
                    buttonConnect.setText(getString(R.string.connect));
                    connectingText.setText("");
                    layoutConnectLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
    /**
     * Runs its callback on the Timer thread after 2000 ms and then hops to the UI thread. It does
     * nothing if the fragment was detached by then, and the Timer's thread ends after it.
     */
    public void startTimer(){

        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                timer.cancel();
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        buttonConnect.setEnabled(true);
                        buttonConnect.setAlpha(1f);
                        progress=0;
                        connectingText.setTextColor(getResources().getColor(R.color.green));
                        progressBarConnect.setProgress(progress);

                    }
                });
            }
        };
        timer.schedule(task, 2000);
    }
    private void showCancelButton() {
        buttonConnect.setText("Cancel");
    }
    /**
     * Order matters: noServerText must be found before setRecyclerView sets its visibility, and
     * setEventListner must run before setRecyclerView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Intent intent = new Intent(getActivity(), OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");

        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        noServerText = view.findViewById(R.id.no_server_text);
        // First visibility, taken from whatever list this instance already holds; setRecyclerView
        // recomputes it from stored config right after.
        if(serversDetailList.size()>0){
            noServerText.setVisibility(View.GONE);
        }else{
            noServerText.setVisibility(View.VISIBLE);
        }
        OmLogger.logger.info("ServerList", "On view created");
        setEventListner(view);
        setRecyclerView();
    }


    /**
     * Stops the VPN and the local proxy when the fragment is destroyed, then unbinds. Setting
     * mConnection to null makes a repeat call skip the unbind.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        OmLogger.logger.info(TAG, "onDestroy: ");

        // stopVPN catches its own exceptions, so this runs even if the service never finished
        // binding.
        stopVPN();

        if (tp != null) {
            tp.stop();
        }

        if (mConnection != null) {
            getActivity().unbindService(mConnection);
            mConnection = null;
        }
    }

    /**
     * Binding completes asynchronously, so mService stays null until onServiceConnected runs.
     * Until then, stopVPN's call through it throws, and stopVPN catches that.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
            mBound = false;
        }
    };

    /**
     * Runs only while the stored state is CONNECTED or CONNECTING; otherwise the update is
     * dropped. On the UI thread it maps the OpenVPN state name in VpnStatus.currentState to a
     * percentage and moves the bar. The status argument is only logged.
     */
    public void connectionState(final VpnStatus.ConnectionStatus status) {
        if(prefManager.getConnectionState()== ConnectActivity.VPN_CONNECTION_STATE.CONNECTED ||
                prefManager.getConnectionState()== ConnectActivity.VPN_CONNECTION_STATE.CONNECTING) {

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    OmLogger.logger.info("CheckStatus", "Status ===" + status);
                    OmLogger.logger.info("CheckStatus", "vpn current state ===" + VpnStatus.currentState);

                    // Each handshake step adds 15: "TCP_CONNECT" gives 15, "AUTH" 45 and
                    // "ADD_ROUTES" 90, while "CONNECTED" jumps to 100. "RECONNECTING" and unlisted
                    // names keep the previous value.
                    if (VpnStatus.currentState.equalsIgnoreCase("CONNECTING")) {
                        progress = 0;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("TCP_CONNECT")) {
                        progress = 15;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("WAIT")) {
                        progress = 30;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("AUTH")) {
                        progress = 45;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("GET_CONFIG")) {
                        progress = 60;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("ASSIGN_IP")) {
                        progress = 75;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("ADD_ROUTES")) {
                        progress = 90;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("CONNECTED")) {
                        progress = 100;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("RECONNECTING")) {
                        // progress is left unchanged while reconnecting
                    }
                    // On API 23 and up the bar animates over 500 ms with a linear interpolator;
                    // below that it jumps straight to the value.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        ObjectAnimator animation = ObjectAnimator.ofInt(progressBarConnect, "progress", progress);
                        animation.setDuration(500);
                        animation.setInterpolator(new LinearInterpolator());
                        animation.start();
                    } else {
                        progressBarConnect.setProgress(progress);
                    }

                    if (connectingText != null) {
                        connectingText.setText("quadebex " + VpnStatus.currentState + "...");
                    }

                    OmLogger.logger.info("ConnectActivity", "Vpn status===" + VpnStatus.currentState);
                    // On CONNECTED the panel is reset and hidden, the button is re-enabled and the
                    // activity is told. Progress is 0 after this block, so the animation below
                    // moves the bar back to 0 rather than to 100.
                    if (VpnStatus.currentState.equalsIgnoreCase("CONNECTED")) {
                        OmLogger.logger.info("ConnectActivity", "Changing to connected from status");

                        Studio.log("TESTINGG2", "Layout connected");
                        progress=0;
                        progressBarConnect.setProgress(progress);
                        buttonConnect.setText(getString(R.string.connect));
                        connectingText.setText("");
                        layoutConnectLayout.setVisibility(View.INVISIBLE);
                        buttonConnect.setEnabled(true);
                        ((ConnectActivity)getActivity()).connected("XYZ");


                        Studio.log("TESTINGG3", "Layout connected");
                    }
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        ObjectAnimator animation = ObjectAnimator.ofInt(progressBarConnect, "progress", progress);
                        animation.setDuration(500);
                        animation.setInterpolator(new LinearInterpolator());
                        animation.start();
                    }
                }
            });
        }else{
            Log.d("ConnectionStatus","Inside else case");
        }
    }

    /**
     * Reloads servers from stored provisioning config, then builds a new adapter. Every call in
     * this class comes from the UI thread, where runOnUiThread runs the runnable at once, so
     * serversDetailList is replaced before the adapter is made. A null config keeps the old list.
     */
    public void setRecyclerView(){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ServerConfig serverConfig = Information.fetchServerConfig(getContext());
                if (serverConfig != null) {

                    OmLogger.logger.info("ServerList", "ServerConfig not null");
                    // On Wi-Fi the fragment gets its own list holding the same ServerDetails
                    // objects; otherwise it shares the config's list object.
                    if (ConnectActivity.networkStatus== ConnectivityManager.TYPE_WIFI) {
                        ArrayList<ServerDetails> list =new ArrayList<>();
                        for (int i = 0 ; i < serverConfig.servers.size(); i ++) {
                            list.add(serverConfig.servers.get(i));
                        }
                        serversDetailList =list;
                    }
                    else {
                        serversDetailList = serverConfig.servers;
                    }

                    OmLogger.logger.info("ServerList", "Server Detail size ==" +serversDetailList.size());

                }
                if(serversDetailList.size()>0){
                    noServerText.setVisibility(View.GONE);
                }else{
                    noServerText.setVisibility(View.VISIBLE);
                }
            }
        });

        for(ServerDetails m:serversDetailList){
            Log.e("serversDetailList",""+m.getName());
        }
        mLayoutManager = new LinearLayoutManager(getActivity());
        serverListContainer.setLayoutManager(mLayoutManager);
        serverListContainer.setItemAnimator(new DefaultItemAnimator());

        // A new adapter on each call, and its constructor rebuilds mSelectedItem from posSelect
        // against this list.
        mAdapter = new ServerListAdapter(getActivity(), serversDetailList);

        serverListContainer.setAdapter(mAdapter);
        // Ends the spinner of a pull-to-refresh, which calls this method through onRefresh.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Unlike onRefreshOnClickButoon, a pull sends no provisioning request, does not reset
     * posSelect and ignores the connection state.
     */
    @Override
    public void onRefresh() {
        setRecyclerView();
    }

    /**
     * Binds servers to rows. Its marked-row state lives in the fragment's mSelectedItem and static
     * posSelect, so it is shared with the fragment instead of being held per adapter.
     */
    public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.MyViewHolder> {
        private ArrayList<ServerDetails> list;
        private Context mContext;
        /**
         * Clamps posSelect into range: -1 or a value past the end becomes 0. For example,
         * posSelect 5 with 3 servers gives row 0. An empty list leaves posSelect unchanged and the
         * map empty.
         */
        public ServerListAdapter(Context context, ArrayList<ServerDetails> servers) {
            mContext=context;
            list = servers;
            // Clearing first drops keys left over from a longer previous list, so the key count
            // always equals the list size.
            mSelectedItem.clear();
            if (list.size() > 0) {
                if (posSelect < list.size()) {
                    if (posSelect == -1) {
                        posSelect = 0;
                    }
                } else {
                    posSelect = 0;
                }
            }
            for (int i = 0; i < list.size(); i++) {
                mSelectedItem.put(i, i == posSelect);
            }
            System.out.println("arrayList: " + mSelectedItem.size() + "," + servers.size());

        }
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.server_list_item, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            configureRow(holder, list.get(position), position);
        }

        @Override
        public int getItemCount() {
            return list == null ? 0 : list.size();
        }

        /**
         * Checks keys 0 through size-1 in order and returns the first marked one. The constructor
         * fills exactly those keys, so no lookup comes back null.
         */
        public int getItem(){
            for(int i=0; i<mSelectedItem.size(); i++){
                if(mSelectedItem.get(i) == true){
                    return i;
                }
            }
            return 0;
        }

        /**
         * Sets the name, index text, marked look, click handlers and connected state for one row.
         * The handlers capture the position at bind time and read serversDetailList at that index
         * when clicked.
         */
        private void configureRow(final MyViewHolder holder, final ServerDetails serverDetail, final int position) {

            holder.getTvServerName().setText(serverDetail.getName());
            holder.getPositionText().setText(Integer.toString(position));

            // Hides the tapped image first, then checks validity and password before connecting.
            // It dims the activity's refresh action while a connection starts.
            holder.connectImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    slideOut(holder.connectImage);
                    if (!prefManager.isValidityExpired() && !prefManager.isPasswordInvalid()) {
                        startConnection(serversDetailList.get(position));
                        ((ConnectActivity)getActivity()).actionRefresh.setAlpha(.5f);
                    } else if (prefManager.isValidityExpired()) {
                        Toast.makeText(getActivity(), "Your validity expired", Toast.LENGTH_LONG).show();
                    } else if (prefManager.isPasswordInvalid()) {
                        Toast.makeText(getActivity(), "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), "Reattempt exceeded specified number", Toast.LENGTH_LONG).show();
                    }
                }
            });
            System.out.println("arrayList:1= " + mSelectedItem.get(position));
            // Unboxes directly; each bound position has a key because the constructor adds one per
            // list element.
            if (mSelectedItem.get(position)) {
                holder.ivServerList.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.checked));
                holder.clickableRow.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.round_border_fill));
            } else {
                holder.ivServerList.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.unchecked));
                holder.clickableRow.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_textview));

            }
            // Clears every mark, marks this row and stores it in posSelect, so the choice survives
            // the next rebuild. notifyDataSetChanged rebinds all rows so their check images and
            // backgrounds are redrawn.
            holder.clickableRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    System.out.println("arrayList:11= " + mSelectedItem.size());
                    for (int i = 0; i < mSelectedItem.size(); i++) {
                        if (mSelectedItem.get(i) == true) {
                            mSelectedItem.put(i, false);
                        }
                    }
                    System.out.println("arrayList:2= " + mSelectedItem.size() + "," + mSelectedItem.get(position));

                    posSelect = position;

                    mSelectedItem.put(posSelect, true);
                    System.out.println("arrayList:3= " + mSelectedItem.size() + "," + mSelectedItem.get(position));
                    notifyDataSetChanged();
                }
            });
            // The row's switch is set to the stored state with no listener, so binding a row never
            // starts a connection; the listener is set after, for the user's own turn of the switch.
            holder.connectDisconnectSwitch.setOnCheckedChangeListener(null);
            // Passes false, so the stored state ends as NOT_CONNECTED, then tells the activity and
            // restores the refresh action.
            holder.disconnectImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    disconnectConnection(false);
                    ((ConnectActivity)getActivity()).disConencted(false);
                    ((ConnectActivity)getActivity()).actionRefresh.setAlpha(1f);
                }
            });
            // A row counts as connected when its shown name matches the stored server name,
            // ignoring case, and the stored state is CONNECTED. Binding runs on the UI thread, so
            // these runnables run at once, before the switch listener is attached below.
            if (prefManager.getConnectionWithServer().equalsIgnoreCase(holder.getTvServerName().getText().toString()) && prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.CONNECTED) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.getConnectedText().setVisibility(View.VISIBLE);
                        holder.rowContent.setBackgroundColor(getResources().getColor(R.color.transparent));
                        holder.connectDisconnectSwitch.setChecked(true);
                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.rowContent.setBackgroundColor(getResources().getColor(R.color.transparent));
                        holder.getConnectedText().setVisibility(View.GONE);
                        holder.connectDisconnectSwitch.setChecked(false);
                    }
                });
            }

            // Only turning the switch on connects. Turning it off does nothing here; disconnecting
            // goes through the disconnect image or the Cancel button.
            holder.connectDisconnectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(b) {
                        if (!prefManager.isValidityExpired() && !prefManager.isPasswordInvalid()) {
                            startConnection(serversDetailList.get(position));
                        } else if (prefManager.isValidityExpired()) {
                            Toast.makeText(getActivity(), "Your validity expired", Toast.LENGTH_LONG).show();
                        } else if (prefManager.isPasswordInvalid()) {
                            Toast.makeText(getActivity(), "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), "Reattempt exceeded specified number", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            // Connect and disconnect images can only show on the row at selectedPosition whose
            // server isSelected. That row shows disconnect if it is the stored server and connect
            // otherwise; every other row hides both.
            if (position == selectedPosition) {
                if (serverDetail.isSelected) {
                    if (prefManager.getConnectionWithServer().equalsIgnoreCase(holder.getTvServerName().getText().toString())) {
                        slideOut(holder.connectImage);
                        slideIn(holder.disconnectImage);
                    } else {
                        slideOut(holder.disconnectImage);
                        slideIn(holder.connectImage);
                    }
                }else{
                    slideOut(holder.disconnectImage);
                    slideOut(holder.connectImage);
                }
            } else {
                slideOut(holder.disconnectImage);
                slideOut(holder.connectImage);
            }
        }


        /**
         * Caches the row's views. They are found once per inflated row and reused on every rebind.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            private TextView tvServerName;
            private TextView positionText;
            private ImageView connectImage;
            private ImageView disconnectImage;
            private TextView connectedText;
            private boolean isServerSelected=false;
            private RelativeLayout clickableRow;
            private LinearLayout clickedRowSideLine;
            private ImageView ivServerList;

            private RelativeLayout rowContent;
            private Switch connectDisconnectSwitch;

            public MyViewHolder(View v)
            {
                super(v);
                tvServerName = v
                        .findViewById(R.id.tv_server_name);

                positionText = v
                        .findViewById(R.id.position_text);
                connectImage = v.findViewById(R.id.connect_button);
                disconnectImage = v.findViewById(R.id.disconnect_button);
                clickableRow = v.findViewById(R.id.clickable_row);
                connectedText = v.findViewById(R.id.connected_text);
                rowContent = v.findViewById(R.id.row_content);
                connectDisconnectSwitch = v.findViewById(R.id.connect_disconnect_switch);
                ivServerList = v.findViewById(R.id.image_server_list);
            }
            public TextView getTvServerName() {
                return tvServerName;
            }
            public TextView getPositionText() {
                return positionText;
            }
            public TextView getConnectedText() {
                return connectedText;
            }
            @Override
            public void onClick(View view) {
            }
        }
    }
    /**
     * No animation, only a visibility change.
     */
    public void slideIn(final View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE, so the hidden image keeps its space and the row layout does not
     * shift.
     */
    public void slideOut(final View view) {
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Order matters. disconnectConnection(true) stops any VPN and proxy and clears the stored
     * server name, so the new name is stored after it. The worker is then started, and the state
     * is set to CONNECTING before the activity is told, with progress 0.
     */
    public void startConnection(ServerDetails serverDetail){

        disconnectConnection(true);

        prefManager.setConnectionWithServer(serverDetail.getName());
        SelectedServer selectedServer=new SelectedServer(serverDetail.getIp(), serverDetail.getPort(), serverDetail.getProtocol(), serverDetail.getSniList(), serverDetail.getCertificate());

        Log.d(TAG, "startConnection: ServerDetails:- "+serverDetail.getIp()+" port:- "+serverDetail.getPort()+" sniList:- "+serverDetail.getSniList()+" Protocol:- "+serverDetail.getProtocol());

        createWorkerAsyncTask(selectedServer, getActivity(), CredentialCheck.RequestType.SELECTED_SERVER);

        prefManager.setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.CONNECTING);
        ((ConnectActivity) getActivity()).connecting(serverDetail.getName(), 0);
    }

    /**
     * Marks the connected profile as disconnected, then asks the service's management interface to
     * stop. Any exception, including a null mService before binding completes, is printed and
     * ignored.
     */
    private void stopVPN() {
        OmLogger.logger.info("HomeFragment", "Stopping Vpn");
        try {
            ProfileManager.setConntectedVpnProfileDisconnected(getActivity());
            if (mService.getManagement() != null) {
                mService.getManagement().stopVPN(false);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the worker, clears selection flags and positions, stores NOT_CONNECTED and an empty
     * server name, redraws rows, then stops the VPN and proxy. With isConnectSwitched true the
     * stored state ends as CONNECTING instead, because a new connection follows.
     */
    public void disconnectConnection(boolean isConnectSwitched) {

        OmLogger.logger.info("TESTINGG onDisconnetConnection");

        if (workerAsyncTask != null) {
            // The reference is not cleared, so the next createWorkerAsyncTask call takes its
            // cancel-and-replace branch.
            workerAsyncTask.cancel(true);
        }
        if (prevSelectedPosition != -1) {
            serversDetailList.get(prevSelectedPosition).setSelected(false);
        }

        if (selectedPosition != -1) {
            serversDetailList.get(selectedPosition).setSelected(false);
        }
        prevSelectedPosition = -1;
        selectedPosition = -1;
        prefManager.setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED);
        prefManager.setConnectionWithServer("");
        selectedPosition=-1;
        imageType=0;


        // Posted to the list's queue, so the adapter update runs on the UI thread after the
        // current callback.
        serverListContainer.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
        stopVPN();
        if (tp != null) {
            tp.stop();
        }

        if (isConnectSwitched) {
            prefManager.setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.CONNECTING);
        }
    }

    /**
     * Clears selection flags and positions and redraws the rows. Unlike disconnectConnection, it
     * leaves the stored state, server name, proxy and VPN alone.
     */
    public void connectionConnected() {

        OmLogger.logger.info("TESTINGG onConnectionConnected");

        if (prevSelectedPosition != -1) {
            serversDetailList.get(prevSelectedPosition).setSelected(false);
        }

        if (selectedPosition != -1) {
            serversDetailList.get(selectedPosition).setSelected(false);
        }
        prevSelectedPosition=-1;
        selectedPosition=-1;

        serverListContainer.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Runs on the worker thread, and only SELECTED_SERVER requests do anything. The local port is
     * 1195 plus a random 1 to 19: nextInt(19) gives 0 to 18, so ports range from 1196 to 1214. For
     * example, randomInt 4 gives port 1200.
     */
    public void executeTask(SelectedServer selectedOpServer, Context ctx, CredentialCheck.RequestType requestType) {

        if (requestType == CredentialCheck.RequestType.SELECTED_SERVER) {

            Config config = new Config();
            config.setLocalIp("0.0.0.0");
            randomGenerator = new Random();
            int randomInt = randomGenerator.nextInt(20 - 1);
            final int randNo = randomInt + 1;
            config.setLocalPort(1195 + randNo);
            config.setClientChildCount(1);
            config.setClientMppc(20000);
            config.setRemoteIp(selectedOpServer.ip);
            config.setRemotePort(selectedOpServer.port);
            // Only the first SNI entry is used, so the server needs a non-empty sniList.
            config.setSni(selectedOpServer.sniList.get(0));

            //protocols 5 and 6 connect directly, all others go through the local tunnel
            if (selectedOpServer.protocol != 5 && selectedOpServer.protocol != 6) {
                OmLogger.logger.info(TAG, "InLocalTunnel");
                //start local tunnel
                if (tp != null) {
                    // Don't accept connections anymore
                    OmLogger.logger.info("[TUNNEL] :: Stopping previous tunnel...");
                    tp.stop();
                }

                OmLogger.logger.info("[TUNNEL] :: About to start tunnel...");
                OmLogger.logger.info("[TUNNEL] : " + config.getRemoteIp());
                OmLogger.logger.info("[TUNNEL] : " + config.getRemotePort());
                OmLogger.logger.info("[TUNNEL] : " + config.getSni());
                tp = new TcpProxy("testVpn", config.getLocalPort(), config.getRemoteIp(), config.getRemotePort(),
                        "", "", config.getSni(),
                        ctx);
                try {
                    // If serve fails, the error is logged and no VPN is configured against the
                    // local port.
                    tp.serve();
                } catch (Exception e) {
                    OmLogger.logger.debug("HomeActivity", "Exception ===" + Log.getStackTraceString(e));
                    return;
                }
            }

            // Reached directly for protocols 5 and 6, and for every other protocol only after
            // serve returned without throwing.
            configureAndStartVpn(selectedOpServer, config, ctx, selectedOpServer.cert);

        }
    }

    //Create asyncTask for processing response
    private void createWorkerAsyncTask(final SelectedServer selectedOpServer, final Context ctx, final CredentialCheck.RequestType requestType){

        // With no task, it makes and starts one whose background step runs executeTask and returns
        // null. Otherwise it cancels and nulls the old task and calls itself once, and that call
        // then takes the first branch.
        if (workerAsyncTask == null) {
            workerAsyncTask = new AsyncTask<Object, Integer, Integer>() {

                @Override
                protected void onCancelled(Integer integer) {
                    super.onCancelled(integer);
                    Log.d("AsynkTask", "Oncancelled ==" + integer);
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    Log.e("AsynkTask", "Oncancelled ==");

                }

                @Override
                protected Integer doInBackground(Object[] params) {

                    OmLogger.logger.debug("WorkerAsynk", "Thread Start Running");
                    executeTask(selectedOpServer, ctx, requestType);
                    return null;
                }
            };
            // Since API 11, execute() uses the serial executor, so a new task waits until a
            // still-running earlier task finishes.
            workerAsyncTask.execute();
        } else {
            workerAsyncTask.cancel(true);
            OmLogger.logger.debug("WorkerAsynk", "Thread isCancelled==" + workerAsyncTask.isCancelled());
            workerAsyncTask = null;
            createWorkerAsyncTask(selectedOpServer, ctx, requestType);
        }
    }

    //Configure and start vpn
    private void configureAndStartVpn(SelectedServer selectedOpServer, Config config, Context ctx, String certificate) {
        OmLogger.logger.info("[TUNNEL] :: VPN Configure");
        try {
            if (selectedOpServer.protocol == 6) {

                ClientConfig cc = new ClientConfig();
                cc.setClientName("client");
                cc.setProtocol("tcp");
                cc.setLocalPort(selectedOpServer.port);
                cc.setCipherMethod("AES-256-CBC");
                cc.setCompression(true);
                cc.setReplay(true);
                cc.setVerbLevel(3);
                cc.setIp(selectedOpServer.ip);
                cc.setSubnet("255.255.255.0");

                cc.setExcludedRoutes(config.getRemoteIp());
                cc.setCipherMethod("AES-128-CBC");
                cc.setCompression(false);
                cc.setReplay(false);
                StringBuilder generatedConfig = cc.createConfig(ctx, certificate);
                Log.d(TAG, "configureAndStartVpn: InTcp");

                String configText = generatedConfig.toString();
                OmLogger.logger.debug("HomeActivity", "config == " + configText);

                // A non-blank text is parsed, saved as a profile and launched; if saving fails,
                // nothing starts. A blank text falls back to the profile already saved under
                // Constants.VPN_PROFILE_NAME.
                if (configText != null && configText.trim().length() > 0) {
                    VpnProfile vpnProfile = saveProfile(configText.getBytes(), ctx);
                    if (vpnProfile != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(vpnProfile, ctx);
                    }
                } else {
                    startVPN(ctx);
                }

            } else if (selectedOpServer.protocol == 5) {
                //If udp

                ClientConfig cc = new ClientConfig();
                cc.setClientName("client");
                cc.setProtocol("udp");
                cc.setLocalPort(selectedOpServer.port);
                cc.setCipherMethod("AES-256-CBC");
                cc.setCompression(true);
                cc.setReplay(true);
                cc.setVerbLevel(3);
                cc.setSubnet("255.255.255.0");
                cc.setIp(selectedOpServer.ip);

                cc.setExcludedRoutes(config.getRemoteIp());

                cc.setCipherMethod("AES-128-CBC");
                cc.setCompression(false);
                cc.setReplay(false);

                StringBuilder generatedConfig = cc.createConfig(ctx, certificate);
                String configText = generatedConfig.toString();
                OmLogger.logger.debug("HomeActivity", "config ==" + configText);

                if (configText != null && configText.trim().length() > 0) {
                    VpnProfile vpnProfile = saveProfile(configText.getBytes(), ctx);
                    if (vpnProfile != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(vpnProfile, ctx);
                    }
                } else {
                    startVPN(ctx);
                }
            } else {
                //Tcp local connection
                ClientConfig cc = new ClientConfig();
                cc.setClientName("client");
                cc.setProtocol("tcp");
                // The port set here is replaced a few lines below by the proxy's random local
                // port.
                cc.setLocalPort(1195);
                cc.setCipherMethod("AES-256-CBC");
                cc.setSubnet("255.255.255.255");
                cc.setCompression(true);
                cc.setReplay(true);
                cc.setVerbLevel(3);
                cc.setIp("127.0.0.1");
                cc.setLocalPort(config.getLocalPort());
                cc.setExcludedRoutes(config.getRemoteIp());
                cc.setCipherMethod("AES-128-CBC");
                cc.setCompression(false);
                cc.setReplay(false);

                StringBuilder generatedConfig = cc.createConfig(ctx, certificate);
                String configText = generatedConfig.toString();
                OmLogger.logger.debug("HomeActivity", "config ==" + configText);

                if (configText != null && configText.trim().length() > 0) {
                    VpnProfile vpnProfile = saveProfile(configText.getBytes(), ctx);
                    if (vpnProfile != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(vpnProfile, ctx);
                    }
                } else {
                    startVPN(ctx);
                }
            }
        } catch (Exception e) {
            // Any failure while building or starting is only printed, so no VPN starts and the
            // stored state is left as it was.
            e.printStackTrace();
        }
    }

    //Start vpn using profile
    public void startVPN(VpnProfile profile, Context ctx) {
        // Hands the profile to LaunchVPN by its UUID string in an intent extra; ctx must be able
        // to start an activity.
        Intent intent = new Intent(ctx, LaunchVPN.class);
        intent.putExtra("com.sample.tunnel.shortcutProfileUUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        ctx.startActivity(intent);

    }

    //Start vpn with the saved profile
    private void startVPN(Context ctx) {

        ProfileManager vpl = ProfileManager.getInstance(ctx);
        VpnProfile profile = vpl.getProfileByName(Constants.VPN_PROFILE_NAME);

        if (profile == null) {
            return;
        }
        Intent intent = new Intent(ctx, LaunchVPN.class);
        intent.putExtra("com.sample.tunnel.shortcutProfileUUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        ctx.startActivity(intent);
    }

    /**
     * Parses the generated text as an OpenVPN config and names the profile
     * Constants.VPN_PROFILE_NAME, so that startVPN(Context) can find it later. It then saves both
     * the profile and the profile list. Any parse or save exception returns null.
     */
    private VpnProfile saveProfile(byte[] profileBytes, Context ctx) {
        ConfigParser cp = new ConfigParser();
        try {
            InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(profileBytes));
            cp.parseConfig(isr);
            VpnProfile profile = cp.convertProfile();
            ProfileManager vpm = ProfileManager.getInstance(ctx);
            profile.mName = Constants.VPN_PROFILE_NAME;
            vpm.addProfile(profile);
            vpm.saveProfile(ctx, profile);
            vpm.saveProfileList(ctx);
            return profile;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Picks a server uniformly at random; with 4 servers, nextInt gives an index from 0 to 3. The
     * marked row and posSelect are not changed.
     */
    public void startQuickConnection(){

        if(serversDetailList.size()>0) {
            randomGenerator = new Random();
            int randomInt = randomGenerator.nextInt(serversDetailList.size());
            ServerDetails serverDetail=serversDetailList.get(randomInt);
            startConnection(serverDetail);
        }else{
            Toast.makeText(getActivity(),"Server list is empty",Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Moves to the UI thread, where setRecyclerView re-reads the stored config and builds a new
     * adapter. The visibility set first is recomputed inside setRecyclerView, and the posted
     * notifyDataSetChanged runs against that new adapter.
     */
    public void gotProvisiongResponse() {
        Log.e("ServerList","Setting recycle view");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(serversDetailList.size()>0){
                    noServerText.setVisibility(View.GONE);
                }else{
                    noServerText.setVisibility(View.VISIBLE);
                }
                setRecyclerView();
                serverListContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }
    private void connected( ) {

    }
}
