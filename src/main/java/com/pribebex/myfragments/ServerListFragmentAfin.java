/*
 * Shows the provisioned server list in a RecyclerView and turns a row tap into a VPN connection. A
 * connect request goes through startConnection. It first tears down any earlier attempt with
 * disconnectConnection, then runs executeTask on an AsyncTask worker. For protocols other than 5
 * and 6, that worker starts a local TcpProxy on a random port, and configureAndStartVpn then
 * builds a client config, saves it as a VpnProfile and launches AfinLaunchVPN with its UUID.
 * Connection state and the chosen server name live in PrefMgr, the bound OpenVPNService is used to
 * stop the VPN, and the adapter draws each row from fragment fields such as clickedPos and
 * selectedPosition and from the host activity's isConnected flag. A local "VPN_STAT" broadcast,
 * received between onStart and onStop, redraws every row.
 */
package com.pribebex.myfragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.project_afin.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pribebex.activities.ConnectActivityAfin;
import com.pribebex.afin_config.ClientConfigAfin;
import com.pribebex.afin_tunnel.AfinConfig;
import com.pribebex.afin_tunnel.AfinLaunchVPN;
import com.pribebex.afin_tunnel.ConstantsAfin;
import com.pribebex.afn_utilities.CredentialCheckTask;
import com.pribebex.afn_utilities.PrefMgr;
import com.pribebex.afn_utilities.StatusMgr;
import com.pribebex.modelclass.SelectedServerpojo;
import com.pribebex.provisioningclass.InformationProv;
import com.pribebex.provisioningclass.ServerConfigprov;
import com.pribebex.provisioningclass.ServerDetailsprov;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

import opt.log.OmLogger;

import pribebex.hu.blint.ssldroid.TcpProxy;

/**
 * The host must be a ConnectActivityAfin that also implements StatusMgr, since onCreate and
 * onAttach cast to both. Implementing OnRefreshListener makes a swipe on the refresh layout call
 * onRefresh.
 */
