/*
 * Stand-in for the OpenVPN engine's profile (the engine is outside code that can't be had here).
 * It keeps the configuration text with the remote and protocol read from it, under a UUID.
 */
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {
    public String mName;
    public String remoteHost;
    public int remotePort;
    public boolean useUdp;
    public String configText;
    private final UUID uuid = UUID.randomUUID();

    public UUID getUUID() {
        return uuid;
    }
}
