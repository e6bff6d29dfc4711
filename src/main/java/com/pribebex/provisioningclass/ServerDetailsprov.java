/*
 * Value object for one server, fixed after construction except for isSelected.
 */
package com.pribebex.provisioningclass;

import java.util.List;

/**
 * One provisioned VPN server. Protocols 5 (udp) and 6 (tcp) are reached directly; any other goes
 * through the local TLS tunnel, which sends the first SNI name.
 */
public class ServerDetailsprov {
    private final String name;
    private final String ip;
    private final int port;
    private final int protocol;
    private final List<String> sniList;
    private final String certificate;
    /**
     * Starts false on every object; fetchServerConfig builds new objects on each read, so a
     * selection does not survive a reload.
     */
    public boolean isSelected = false;

    public ServerDetailsprov(String name, String ip, int port, int protocol, List<String> sniList, String certificate) {
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
        this.sniList = sniList;
        this.certificate = certificate;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public int getProtocol() {
        return protocol;
    }

    /**
     * Returns the list given to the constructor itself, so changes made to it show in this object.
     */
    public List<String> getSniList() {
        return sniList;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
