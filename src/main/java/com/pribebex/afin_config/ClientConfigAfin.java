/*
 * Collects OpenVPN client settings through setters and renders them in createConfig as one
 * directive per line. The setters may run in any order beforehand. An unset string prints as null
 * and an unset number as 0, so every value that createConfig always prints must be set first.
 */
package com.pribebex.afin_config;

import android.content.Context;

/**
 * Writes an OpenVPN client configuration from the values set on it.
 */
public class ClientConfigAfin {
    private String clientName;
    private String protocol;
    private int localPort;
    private String cipherMethod;
    private boolean compression;
    private boolean replay;
    private int verbLevel;
    private String ip;
    private String subnet;
    private String excludedRoutes;

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setCipherMethod(String cipherMethod) {
        this.cipherMethod = cipherMethod;
    }

    public void setCompression(boolean compression) {
        this.compression = compression;
    }

    public void setReplay(boolean replay) {
        this.replay = replay;
    }

    public void setVerbLevel(int verbLevel) {
        this.verbLevel = verbLevel;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setSubnet(String subnet) {
        this.subnet = subnet;
    }

    public void setExcludedRoutes(String excludedRoutes) {
        this.excludedRoutes = excludedRoutes;
    }

    /**
     * The remote is ip and localPort: the local tunnel's end, or the server itself for a direct
     * connection. The excluded route sends the server's own address around the VPN, and cert, when
     * given, is the CA certificate inline.
     */
    public StringBuilder createConfig(Context ctx, String cert) {
        StringBuilder config = new StringBuilder();
        config.append("# ").append(clientName).append('\n');
        config.append("client\n");
        config.append("dev tun\n");
        config.append("proto ").append(protocol).append('\n');
        config.append("remote ").append(ip).append(' ').append(localPort).append('\n');
        config.append("cipher ").append(cipherMethod).append('\n');
        config.append("comp-lzo ").append(compression ? "yes" : "no").append('\n');
        // The directive is written only when replay is false; true adds nothing.
        if (!replay) {
            config.append("no-replay\n");
        }
        config.append("verb ").append(verbLevel).append('\n');
        if (excludedRoutes != null) {
            config.append("route ").append(excludedRoutes).append(' ').append(subnet).append(" net_gateway\n");
        }
        // A null, empty or whitespace-only cert adds no block; trimming keeps the markers on lines
        // of their own.
        if (cert != null && cert.trim().length() > 0) {
            config.append("<ca>\n").append(cert.trim()).append("\n</ca>\n");
        }
        return config;
    }
}
