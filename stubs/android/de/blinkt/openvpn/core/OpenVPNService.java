/*
 * Stand-in for the OpenVPN engine's service. It has no tun device: started for a profile, it
 * opens a connection to the profile's remote over its protocol, reports the states that the app
 * knows, and sends a keep-alive each second while counting the bytes that go and come back.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class OpenVPNService extends VpnService {
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    private static final byte[] KEEPALIVE = "keep-alive\n".getBytes(StandardCharsets.US_ASCII);
    private final IBinder binder = new LocalBinder();
    private volatile Closeable connection;
    private volatile Thread connectThread;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile != null) {
            stopVPN(true);
            connectThread = new Thread(() -> connect(profile), "OpenVPNService");
            connectThread.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopVPN(false);
        super.onDestroy();
    }

    /**
     * Returns the service itself, whereas the engine's service returns its management interface,
     * which is where stopVPN lives there.
     */
    public OpenVPNService getManagement() {
        return this;
    }

    /** Closes the open connection and wakes its thread, which then reports NOT_CONNECTED. */
    public boolean stopVPN(boolean replaceConnection) {
        Closeable open = connection;
        connection = null;
        if (open == null) {
            return false;
        }
        try {
            open.close();
        } catch (IOException ignored) {
        }
        connectThread.interrupt();
        return true;
    }

    private void connect(VpnProfile profile) {
        VpnStatus.updateState("CONNECTING", VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
        InetSocketAddress remote = new InetSocketAddress(profile.remoteHost, profile.remotePort);
        try (DatagramSocket udp = profile.useUdp ? new DatagramSocket() : null;
             Socket tcp = profile.useUdp ? null : new Socket()) {
            Closeable open = udp != null ? udp : tcp;
            connection = open;
            if (udp != null) {
                udp.connect(remote);
                udp.setSoTimeout(1000);
            } else {
                // Between CONNECTING and CONNECTED only TCP_CONNECT is reported here; the engine
                // also passes through states such as WAIT, AUTH, GET_CONFIG and ASSIGN_IP.
                VpnStatus.updateState("TCP_CONNECT", VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
                tcp.connect(remote, 10000);
                tcp.setSoTimeout(1000);
            }
            VpnStatus.updateState("CONNECTED", VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
            byte[] buffer = new byte[2048];
            long in = 0, out = 0, lastIn = 0, lastOut = 0;
            while (connection == open) {
                if (udp != null) {
                    udp.send(new DatagramPacket(KEEPALIVE, KEEPALIVE.length));
                } else {
                    tcp.getOutputStream().write(KEEPALIVE);
                }
                out += KEEPALIVE.length;
                try {
                    if (udp != null) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        udp.receive(packet);
                        in += packet.getLength();
                    } else {
                        int read = tcp.getInputStream().read(buffer);
                        if (read < 0) {
                            break;
                        }
                        in += read;
                    }
                } catch (SocketTimeoutException nothingCameBack) {
                }
                VpnStatus.updateByteCount(in, out, in - lastIn, out - lastOut);
                lastIn = in;
                lastOut = out;
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The connection failed or was closed.
        }
        VpnStatus.updateState("NOT_CONNECTED", VpnStatus.ConnectionStatus.LEVEL_NOT_CONNECTED);
    }
}
