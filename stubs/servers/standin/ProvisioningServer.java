/*
 * Stand-in for the provisioning server that hands out the VPN servers. It answers each UDP
 * configuration request (a 4-byte big-endian type, 20001) with the type 20002 followed by the
 * bytes of the server list file, read anew for each request, on this machine's loopback address.
 * Run from the project's folder: java stubs/servers/standin/ProvisioningServer.java PORT FILE
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ProvisioningServer implements Closeable {
    static final int CONFIGURATION_REQUEST = 20001;
    static final int CONFIGURATION_RESPONSE = 20002;
    private final DatagramSocket socket;
    private final Path file;

    public ProvisioningServer(int port, Path file) throws IOException {
        this.socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        this.file = file;
        Thread thread = new Thread(this::serve, "provisioning stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                if (request.getLength() < 4 || ByteBuffer.wrap(buffer).getInt() != CONFIGURATION_REQUEST) {
                    continue;
                }
                byte[] list = Files.readAllBytes(file);
                byte[] answer = ByteBuffer.allocate(4 + list.length).putInt(CONFIGURATION_RESPONSE).put(list).array();
                socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                System.out.println("provisioning stand-in: sent " + file + " to " + request.getSocketAddress());
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.out.println("provisioning stand-in: " + e);
                }
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        new ProvisioningServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("provisioning stand-in: listening on udp port " + args[0]);
        Thread.sleep(Long.MAX_VALUE);
    }
}
