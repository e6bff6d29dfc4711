/*
 * Runs the main screen and sits between the two fragments and the VPN library. onCreate attaches
 * or creates the server-list and connection fragments, then registers for VpnStatus state and
 * byte-count callbacks, which arrive off the UI thread and are passed on to the fragments. A
 * connect begins in the server list, which calls connecting(); when the VPN reports
 * LEVEL_CONNECTED while PrefMgr holds CONNECTING, the stored state becomes CONNECTED. Every
 * disconnect runs through disconenctConnection, and provisioning runs on a worker thread that ends
 * by calling gotProvisiongResponse, with or without an answer.
 */
package com.pribebex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.project_afin.R;
import com.pribebex.afn_utilities.PrefMgr;
import com.pribebex.afn_utilities.StatusMgr;
import com.pribebex.myfragments.ConnectFragment;
import com.pribebex.myfragments.ServerListFragmentAfin;
import com.pribebex.provisioningclass.ConstantsProv;

import de.blinkt.openvpn.core.VpnStatus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Locale;

import opt.log.OmLogger;

/**
 * The launcher: the server list above the connection panel, with a status line and the refresh
 * control. It asks the provisioning server for the servers and hands the VPN's state and byte
 * counts to both fragments.
 */
public class ConnectActivityAfin extends AppCompatActivity implements StatusMgr,
        ConnectFragment.OnFragmentInteractionListener, VpnStatus.StateListener, VpnStatus.ByteCountListener {

    private static final String TAG = ConnectActivityAfin.class.getSimpleName();
    /**
     * How long a provisioning request waits for each answer packet.
     */
    private static final int PROVISIONING_TIMEOUT_MS = 3000;

    /**
     * Kept in PrefMgr under the constant's name; updateState is the only place here that moves
     * CONNECTING to CONNECTED.
     */
    public enum VPN_CONNECTION_STATE {
        CONNECTED, CONNECTING, NOT_CONNECTED
    }

    /**
     * 1 makes the server list copy the provisioned servers into a list of its own.
     */
    public static int networkStatus = 0;
    /**
     * False from a row's connect tap until a disconnect ends: other rows are dimmed and refuse
     * to connect meanwhile.
     */
    public boolean isConnected = true;
    /**
     * Public so the fragments and tests can reach the refresh control and both fragments directly;
     * the fragment fields are set in onCreate before the VpnStatus listeners that use them are
     * added.
     */
    public View actionRefresh;
    public ServerListFragmentAfin serverListFragment;
    public ConnectFragment connectFragment;
    private TextView statusText;
    private PrefMgr prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_afin);
        prefManager = new PrefMgr(this);
        statusText = findViewById(R.id.status_text);
        actionRefresh = findViewById(R.id.action_refresh);
        // The lambda reads serverListFragment at click time, so it reaches the fragment assigned
        // below, whether restored or new.
        actionRefresh.setOnClickListener(view -> serverListFragment.onRefreshOnClickButoon());

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the FragmentManager already holds both fragments, so they are looked up
        // first; the list fragment alone decides whether both are created and added, which keeps
        // one instance of each per container.
        serverListFragment = (ServerListFragmentAfin) fragmentManager.findFragmentById(R.id.server_list_container);
        connectFragment = (ConnectFragment) fragmentManager.findFragmentById(R.id.connect_container);
        if (serverListFragment == null) {
            serverListFragment = new ServerListFragmentAfin();
            connectFragment = new ConnectFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.server_list_container, serverListFragment)
                    .add(R.id.connect_container, connectFragment)
                    .commit();
        }
        // Added only once both fragment fields exist, since the callbacks call into them;
        // onDestroy removes the same two so the process-wide listener lists stop holding this
        // activity.
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);
    }

    @Override
    protected void onDestroy() {
        VpnStatus.removeStateListener(this);
        VpnStatus.removeByteCountListener(this);
        super.onDestroy();
    }

    @Override
    public void onStatusChanged(String status) {
        // updateState calls this from the VPN service's thread, so the view is changed only
        // through runOnUiThread.
        runOnUiThread(() -> statusText.setText(status));
    }

    /**
     * Asks the provisioning server for the server list over UDP. A valid answer is stored as the
     * server configuration; without one the stored list stays as it was. Either way the list
     * reloads and its refresh spinner stops.
     */
    public void sendProvisiningRequest() {
        new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(PROVISIONING_TIMEOUT_MS);
                // The request is MINIMUM_PACKET_LEN bytes: CONFIGURATION_REQUEST big-endian in the
                // first four and zeros after, so that constant must be at least 4 or putInt
                // throws.
                byte[] request = ByteBuffer.allocate(ConstantsProv.MINIMUM_PACKET_LEN)
                        .putInt(ConstantsProv.CONFIGURATION_REQUEST).array();
                socket.send(new DatagramPacket(request, request.length,
                        InetAddress.getByName(ConstantsProv.UDP_BS2_LISTENER),
                        Integer.parseInt(ConstantsProv.UPD_LISTENER_PORT)));
                byte[] buffer = new byte[65535];
                // Packets that fail the checks are skipped and the loop waits again; a
                // SocketTimeoutException, which is an IOException, ends the wait when no valid
                // answer arrives within PROVISIONING_TIMEOUT_MS of a receive.
                while (true) {
                    DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                    socket.receive(response);
                    // Length is checked first because the reused buffer can still hold the start
                    // of an earlier, longer packet. For example, a 2-byte packet fails the length
                    // test, and a full packet opening with CONFIGURATION_REQUEST fails the type
                    // test.
                    if (response.getLength() >= ConstantsProv.MINIMUM_PACKET_LEN
                            && ByteBuffer.wrap(buffer).getInt() == ConstantsProv.CONFIGURATION_RESPONSE) {
                        // MODE_PRIVATE replaces the whole file, and only the payload after the
                        // header is written: a header followed by [] stores exactly the two bytes
                        // [].
                        try (FileOutputStream out = openFileOutput(ConstantsProv.CONFIG_FILE_NAME, MODE_PRIVATE)) {
                            out.write(buffer, ConstantsProv.MINIMUM_PACKET_LEN,
                                    response.getLength() - ConstantsProv.MINIMUM_PACKET_LEN);
                        }
                        serverListFragment.gotProvisiongResponse();
                        return;
                    }
                }
            } catch (IOException e) {
                OmLogger.logger.info(TAG, "No provisioning response: " + e);
                // Timeouts and send or write failures all end here; the list then reloads from
                // whatever file is stored.
                serverListFragment.gotProvisiongResponse();
            }
        }, "Provisioning").start();
    }

    /**
     * A connection to serverName has started: the connecting panel shows and refresh is off.
     */
    public void connecting(String serverName, int progress) {
        // Refresh is disabled and dimmed to 40% for the whole attempt; only disconenctConnection
        // turns it back on.
        actionRefresh.setClickable(false);
        actionRefresh.setAlpha(0.4f);
        connectFragment.showConnectingLayout();
        onStatusChanged("Connecting to " + serverName);
    }

    /**
     * The connection panel's part of a disconnect: isConnected takes the given value and the
     * not-connected panel shows.
     */
    public void disConencted(boolean isConnected) {
        this.isConnected = isConnected;
        connectFragment.showNotConnectedLayout();
    }

    /**
     * Order matters: the server list ends the connection first, with isReconnect passed on, then
     * isConnected returns to true so rows may connect again, then refresh comes back at full
     * opacity and the status line resets.
     */
    public void disconenctConnection(boolean isReconnect) {
        serverListFragment.disconnectConnection(isReconnect);
        disConencted(true);
        actionRefresh.setClickable(true);
        actionRefresh.setAlpha(1.0f);
        onStatusChanged(getString(R.string.not_connected_status));
    }

    public void cancelConnection() {
        disconenctConnection(false);
    }

    @Override
    public void conenctionFragmentCancelConnection() {
        cancelConnection();
    }

    @Override
    public void conenctionFragmentDisconnectConnection() {
        disconenctConnection(false);
    }

    /**
     * Called on the VPN service's thread.
     */
    @Override
    public void updateState(String state, VpnStatus.ConnectionStatus level) {
        // Acts only on the first connected report of an attempt: once the state is CONNECTED, or
        // after a cancel has left it elsewhere, later LEVEL_CONNECTED calls repeat neither
        // connectionConnected nor the status text.
        if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED
                && prefManager.getConnectionState() == VPN_CONNECTION_STATE.CONNECTING) {
            prefManager.setConnectionState(VPN_CONNECTION_STATE.CONNECTED);
            serverListFragment.connectionConnected();
            onStatusChanged("Connected to " + prefManager.getConnectionWithServer());
        }
        // Every state change, not only the connected one, reaches the panel and goes out as a
        // local VPN_STAT broadcast.
        connectFragment.connectionState(level);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("VPN_STAT"));
    }

    /**
     * Called on the VPN service's thread about once a second, so the differences are speeds.
     */
    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        connectFragment.receiveTraffic(readableBytes(in), readableBytes(out),
                readableBytes(diffIn) + "/s", readableBytes(diffOut) + "/s");
    }

    /**
     * Below 1024 a value prints as plain bytes, negatives included; otherwise unit is the whole
     * base-1024 exponent. Worked: 1536 gives a log ratio of about 1.06, so unit 1, 1536/1024 = 1.5
     * and letter K, giving "1.5 KB". A long reaches at most unit 6, so charAt stays inside KMGTPE,
     * and Locale.US keeps the decimal point a dot.
     */
    private static String readableBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }
}
