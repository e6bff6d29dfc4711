/*
 * Runs a loopback listener whose accept loop, on its own thread, gives each client a tunnel
 * thread. A tunnel opens a plain TCP connection to the remote, layers TLS over it, completes the
 * handshake, then relays both directions on two threads. Every open socket is tracked in
 * openSockets so stop() can close the listener and all live connections, and close() drops each
 * socket from the list as it goes. stop() has nothing to close until serve() has run.
 */
package pribebex.hu.blint.ssldroid;

import android.content.Context;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import opt.log.OmLogger;

/**
 * The local TLS tunnel: each client that connects to listenPort on this device gets a TLS
 * connection to remoteHost:remotePort that sends sni as its server name, and bytes are relayed
 * both ways until either side closes.
 */
public class TcpProxy {
    private final String tunnelName;
    private final int listenPort;
    private final String remoteHost;
    private final int remotePort;
    private final String keyFile;
    private final String keyPass;
    private final String sni;
    /**
     * Written by the accept, tunnel and relay threads while stop() iterates; a copy-on-write list
     * lets stop() walk a snapshot even as close() removes entries.
     */
    private final List<Closeable> openSockets = new CopyOnWriteArrayList<>();
    private ServerSocket listener;

    public TcpProxy(String tunnelName, int listenPort, String remoteHost, int remotePort, String keyFile,
                    String keyPass, String sni, Context context) {
        this.tunnelName = tunnelName;
        this.listenPort = listenPort;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.keyFile = keyFile;
        this.keyPass = keyPass;
        this.sni = sni;
    }

    /**
     * Listens on listenPort and returns; clients are served on threads of their own.
     */
    public void serve() throws IOException {
        // Bound to the loopback address only, so only this device can connect; 50 is the accept
        // backlog.
        listener = new ServerSocket(listenPort, 50, InetAddress.getLoopbackAddress());
        ServerSocket serverSocket = listener;
        new Thread(() -> {
            try {
                while (true) {
                    // Throws once stop() closes the listener, which ends this loop and its thread
                    // through the catch.
                    Socket client = serverSocket.accept();
                    // Tracked before its thread starts, so stop() also closes a client whose
                    // tunnel has not begun.
                    openSockets.add(client);
                    new Thread(() -> tunnel(client), tunnelName + " client").start();
                }
            } catch (IOException e) {
                OmLogger.logger.info(tunnelName, "Listener closed: " + e.getMessage());
            }
        }, tunnelName).start();
    }

    public void stop() {
        try {
            if (listener != null) {
                listener.close();
            }
        } catch (IOException ignored) {
        }
        for (Closeable socket : openSockets) {
            close(socket);
        }
    }

    private void tunnel(Socket client) {
        Socket plain = null;
        try {
            plain = new Socket(remoteHost, remotePort);
            // Layered over the plain connection with sni as the host name, which TLS sends as SNI.
            SSLSocket server = (SSLSocket) sslContext().getSocketFactory().createSocket(plain, sni, remotePort, true);
            // The TLS socket was made with autoClose true, so closing it also closes plain; that
            // is why only the TLS socket is tracked.
            openSockets.add(server);
            // Handshaking before relaying makes TLS failures land in the catch, which closes the
            // client and the plain connection.
            server.startHandshake();
            // Server-to-client runs on a new thread and client-to-server on this one; whichever
            // ends first closes both sockets, so the other's read fails and its loop ends too.
            new Thread(() -> relay(server, client), tunnelName + " down").start();
            relay(client, server);
        } catch (Exception e) {
            OmLogger.logger.error(tunnelName + ": " + e);
            close(client);
            if (plain != null) {
                close(plain);
            }
        }
    }

    /**
     * Copies from one socket to the other, then closes both so that the other direction ends too.
     */
    private void relay(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
            // Each chunk is flushed at once so short interactive messages are not held back.
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            close(from);
            close(to);
        }
    }

    private void close(Closeable socket) {
        // Removed before closing, so the list shrinks even when close throws; close errors are
        // ignored.
        openSockets.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The SNI names a host other than the server, so the server's certificate is not checked
     * against it. An empty keyFile means no client certificate; otherwise it is a PKCS12 file.
     */
    private SSLContext sslContext() throws Exception {
        // A new context is built for each client, so keyFile is read again on every connection;
        // null key managers send no client certificate.
        KeyManager[] keyManagers = null;
        if (keyFile != null && !keyFile.isEmpty()) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // keyPass is needed whenever keyFile is set, and it both opens the store and unlocks
            // its key.
            try (FileInputStream in = new FileInputStream(keyFile)) {
                keyStore.load(in, keyPass.toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore, keyPass.toCharArray());
            keyManagers = factory.getKeyManagers();
        }
        TrustManager[] trustAll = {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider pick its default source.
        context.init(keyManagers, trustAll, null);
        return context;
    }
}