public class ServerListFragmentAfin extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private String TAG = ServerListFragmentAfin.class.getSimpleName();

    private SwipeRefreshLayout swipeRefreshLayout;
    public FloatingActionButton floating_action_button;

    /**
     * Replaced by every setRecyclerView call; row listeners and broadcastReceiver reach the list
     * through this field.
     */
    private ServerListAdapterOLD mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView serverListContainer;
    /**
     * Replaced, not cleared, by setRecyclerView. It is indexed by selectedPosition,
     * prevSelectedPosition, clickedPos and bound row positions, so those indexes must fit the list
     * currently held.
     */
    ArrayList<ServerDetailsprov> serversDetailList = new ArrayList<>();
    /**
     * Index of the selected row, or -1 for none. configureRow shows a connect or disconnect image
     * only for this row, and disconnectConnection and connectionConnected clear its isSelected
     * flag and reset it to -1.
     */
    public int selectedPosition = -1;
    public int imageType = 0;
    public int connectedPosition = -1;
    private Random randomGenerator;
    public int prevSelectedPosition = -1;
    /**
     * Holds the single connect worker. createWorkerAsyncTask cancels and replaces it, and
     * disconnectConnection cancels it with interruption so that executeTask and startVPN can
     * notice.
     */
    AsyncTask<Object, Integer, Integer> workerAsyncTask = null;
    AfinConfig config = new AfinConfig();
    private TextView noServerText;
    boolean mBound = false;
    private boolean isRefreshList = false;
    ConnectActivityAfin activity;
    /**
     * Position of the row whose connect control was last tapped, or -1. That row draws its
     * disconnect control, and the value returns to -1 2000 ms after a disconnect tap.
     */
    int clickedPos = -1;
    /**
     * Tunnel of the current attempt. It is written on the worker thread in executeTask and stopped
     * from the UI thread by disconnectConnection and onDestroy; volatile makes each thread see the
     * latest instance.
     */
    volatile TcpProxy tp;
    PrefMgr prefManager;
    StatusMgr statusManager;
    /**
     * Set and cleared by mConnection, and null until the binding callback has run.
     */
    protected OpenVPNService mService;

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is only live while the fragment is started; onStop unregisters the same
        // instance.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("VPN_STAT"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement StatusMgr throws ClassCastException here. The
        // disconnect row uses this to post status text.
        statusManager = (StatusMgr) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so configureRow and its listeners can read and write the activity's isConnected
        // flag.
        activity = (ConnectActivityAfin) getActivity();

        Intent intent = new Intent(getContext(), OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // BIND_AUTO_CREATE creates the service if it is not running. mService arrives later
        // through mConnection, so a stopVPN call before then finds it null.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        prefManager = new PrefMgr(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.layout_server_list_fragment, container, false);
    }


    /**
     * Finds the views that setRecyclerView and onRefreshOnClickButoon use, so it must run before
     * them, as onViewCreated ensures. The floating button's click only logs.
     */
    private void setEventListner(View view) {
        // SwipeRefreshLayout
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        floating_action_button = view.findViewById(R.id.floating_action_button);
        serverListContainer = view.findViewById(R.id.list_view_server_list);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setRefreshing(false);
        floating_action_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("onClick", "floating_action_button" + isRefreshList + " activity.isConnected :" + activity.isConnected);
            }
        });

    }

    public void onRefreshOnClickButoon() {
        // Refreshes only when not connected and when no refresh is pending. isRefreshList blocks
        // repeat taps for the 3000 ms window below.
        if (prefManager.getConnectionState() == ConnectActivityAfin.VPN_CONNECTION_STATE.NOT_CONNECTED && !isRefreshList) {
            isRefreshList = true;
            serverListContainer.setClickable(false);
            swipeRefreshLayout.setRefreshing(true);
            ((ConnectActivityAfin) getActivity()).sendProvisiningRequest();
            // The no-argument Handler posts to the calling thread's looper, the UI thread here.
            // After 3000 ms it stops the spinner and re-enables the list whether or not a response
            // has arrived.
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


    /**
     * Setting up view after completion of onCreate(Bundle b),
     *
     * @param savedInstanceState Bundle
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        Intent intent = new Intent(getActivity(), OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        noServerText = view.findViewById(R.id.no_server_text);

        // The placeholder shows only for an empty list; setRecyclerView decides again once servers
        // are loaded.
        if (serversDetailList.size() > 0) {
            noServerText.setVisibility(View.GONE);
        } else {
            noServerText.setVisibility(View.VISIBLE);
        }
        OmLogger.logger.info("ServerList", "On view created");

        // setEventListner must come first because it finds serverListContainer and
        // swipeRefreshLayout, which setRecyclerView then uses.
        setEventListner(view);
        setRecyclerView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OmLogger.logger.info(TAG, "onDestroy: ");

        // Stops the VPN and the local tunnel so that neither keeps running after the fragment is
        // destroyed.
        stopVPN();
        if (tp != null) {
            tp.stop();
        }
        // mConnection is nulled after unbinding so that the check skips unbinding on any later
        // call.
        if (mConnection != null) {
            getActivity().unbindService(mConnection);
            mConnection = null;

        }
    }


    /**
     * Loads the server config through InformationProv.fetchServerConfig, swaps serversDetailList
     * and the placeholder, then installs a fresh adapter and layout manager and stops the spinner.
     * Called on the UI thread, runOnUiThread runs the block at once, so the adapter below wraps
     * the list just loaded. If the fetch returns null, the previous list is kept.
     */
    public void setRecyclerView() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ServerConfigprov serverConfig = InformationProv.fetchServerConfig(getContext());

                if (serverConfig != null) {

                    OmLogger.logger.info("ServerList", "ServerConfig not null");

                    // With networkStatus 1 the servers are copied into a new list. Otherwise the
                    // list is serverConfig.servers itself, so changes to either show up in the
                    // other.
                    if (ConnectActivityAfin.networkStatus == 1) {
                        ArrayList<ServerDetailsprov> wifiList = new ArrayList<ServerDetailsprov>();
                        for (int i = 0; i < serverConfig.servers.size(); i++) {
                            wifiList.add(serverConfig.servers.get(i));
                        }
                        serversDetailList = wifiList;
                    } else {
                        serversDetailList = serverConfig.servers;
                    }
                    OmLogger.logger.info("ServerList", "Server Detail size ==" + serversDetailList.size());
                }

                if (serversDetailList.size() > 0) {
                    noServerText.setVisibility(View.GONE);
                } else {
                    noServerText.setVisibility(View.VISIBLE);
                }

            }
        });
        // The adapter keeps a reference to this list object, not a copy, so changes to its entries
        // appear after notifyDataSetChanged.
        mAdapter = new ServerListAdapterOLD(getActivity(), serversDetailList);
        mLayoutManager = new LinearLayoutManager(getActivity());
        serverListContainer.setLayoutManager((mLayoutManager));
        serverListContainer.setItemAnimator(new DefaultItemAnimator());
        serverListContainer.setAdapter(mAdapter);
        // Ends the spinner started by a swipe or by onRefreshOnClickButoon.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * A swipe asks the activity for fresh provisioning. Unlike onRefreshOnClickButoon, it does not
     * check the connection state.
     */
    @Override
    public void onRefresh() {
        ((ConnectActivityAfin) getActivity()).sendProvisiningRequest();
    }

    /**
     * slideIn and slideOut only toggle visibility, with no animation. INVISIBLE keeps the view's
     * space in the layout.
     */
    public void slideIn(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public void slideOut(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    public void startConnection(final ServerDetailsprov detailsprov) {
        // Passing true leaves the state at CONNECTING after teardown. disconnectConnection cancels
        // workerAsyncTask without nulling it, so createWorkerAsyncTask below takes its replace
        // path.
        disconnectConnection(true);
        prefManager.setConnectionWithServer(detailsprov.getName());
        // Copies ip, port, protocol, SNI list and certificate into the value the worker reads, so
        // executeTask never reads the list entry itself.
        SelectedServerpojo pojo = new SelectedServerpojo(detailsprov.getIp(), detailsprov.getPort(), detailsprov.getProtocol(), detailsprov.getSniList(), detailsprov.getCertificate());
        Log.d(TAG, "startConnection: ServerDetails:- " + detailsprov.getIp() + " port:- " + detailsprov.getPort() + " sniList:- " + detailsprov.getSniList() + " Protocol:- " + detailsprov.getProtocol());
        createWorkerAsyncTask(pojo, getActivity(), CredentialCheckTask.RequestType.SELECTED_SERVER);
        prefManager.setConnectionState(ConnectActivityAfin.VPN_CONNECTION_STATE.CONNECTING);
        ((ConnectActivityAfin) getActivity()).connecting(detailsprov.getName(), 0);
    }

    /**
     * Marks the connected profile disconnected in ProfileManager, then asks the service's
     * management interface to stop. If the service is not bound yet, mService is null; that
     * exception and any other failure are caught and printed, so callers never see one.
     */
    private void stopVPN() {
        OmLogger.logger.info("HomeFragment", "Stopping Vpn");
        try {
            ProfileManager.setConntectedVpnProfileDisconnected(getActivity());
            if (mService.getManagement() != null) {
                mService.getManagement().stopVPN(false);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void disconnectConnection(boolean isreconnect) {
        // cancel(true) interrupts the worker thread if it is running. executeTask and startVPN
        // check that flag so no VPN is launched after this point.
        if (workerAsyncTask != null) {
            workerAsyncTask.cancel(true);
        }

        // These indexes must be valid for the current list. Clearing isSelected makes configureRow
        // hide both images on the next redraw.
        if (prevSelectedPosition != -1)
            serversDetailList.get(prevSelectedPosition).setSelected(false);

        if (selectedPosition != -1)
            serversDetailList.get(selectedPosition).setSelected(false);

        prevSelectedPosition = -1;
        selectedPosition = -1;
        // With NOT_CONNECTED and an empty server name, no row matches getConnectionWithServer in
        // configureRow.
        prefManager.setConnectionState(ConnectActivityAfin.VPN_CONNECTION_STATE.NOT_CONNECTED);
        prefManager.setConnectionWithServer("");
        selectedPosition = -1;
        imageType = 0;
        // Posting to the list view runs the redraw on the UI thread even when this method is
        // called from elsewhere.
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

        // With true, as startConnection passes, the state ends at CONNECTING instead of
        // NOT_CONNECTED.
        if (isreconnect) {
            prefManager.setConnectionState(ConnectActivityAfin.VPN_CONNECTION_STATE.CONNECTING);
        }

    }


    /**
     * Clears the selection the same way disconnectConnection does, but leaves the connection
     * state, worker, tunnel and VPN alone, then redraws.
     */
    public void connectionConnected() {

        if (prevSelectedPosition != -1)
            serversDetailList.get(prevSelectedPosition).setSelected(false);

        if (selectedPosition != -1)
            serversDetailList.get(selectedPosition).setSelected(false);

        prevSelectedPosition = -1;
        selectedPosition = -1;
        serverListContainer.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Runs on the worker thread. Only SELECTED_SERVER requests do anything; any other type returns
     * without work.
     */
    public void executeTask(SelectedServerpojo selectedServer, Context ctx, CredentialCheckTask.RequestType requestType) {

        if (requestType == CredentialCheckTask.RequestType.SELECTED_SERVER) {

            int localCtlPort = 1195;

            AfinConfig config = new AfinConfig();
            config.setLocalIp("0.0.0.0");
            randomGenerator = new Random();
            // nextInt(19) yields 0 to 18, so the local port is 1196 to 1214. For example, 0 gives
            // 1196 and 18 gives 1214.
            int port = localCtlPort + randomGenerator.nextInt(19) + 1;
            config.setLocalPort(port);
            config.setClientChildCount(1);
            config.setClientMppc(20000);
            config.setRemoteIp(selectedServer.ip);
            config.setRemotePort(selectedServer.port);
            // The tunnel sends the first SNI entry; with none, such as for a direct server, the SNI
            // stays unset.
            if (!selectedServer.sniList.isEmpty()) {
                config.setSni(selectedServer.sniList.get(0));
            }

            // Protocols 5 and 6 connect directly; all others go through the local TLS tunnel
            if (selectedServer.protocol != 5 && selectedServer.protocol != 6) {

                OmLogger.logger.info(TAG, "InLocalTunnel");

                // Stops the previous attempt's tunnel before tp is replaced, so only one tunnel is
                // held at a time.
                if (tp != null) {
                    OmLogger.logger.info("[TUNNEL] :: Stopping previous tunnel...");
                    tp.stop();
                }

                OmLogger.logger.info("[TUNNEL] :: About to start tunnel...");
                OmLogger.logger.info("[TUNNEL] : " + config.getRemoteIp());
                OmLogger.logger.info("[TUNNEL] : " + config.getRemotePort());
                OmLogger.logger.info("[TUNNEL] : " + config.getSni());

                tp = new TcpProxy("testVpn", config.getLocalPort(), config.getRemoteIp(), config.getRemotePort(), "", "", config.getSni(), ctx);
                // A failure in serve() is only logged, and the VPN start below still goes ahead.
                try {
                    tp.serve();
                } catch (Exception e) {
                    OmLogger.logger.debug("HomeActivity", "Exception ===" + Log.getStackTraceString(e));
                }
            }
            // disconnectConnection cancels this task, interrupting its thread, before it stops the
            // tunnel: a task cancelled by then stops its own tunnel and starts no VPN.
            if (Thread.currentThread().isInterrupted()) {
                if (tp != null) {
                    tp.stop();
                }
                return;
            }
            configureAndStartVpn(selectedServer, config, ctx, selectedServer.cert);

        }
    }

    /**
     * Keeps at most one worker. An existing task is cancelled with interruption and dropped, then
     * the method calls itself once with the field null and takes the create path.
     * AsyncTask.execute uses the serial executor, so the new task starts only after an earlier
     * doInBackground has returned.
     */
    private void createWorkerAsyncTask(SelectedServerpojo pojo, Context ctx, CredentialCheckTask.RequestType requestType) {

        if (workerAsyncTask == null) {
            workerAsyncTask = new AsyncTask<Object, Integer, Integer>() {
                // Both cancellation callbacks only log; teardown is done by disconnectConnection.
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
                protected Integer doInBackground(Object[] objects) {
                    OmLogger.logger.debug("WorkerAsynk", "Thread Start Running");
                    executeTask(pojo, ctx, requestType);
                    return null;
                }
            };
            workerAsyncTask.execute();
        } else {
            workerAsyncTask.cancel(true);
            OmLogger.logger.debug("WorkerAsynk", "Thread isCancelled==" + workerAsyncTask.isCancelled());
            workerAsyncTask = null;
            createWorkerAsyncTask(pojo, ctx, requestType);
        }


    }


    private void configureAndStartVpn(SelectedServerpojo pojo, AfinConfig config, Context ctx, String cert) {

        OmLogger.logger.info("[TUNNEL] :: VPN Configure");

        try {
            // No tunnel was started for protocol 6, so the client targets the server's own ip and
            // port.
            if (pojo.protocol == 6) {

                ClientConfigAfin clientConfig = new ClientConfigAfin();
                clientConfig.setClientName("client");

                clientConfig.setProtocol("tcp");
                clientConfig.setLocalPort(pojo.port);
                clientConfig.setCipherMethod("AES-256-CBC");
                clientConfig.setCompression(true);
                clientConfig.setReplay(true);
                clientConfig.setVerbLevel(3);
                clientConfig.setIp(pojo.ip);
                clientConfig.setSubnet("255.255.255.0");
                // The server's address is passed as an excluded route.
                clientConfig.setExcludedRoutes(config.getRemoteIp());
                // Cipher, compression and replay are each set twice; the last values are
                // AES-128-CBC, false and false.
                clientConfig.setCipherMethod("AES-128-CBC");
                clientConfig.setCompression(false);
                clientConfig.setReplay(false);
                String clientConfigText = clientConfig.createConfig(ctx, cert).toString();
                Log.d(TAG, "configureAndStartVpn: InTcp");
                OmLogger.logger.debug("HomeActivity", "ng == " + clientConfigText);
                // If saveProfile returns null, nothing is started.
                if (clientConfigText != null && clientConfigText.trim().length() > 0) {
                    VpnProfile newprofile = saveProfile(clientConfigText.getBytes(), ctx);
                    if (newprofile != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");

                        startVPN(newprofile, ctx);
                    }

                } else {
                    startVPN(ctx);
                }

            } else if (pojo.protocol == 5) {


                ClientConfigAfin clientConfig = new ClientConfigAfin();
                clientConfig.setClientName("client");
                clientConfig.setProtocol("udp");
                clientConfig.setLocalPort(pojo.port);
                clientConfig.setCipherMethod("AES-256-CBC");
                clientConfig.setCompression(true);
                clientConfig.setReplay(true);
                clientConfig.setVerbLevel(3);
                clientConfig.setSubnet("255.255.255.0");
                clientConfig.setIp(pojo.ip);
                clientConfig.setExcludedRoutes(config.getRemoteIp());
                clientConfig.setCipherMethod("AES-128-CBC");
                clientConfig.setCompression(false);
                clientConfig.setReplay(false);
                String clientConfigText = clientConfig.createConfig(ctx, cert).toString();
                OmLogger.logger.debug("HomeActivity", "ng ==" + clientConfigText);

                if (clientConfigText != null && clientConfigText.trim().length() > 0) {
                    VpnProfile newProfile = saveProfile(clientConfigText.getBytes(), ctx);
                    if (newProfile != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");

                        startVPN(newProfile, ctx);
                    }
                } else {
                    startVPN(ctx);
                }

            } else {


                ClientConfigAfin clientConfig = new ClientConfigAfin();
                clientConfig.setClientName("client");
                clientConfig.setProtocol("tcp");
                clientConfig.setLocalPort(1195);
                clientConfig.setCipherMethod("AES-256-CBC");
                // A single-host mask, matching the loopback address below.
                clientConfig.setSubnet("255.255.255.255");
                clientConfig.setCompression(true);
                clientConfig.setReplay(true);
                clientConfig.setVerbLevel(3);
                clientConfig.setIp("127.0.0.1");
                clientConfig.setLocalPort(config.getLocalPort());
                clientConfig.setExcludedRoutes(config.getRemoteIp());
                clientConfig.setCipherMethod("AES-128-CBC");
                clientConfig.setCompression(false);
                clientConfig.setReplay(false);
                String clientConfigText = clientConfig.createConfig(ctx, cert).toString();
                OmLogger.logger.debug("HomeActivity", "ng ==" + clientConfigText);
                if (clientConfigText != null && clientConfigText.trim().length() > 0) {
                    VpnProfile newProfile = saveProfile(clientConfigText.getBytes(), ctx);
                    if (newProfile != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");

                        startVPN(newProfile, ctx);
                    }
                } else {
                    startVPN(ctx);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Hands the profile to AfinLaunchVPN by UUID. ctx must be able to start an activity; here it
     * is the fragment's activity. Not when the connect task calling it has been cancelled.
     */
    public void startVPN(VpnProfile profile, Context ctx) {
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        Intent i = new Intent(ctx, AfinLaunchVPN.class);
        i.putExtra("com.example.vpnclient.shortcutProfileUUID", profile.getUUID().toString());
        i.setAction(Intent.ACTION_MAIN);
        ctx.startActivity(i);
    }

    /**
     * Fallback for empty config text. It launches whatever profile was last saved under
     * VPN_PROFILE_NAME.
     */
    private void startVPN(Context ctx) {
        ProfileManager manager = ProfileManager.getInstance(ctx);
        VpnProfile profile = manager.getProfileByName(ConstantsAfin.VPN_PROFILE_NAME);
        // Returns silently when no profile has been saved under that name yet, or when the connect
        // task calling it has been cancelled.
        if (profile == null || Thread.currentThread().isInterrupted()) {
            return;
        }
        Intent i = new Intent(ctx, AfinLaunchVPN.class);
        i.putExtra("com.example.vpnclient.shortcutProfileUUID", profile.getUUID().toString());
        i.setAction(Intent.ACTION_MAIN);
        ctx.startActivity(i);

    }

    /**
     * Parses the config text into a VpnProfile and names it VPN_PROFILE_NAME so the fallback
     * startVPN can find it. It then adds the profile and persists both it and the profile list.
     * Any parse or save failure returns null. Each call adds a new profile object.
     */
    private VpnProfile saveProfile(byte[] bytes, Context ctx) {
        VpnProfile vp = null;
        ConfigParser cp = new ConfigParser();
        try {
            InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(bytes));
            cp.parseConfig(isr);
            vp = cp.convertProfile();
            ProfileManager vpManager = ProfileManager.getInstance(ctx);
            vp.mName = ConstantsAfin.VPN_PROFILE_NAME;
            vpManager.addProfile(vp);
            vpManager.saveProfile(ctx, vp);
            vpManager.saveProfileList(ctx);

        } catch (Exception e) {
            return null;
        }
        return vp;
    }

    /**
     * nextInt(size) picks an index from 0 to size-1; for example, size 4 gives 0 to 3. It goes
     * through startConnection, so teardown is the same as for a tap. An empty list only shows a
     * toast.
     */
    public void startQuickConnection() {
        if (serversDetailList.size() > 0) {
            randomGenerator = new Random();
            int randomInt = randomGenerator.nextInt(serversDetailList.size());
            ServerDetailsprov detailsprov = serversDetailList.get(randomInt);
            startConnection(detailsprov);
        } else {
            Toast.makeText(getActivity(), "Server list is empty", Toast.LENGTH_LONG).show();
        }

    }
    /**
     * May be called from any thread. The block switches to the UI thread, where setRecyclerView
     * runs inline, so the fresh list and adapter are in place before the posted notify.
     */
    public void gotProvisiongResponse() {
        Log.e("ServerList", "Setting recycle view");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Decided from the list held before reloading; setRecyclerView sets the
                // placeholder again from the new list.
                if (serversDetailList.size() > 0) {
                    noServerText.setVisibility(View.GONE);
                } else {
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


    /**
     * Row views that configureRow reads directly. Its onClick is empty and never registered; row
     * taps go to listeners set in configureRow.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvServerName, positionText, connectedText;
        private RelativeLayout rowContent, disconnectLayout, connectLayout, clickableRow;
        private Switch connectDisconnectSwitch;
        private boolean isServerSelected = false;
        private LinearLayout clickedRowSideLine;
        private ImageView disconnectImage, connectImage, serverLogo;

        public MyViewHolder(View view) {
            super(view);
            tvServerName = view.findViewById(R.id.tv_server_name);
            positionText = view.findViewById(R.id.position_text);
            connectImage = view.findViewById(R.id.connect_button);
            disconnectImage = view.findViewById(R.id.disconnect_button);
            clickableRow = view.findViewById(R.id.clickable_row);
            connectedText = view.findViewById(R.id.connected_text);
            clickedRowSideLine = view.findViewById(R.id.clicked_row_side_line);
            rowContent = view.findViewById(R.id.row_content);
            connectDisconnectSwitch = view.findViewById(R.id.connect_disconnect_switch);
            connectLayout = view.findViewById(R.id.connect_layout);
            disconnectLayout = view.findViewById(R.id.disconnect_layout);
            serverLogo = view.findViewById(R.id.server_logo);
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
        public void onClick(View v) {
        }
    }


    /**
     * Draws the fragment's server list from fragment state. list is the same object passed in, so
     * it changes when serversDetailList entries change.
     */
    public class ServerListAdapterOLD extends RecyclerView.Adapter<MyViewHolder> {

        private ArrayList<ServerDetailsprov> list = new ArrayList<>();
        private Context mContext;

        public ServerListAdapterOLD(Context mContext, ArrayList<ServerDetailsprov> list) {
            this.mContext = mContext;
            this.list = list;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.server_list_item, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            configureRow(holder, list.get(position), position);
        }

        @Override
        public int getItemCount() {
            // A null list gives zero rows.
            return this.list == null ? 0 : this.list.size();
        }

        /**
         * Sets the name, position and logo, chooses the connect or disconnect control, installs
         * both tap listeners, then adjusts the label, backgrounds and images. Listeners are
         * rebuilt on each bind and capture that bind's position.
         */
        private void configureRow(MyViewHolder holder, final ServerDetailsprov detailsprov, final int position) {
            holder.getTvServerName().setText(detailsprov.getName());
            Log.d(TAG, "configureRow: " + detailsprov.getName());
            holder.getPositionText().setText(Integer.toString(position));
            // The logo is chosen by lower-cased name substrings, and the first test that matches
            // wins. A name that also contains "wifi" gets that test's wifi drawable; names
            // matching neither test get the default flag.
            if (detailsprov.getName().toLowerCase().contains("eti")) {
                holder.serverLogo.setImageDrawable((detailsprov.getName().toLowerCase().contains("wifi")) ? ContextCompat.getDrawable(getActivity(), R.drawable.etisalat_wifi) : ContextCompat.getDrawable(getActivity(), R.drawable.etisalat));
            } else if (detailsprov.getName().toLowerCase().contains("du")) {
                holder.serverLogo.setImageDrawable((detailsprov.getName().toLowerCase().contains("wifi")) ? ContextCompat.getDrawable(getActivity(), R.drawable.du_wifi) : ContextCompat.getDrawable(getActivity(), R.drawable.du));
            } else {
                holder.serverLogo.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.default_flag));
            }

            // The tapped row shows its disconnect control. Other rows show the connect control at
            // full opacity when activity.isConnected is true and at 0.4 otherwise.
            if (clickedPos == position) {
                holder.connectLayout.setVisibility(View.GONE);
                holder.disconnectLayout.setVisibility(View.VISIBLE);
            } else {

                if (activity.isConnected) {
                    holder.connectLayout.setAlpha(1.0f);
                } else {
                    holder.connectLayout.setAlpha(0.4f);
                }
                holder.connectLayout.setVisibility(View.VISIBLE);
                holder.disconnectLayout.setVisibility(View.GONE);

            }


            holder.connectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("clickedPos=1=", "" + activity.isConnected);
                    // A tap is accepted when no row is active, when the same row is tapped again,
                    // or when activity.isConnected is true; otherwise it is only logged. For
                    // example, after a tap on row 2, clickedPos is 2 and the flag is false, so a
                    // tap on row 5 is ignored until a disconnect resets them.
                    if (clickedPos == -1 || clickedPos == position || activity.isConnected) {
                        Log.d("clickedPos=2=", clickedPos + "," + true);
                        // Connecting needs both a valid subscription and a valid password;
                        // otherwise a matching toast explains which check failed.
                        if (!prefManager.isValidityExpired() && !prefManager.isPasswordInvalid()) {
                                holder.connectLayout.setVisibility(View.GONE);
                                holder.disconnectLayout.setVisibility(View.VISIBLE);
                                Log.d(TAG, "onClick: Connect");
                                // Tears down the current attempt and informs the activity first.
                                // startConnection runs 300 ms later and tears down again with
                                // isreconnect true before it starts.
                                disconnectConnection(false);
                                ((ConnectActivityAfin)getActivity()).disConencted(false);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "onClick: ConnectRun");
                                        // Reads the fragment's list when the delay ends, so
                                        // position must still be valid then.
                                        startConnection(serversDetailList.get(position));
                                    }
                                }, 300);
                                // Records this row and clears activity.isConnected, so other rows
                                // dim and ignore taps.
                                clickedPos = position;
                                notifyDataSetChanged();
                                activity.isConnected = false;
                        } else {
                            if (prefManager.isValidityExpired()) {
                                Toast.makeText(getActivity(), "Your validity expired", Toast.LENGTH_LONG).show();
                            } else if (prefManager.isPasswordInvalid()) {
                                Toast.makeText(getActivity(), "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getActivity(), "Reattempt exceeded specified number", Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Log.d("clickedPos=3=", clickedPos + "," + false);
                    }

                }
            });


            holder.disconnectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick: Disconnect");

                    activity.isConnected = false;
                    ConnectActivityAfin hostActivity = null;
                    // mContext is the getActivity() passed in setRecyclerView. The next lines need
                    // it to be a ConnectActivityAfin.
                    if (mContext instanceof ConnectActivityAfin){
                        hostActivity = (ConnectActivityAfin) mContext;
                    }
                    hostActivity.actionRefresh.setClickable(true);
                    hostActivity.actionRefresh.setAlpha(1.0f);
                    notifyDataSetChanged();
                    disconnectConnection(false);
                    ((ConnectActivityAfin)getActivity()).disConencted(false);
                    // Dims and disables the control for 2000 ms, blocking repeat taps while the
                    // disconnect completes.
                    holder.disconnectLayout.setAlpha(0.4f);
                    holder.disconnectLayout.setEnabled(false);
                    statusManager.onStatusChanged("Disconnecting...");

                    // After 2000 ms, re-enables the control, sets the flag true, posts the idle
                    // status and frees clickedPos. Rebinding happens on a later layout pass, so
                    // rows rebound after this see -1.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.disconnectLayout.setAlpha(1.0f);
                            holder.disconnectLayout.setEnabled(true);
                            activity.isConnected = true;
                            statusManager.onStatusChanged("You are not connected to any server");
                            notifyDataSetChanged();
                            clickedPos = -1;

                        }
                    }, 2000);
                }
            });

            // A row matches when its name equals the saved server name ignoring case and the state
            // is CONNECTED. Both branches hide the label and clear the backgrounds; only
            // non-matching rows also uncheck the switch.
            if (prefManager.getConnectionWithServer().equalsIgnoreCase(holder.getTvServerName().getText().toString()) && prefManager.getConnectionState() == ConnectActivityAfin.VPN_CONNECTION_STATE.CONNECTED) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.getConnectedText().setVisibility(View.GONE);
                        holder.clickedRowSideLine.setBackgroundColor(getResources().getColor(R.color.transparent));
                        holder.rowContent.setBackgroundColor(getResources().getColor(R.color.transparent));
                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.clickedRowSideLine.setBackgroundColor(getResources().getColor(R.color.transparent));
                        holder.rowContent.setBackgroundColor(getResources().getColor(R.color.transparent));
                        holder.getConnectedText().setVisibility(View.GONE);
                        holder.connectDisconnectSwitch.setChecked(false);
                    }
                });

            }

            // Images show only for the row at selectedPosition whose entry is selected. It shows
            // the disconnect image if its name is the saved server and the connect image
            // otherwise; every other row hides both.
            if (position == selectedPosition) {
                if (detailsprov.isSelected) {
                    if (prefManager.getConnectionWithServer().equalsIgnoreCase(holder.getTvServerName().getText().toString())) {
                        slideOut(holder.connectImage);
                        slideIn(holder.disconnectImage);
                    } else {
                        slideOut(holder.disconnectImage);
                        slideIn(holder.connectImage);
                    }
                } else {
                    slideOut(holder.disconnectImage);
                    slideOut(holder.connectImage);
                }
            } else {
                slideOut(holder.disconnectImage);
                slideOut(holder.connectImage);
            }


        }
    }

    /**
     * Used by both bindService calls and by onDestroy's unbindService, which then nulls this
     * field.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to OpenVPNService; cast the IBinder and get the service instance.
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service connection is lost. With mService null, stopVPN falls into
            // its catch block.
            mService = null;
            mBound = false;

        }
    };

    /**
     * Any "VPN_STAT" local broadcast while started redraws every row, so PrefMgr state changes
     * appear. The intent's contents are not read.
     */
    public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mAdapter.notifyDataSetChanged();

        }
    };
}
