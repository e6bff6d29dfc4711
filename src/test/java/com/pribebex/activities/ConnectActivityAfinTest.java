/*
 * Drives the main activity under Robolectric against real sockets. Once per class a separate Java
 * process is started as the VPN server on a TLS port and a direct port, and everything it prints
 * is gathered into vpnServerOutput, where tests look for lines such as the SNI it received. Each
 * test stores a server list through start(), opens the activity, acts on rows or panel buttons and
 * waits with host.runUntil for VpnStatus and the views to settle. Some tests open a UDP socket on
 * the provisioning port to answer the app themselves.
 */
package com.pribebex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.project_afin.R;
import com.pribebex.afin_tunnel.ConstantsAfin;
import com.pribebex.afn_utilities.PrefMgr;
import com.pribebex.provisioningclass.ConstantsProv;
import com.pribebex.provisioningclass.InformationProv;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.ProvisioningServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityAfinTest {
    /**
     * Taken from the same constant that the activity sends to, so a socket bound here receives its
     * requests.
     */
    private static final int PROVISIONING_PORT = Integer.parseInt(ConstantsProv.UPD_LISTENER_PORT);
    /** What the VPN server stand-in, run as a process of its own, has printed. */
    private static final List<String> vpnServerOutput = new CopyOnWriteArrayList<>();
    /**
     * One process for the whole class, so tests share it and its output; both ports are chosen
     * before it starts.
     */
    private static Process vpnServer;
    private static int tlsPort;
    private static int directPort;
    private RobolectricHost host;
    private ActivityController<ConnectActivityAfin> controller;
    private ConnectActivityAfin activity;

    @BeforeClass
    public static void startVpnServer() throws Exception {
        tlsPort = freePort();
        directPort = freePort();
        // Runs this JVM's own java executable on a single source file with the two ports as
        // arguments; stderr is merged into stdout so one reader sees everything.
        vpnServer = new ProcessBuilder(ProcessHandle.current().info().command().get(),
                "stubs/servers/standin/VpnServerStandIn.java", "" + tlsPort, "" + directPort)
                .redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(vpnServer.getInputStream()));
        // The first line is read on this thread, so class setup blocks until the server has
        // printed, that is until it runs, before any test.
        vpnServerOutput.add(output.readLine());
        // The rest is read on a background thread for the whole run and ends at end of stream once
        // the process is destroyed.
        new Thread(() -> output.lines().forEach(vpnServerOutput::add)).start();

    }

    @AfterClass
    public static void stopVpnServer() {
        vpnServer.destroy();
    }

    @Before
    public void setUp() {
        host = new RobolectricHost();
    }

    @After
    public void tearDown() {
        // Null only when a test never called start(); a test that starts twice leaves its second
        // activity to be destroyed here.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Port 0 lets the system choose a free port; the socket closes on return, leaving the port
     * free for the caller to bind.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String server(String name, int port, int protocol, String sni) {
        return "{\"ServerName\": \"" + name + "\", \"ServerIP\": \"127.0.0.1\", \"ServerPortAndProtocol\": \""
                + port + "/" + protocol + "\", \"SniList\": [" + (sni == null ? "" : "\"" + sni + "\"") + "]}";
    }

    private static byte[] serverList(String... servers) {
        return ("[" + String.join(",", servers) + "]").getBytes(StandardCharsets.UTF_8);
    }

    /** Stores the server configuration, then starts the app. */
    private void start(String... servers) throws Exception {
        Context context = host.application;
        // With no servers no file is written, so the list starts empty.
        if (servers.length > 0) {
            Files.write(new File(context.getFilesDir(), ConstantsProv.CONFIG_FILE_NAME).toPath(), serverList(servers));
        }
        // setup() takes the activity through create, start and resume, so the fragments exist on
        // return.
        controller = Robolectric.buildActivity(ConnectActivityAfin.class).setup();
        activity = controller.get();
    }

    /**
     * An end one hour ahead makes isValidityExpired false; commit() writes synchronously, so the
     * next click already sees it.
     */
    private void storeValidity() {
        host.application.getSharedPreferences(PrefMgr.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putLong(PrefMgr.VALIDITY_END, System.currentTimeMillis() + 3600000).commit();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.list_view_server_list);
    }

    /**
     * Works only for rows already laid out as children of the RecyclerView.
     */
    private View row(int position, int id) {
        return list().getChildAt(position).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Advances the main looper's clock by millis, running tasks posted with a delay inside that
     * window.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Connected means VpnStatus reports CONNECTED, the connected panel shows, and the download
     * total is neither empty nor "0 B" (the regex "|0 B" matches just those two), so traffic has
     * flowed.
     */
    private boolean connected() {
        return "CONNECTED".equals(VpnStatus.currentState) && shown(R.id.connected_layout)
                && !text(R.id.download_volume_text).matches("|0 B");
    }

    /**
     * A new PrefMgr reads the same file the activity writes.
     */
    private PrefMgr prefs() {
        return new PrefMgr(activity);
    }

    /**
     * Validity must be stored before the click, or the row refuses with the expired toast; the
     * idle lets the click's posted work run before the wait.
     */
    private void connectRow(int position) throws Exception {
        storeValidity();
        row(position, R.id.connect_layout).performClick();
        idleFor(300);
        assertTrue(host.runUntil(this::connected));
    }

    @Test
    public void startShowsEmptyServerListAndNotConnectedPanel() throws Exception {
        start();
        assertTrue(shown(R.id.no_server_text));
        assertTrue(shown(R.id.not_connected_layout));
        assertEquals("You are not connected to any server", text(R.id.status_text));
    }

    @Test
    public void rowsShowNameIndexAndLogoChosenByName() throws Exception {
        start(server("Setif WiFi", tlsPort, 1, "a.example.org"), server("Dubai", tlsPort, 1, "a.example.org"),
                server("Oslo", tlsPort, 1, "a.example.org"));
        assertEquals(View.GONE, activity.findViewById(R.id.no_server_text).getVisibility());
        // Each name maps to the logo at the same index: the first two names have logos of their
        // own and any other name gets default_flag; position_text shows the 0-based row index.
        int[] logos = {R.drawable.etisalat_wifi, R.drawable.du, R.drawable.default_flag};
        for (int i = 0; i < logos.length; i++) {
            assertEquals(Integer.toString(i), ((TextView) row(i, R.id.position_text)).getText().toString());
            ImageView logo = (ImageView) row(i, R.id.server_logo);
            assertEquals(logos[i], shadowOf(logo.getDrawable()).getCreatedFromResId());
        }
        assertEquals("Dubai", ((TextView) row(1, R.id.tv_server_name)).getText().toString());
    }

    @Test
    public void refreshStoresProvisioningAnswerAndReloadsList() throws Exception {
        File file = File.createTempFile("servers", ".json");
        Files.write(file.toPath(), serverList(server("First", tlsPort, 1, "a.example.org")));
        // The provisioning server answers with the file's contents, so rewriting the file changes
        // the next answer; the first refresh comes from onRefresh and the second from the refresh
        // view, and both must reload the list.
        try (ProvisioningServer provisioning = new ProvisioningServer(PROVISIONING_PORT, file.toPath())) {
            start();
            activity.serverListFragment.onRefresh();
            assertTrue(host.runUntil(() -> list().getChildCount() == 1));
            Files.write(file.toPath(), serverList(server("First", tlsPort, 1, "a.example.org"),
                    server("Second", tlsPort, 1, "a.example.org")));
            activity.actionRefresh.performClick();
            assertTrue(host.runUntil(() -> list().getChildCount() == 2));
            assertEquals("Second", ((TextView) row(1, R.id.tv_server_name)).getText().toString());
        }
        // With the server closed no answer comes, so the request times out after
        // PROVISIONING_TIMEOUT_MS; the spinner must still stop, and the two stored rows remain.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        swipe.setRefreshing(true);
        activity.serverListFragment.onRefresh();
        assertTrue(host.runUntil(() -> !swipe.isRefreshing()));
        assertEquals(2, list().getChildCount());
    }

    @Test
    public void provisioningIgnoresShortAndForeignPackets() throws Exception {
        start();
        // Binding the provisioning port here makes this socket receive the app's request, whose
        // first four bytes must be CONFIGURATION_REQUEST.
        try (DatagramSocket provisioning = new DatagramSocket(PROVISIONING_PORT, InetAddress.getLoopbackAddress())) {
            activity.serverListFragment.onRefresh();
            DatagramPacket request = new DatagramPacket(new byte[16], 16);
            provisioning.receive(request);
            assertEquals(ConstantsProv.CONFIGURATION_REQUEST, ByteBuffer.wrap(request.getData()).getInt());
            byte[] list = serverList(server("Valid", tlsPort, 1, "a.example.org"));
            // Sent in order: a 2-byte packet (too short), a full list typed CONFIGURATION_REQUEST
            // (wrong type), then CONFIGURATION_RESPONSE with the body []. Only the last may be
            // stored, so the file must hold "[]" and not the Valid list.
            byte[][] answers = {{0, 0},
                    ByteBuffer.allocate(4 + list.length).putInt(ConstantsProv.CONFIGURATION_REQUEST).put(list).array(),
                    ByteBuffer.allocate(4 + 2).putInt(ConstantsProv.CONFIGURATION_RESPONSE).put("[]".getBytes()).array()};
            for (byte[] answer : answers) {
                provisioning.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            }
            File stored = new File(activity.getFilesDir(), ConstantsProv.CONFIG_FILE_NAME);
            // Waits until the app has written an answer to the file.
            assertTrue(host.runUntil(() -> stored.length() > 0));
            assertEquals("[]", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void rowConnectsThroughTunnelSendingFirstSni() throws Exception {
        start(server("Setif TLS", tlsPort, 1, "sni.example.org"));
        // Taken before connecting, so the chronometer's base must show a later start.
        long connectStart = SystemClock.elapsedRealtime();
        connectRow(0);
        // The VPN server process prints the SNI it receives, which shows that the tunnel sent the
        // first SniList entry.
        assertTrue(host.runUntil(() -> vpnServerOutput.contains("vpn server stand-in: SNI sni.example.org")));
        VpnProfile profile = ProfileManager.getInstance(activity).getProfileByName(ConstantsAfin.VPN_PROFILE_NAME);
        // The profile points at the local tunnel end on loopback, with its port between 1196 and
        // 1214, not at the server.
        assertEquals("127.0.0.1", profile.remoteHost);
        assertTrue(profile.remotePort >= 1196 && profile.remotePort <= 1214);
        assertEquals(ConnectActivityAfin.VPN_CONNECTION_STATE.CONNECTED, prefs().getConnectionState());
        assertEquals("Setif TLS", text(R.id.server_name_text));
        assertEquals("Connected to Setif TLS", text(R.id.status_text));
        assertTrue(text(R.id.download_speed_text).endsWith("/s"));
        assertTrue(text(R.id.download_volume_text).endsWith(" B"));
        assertTrue(((Chronometer) activity.findViewById(R.id.session_time_text)).getBase() > connectStart);
    }

    @Test
    public void rowConnectRefusedWhileValidityExpiredOrPasswordInvalid() throws Exception {
        start(server("Oslo", tlsPort, 1, "a.example.org"));
        // With no validity stored the row refuses with the expired toast.
        row(0, R.id.connect_layout).performClick();
        assertEquals("Your validity expired", ShadowToast.getTextOfLatestToast());
        storeValidity();
        host.application.getSharedPreferences(PrefMgr.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(PrefMgr.PASSWORD_INVALID, true).commit();
        // With validity stored but PASSWORD_INVALID set the password toast shows instead, and
        // after idling the stored state is still NOT_CONNECTED.
        row(0, R.id.connect_layout).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Password has changed"));
        idleFor(300);
        assertEquals(ConnectActivityAfin.VPN_CONNECTION_STATE.NOT_CONNECTED, prefs().getConnectionState());
    }

    @Test
    public void directProtocolsConnectToServerItself() throws Exception {
        // Protocol 6 and 5 rows connect straight to directPort; useUdp must be true only for
        // protocol 5, at position 1, and that entry has an empty SniList.
        start(server("Dubai TCP", directPort, 6, "a.example.org"), server("Dubai UDP", directPort, 5, null));
        for (int position = 0; position < 2; position++) {
            // startConnection gets the server as fetchServerConfig reads it from the file.
            activity.serverListFragment.startConnection(
                    InformationProv.fetchServerConfig(activity).servers.get(position));
            assertTrue(host.runUntil(this::connected));
            VpnProfile profile = ProfileManager.getInstance(activity).getProfileByName(ConstantsAfin.VPN_PROFILE_NAME);
            assertEquals(directPort, profile.remotePort);
            assertEquals(position == 1, profile.useUdp);
            // Each round ends the connection and waits for NOT_CONNECTED, so the next one starts
            // clean.
            activity.cancelConnection();
            assertTrue(host.runUntil(() -> "NOT_CONNECTED".equals(VpnStatus.currentState)));
        }
    }

    @Test
    public void quickConnectPicksARowOrSaysListIsEmpty() throws Exception {
        start();
        activity.findViewById(R.id.quick_connect).performClick();
        assertEquals("Server list is empty", ShadowToast.getTextOfLatestToast());
        // The first activity is destroyed before a second one starts with one stored server.
        controller.pause().stop().destroy();
        start(server("Oslo", tlsPort, 1, "a.example.org"));
        activity.findViewById(R.id.quick_connect).performClick();
        // The connecting panel and the server name show at once, before the connection completes.
        assertTrue(shown(R.id.connecting_layout));
        assertEquals("Oslo", text(R.id.server_name_text));
        assertTrue(host.runUntil(this::connected));
    }

    @Test
    public void panelCancelAndDisconnectEndTheConnection() throws Exception {
        start(server("Oslo", tlsPort, 1, "a.example.org"));
        // Runs twice, with a fresh connect for each button; the stored state changes at once on
        // the click, VpnStatus reaches NOT_CONNECTED later, and the idle lets delayed work finish
        // before the next round.
        for (int button : new int[]{R.id.cancel_connection, R.id.disconnect_connection}) {
            connectRow(0);
            activity.findViewById(button).performClick();
            assertTrue(shown(R.id.not_connected_layout));
            assertEquals(ConnectActivityAfin.VPN_CONNECTION_STATE.NOT_CONNECTED, prefs().getConnectionState());
            assertTrue(host.runUntil(() -> "NOT_CONNECTED".equals(VpnStatus.currentState)));
            idleFor(300);
        }
    }

    @Test
    public void panelCancelWhileConnectTaskRunsLeavesNoTunnelOrVpn() throws Exception {
        start(server("Oslo", tlsPort, 1, "a.example.org"));
        CountDownLatch atTunnel = new CountDownLatch(1);
        AtomicBoolean cancelled = new AtomicBoolean();
        PrintStream logStream = ShadowLog.stream;
        // Holds the connect task just before its tunnel starts until the panel's Cancel has run.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                // ShadowLog writes each log line through println, so this check runs on the thread
                // that logged, which is the connect task's.
                if (line.contains("About to start tunnel")) {
                    atTunnel.countDown();
                    while (!cancelled.get()) {
                        Thread.onSpinWait();
                    }
                }
            }
        };
        storeValidity();
        row(0, R.id.connect_layout).performClick();
        idleFor(300);
        assertTrue(atTunnel.await(10, TimeUnit.SECONDS));
        activity.findViewById(R.id.cancel_connection).performClick();
        cancelled.set(true);
        // Restored right after releasing the task, so later logging reaches the normal stream.
        ShadowLog.stream = logStream;
        CountDownLatch taskDone = new CountDownLatch(1);
        // This runnable queues on AsyncTask's serial executor behind the connect task, so the
        // latch opens only once that task has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(taskDone::countDown);
        assertTrue(taskDone.await(10, TimeUnit.SECONDS));
        // No started activity means the VPN launch screen was never opened.
        assertNull(shadowOf(host.application).getNextStartedActivity());
        // A ConnectException on every port in the tunnel range shows that no tunnel is listening.
        for (int port = 1196; port <= 1214; port++) {
            try (Socket tunnel = new Socket(InetAddress.getLoopbackAddress(), port)) {
                fail("a tunnel listens on port " + port);
            } catch (ConnectException expected) {
            }
        }
    }

    @Test
    public void rowDisconnectResetsStateAfterTwoSeconds() throws Exception {
        start(server("Oslo", tlsPort, 1, "a.example.org"));
        connectRow(0);
        row(0, R.id.disconnect_layout).performClick();
        // Right after the row's disconnect, the status reads Disconnecting... and the state is
        // already NOT_CONNECTED; the not-connected status and a clickable refresh come only after
        // two seconds of looper time.
        assertEquals("Disconnecting...", text(R.id.status_text));
        assertEquals(ConnectActivityAfin.VPN_CONNECTION_STATE.NOT_CONNECTED, prefs().getConnectionState());
        idleFor(2000);
        assertEquals("You are not connected to any server", text(R.id.status_text));
        assertTrue(activity.actionRefresh.isClickable());
        assertTrue(host.runUntil(() -> "NOT_CONNECTED".equals(VpnStatus.currentState)));
    }

    @Test
    public void vpnStatBroadcastRedrawsList() throws Exception {
        start(server("Oslo", tlsPort, 1, "a.example.org"));
        AtomicBoolean redrawn = new AtomicBoolean();
        // onChanged fires on notifyDataSetChanged; the VPN_STAT broadcast alone must trigger it.
        list().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redrawn.set(true);
            }
        });
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("VPN_STAT"));
        assertTrue(host.runUntil(redrawn::get));
    }
}
