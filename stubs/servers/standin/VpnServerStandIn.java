/*
 * Stand-in for the VPN server endpoint. On its TLS port, which the app's local tunnel reaches, it
 * prints the SNI name that each connection sent and echoes what it receives; on its direct port
 * it echoes plain TCP and UDP, for servers that the app connects to without the tunnel. Its key
 * pair is vpn-server.p12 beside this file, all on this machine's loopback address.
 * Run from the project's folder: java stubs/servers/standin/VpnServerStandIn.java TLS_PORT DIRECT_PORT
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class VpnServerStandIn {
    private static final String KEY_STORE = "stubs/servers/standin/vpn-server.p12";
    private static final char[] KEY_PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEY_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerSocket tlsListener = context.getServerSocketFactory().createServerSocket(Integer.parseInt(args[0]), 50, loopback);
        ServerSocket tcpListener = new ServerSocket(Integer.parseInt(args[1]), 50, loopback);
        DatagramSocket udpSocket = new DatagramSocket(Integer.parseInt(args[1]), loopback);
        start(() -> accept(tcpListener));
        start(() -> echoUdp(udpSocket));
        System.out.println("vpn server stand-in: tls port " + args[0] + ", direct tcp and udp port " + args[1]);
        accept(tlsListener);
    }

    private static void start(Runnable task) {
        new Thread(task, "vpn server stand-in").start();
    }

    private static void accept(ServerSocket listener) {
        while (true) {
            try {
                Socket client = listener.accept();
                start(() -> echo(client));
            } catch (IOException e) {
                System.out.println("vpn server stand-in: " + e);
            }
        }
    }

    private static void echo(Socket client) {
        try (Socket socket = client; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            if (socket instanceof SSLSocket) {
                ((SSLSocket) socket).startHandshake();
                for (SNIServerName name : ((ExtendedSSLSession) ((SSLSocket) socket).getSession()).getRequestedServerNames()) {
                    System.out.println("vpn server stand-in: SNI " + ((SNIHostName) name).getAsciiName());
                }
            }
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            System.out.println("vpn server stand-in: " + e);
        }
    }

    private static void echoUdp(DatagramSocket socket) {
        byte[] buffer = new byte[2048];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                socket.send(new DatagramPacket(buffer, packet.getLength(), packet.getSocketAddress()));
            } catch (IOException e) {
                System.out.println("vpn server stand-in: " + e);
            }
        }
    }
}
