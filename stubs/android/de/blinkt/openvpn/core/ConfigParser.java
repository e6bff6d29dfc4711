/*
 * Stand-in for the OpenVPN engine's configuration parser: reads the remote host and port and the
 * protocol of an OpenVPN configuration and keeps the whole text.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class ConfigParser {
    private final StringBuilder text = new StringBuilder();
    private String remoteHost;
    private int remotePort = 1194;
    private boolean useUdp = true;

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        for (String line; (line = lines.readLine()) != null; ) {
            text.append(line).append('\n');
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("remote") && words.length > 1) {
                // Only the last remote line counts here and a protocol after its port is ignored;
                // the engine's parser keeps every remote as a connection.
                remoteHost = words[1];
                if (words.length > 2) {
                    remotePort = Integer.parseInt(words[2]);
                }
            } else if (words[0].equals("proto") && words.length > 1) {
                useUdp = words[1].startsWith("udp");
            }
        }
    }

    public VpnProfile convertProfile() throws IOException {
        if (remoteHost == null) {
            throw new IOException("No remote in the configuration");
        }
        VpnProfile profile = new VpnProfile();
        profile.remoteHost = remoteHost;
        profile.remotePort = remotePort;
        profile.useUdp = useUdp;
        profile.configText = text.toString();
        return profile;
    }
}
