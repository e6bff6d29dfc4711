/*
 * Plain holder for one tunnel's settings, filled through setters and read back through four
 * getters: local port, remote address, remote port and SNI. Nothing is checked, so a port may be
 * any int and a string may be null.
 */
package com.pribebex.afin_tunnel;

/**
 * Settings of one tunnel: the local end that the VPN connects to and the remote server with the
 * SNI name that the tunnel sends.
 */
public class AfinConfig {
    private String localIp;
    private int localPort;
    private int clientChildCount;
    private int clientMppc;
    private String remoteIp;
    private int remotePort;
    /**
     * May name a different host than remoteIp; it is the name that the TLS handshake announces.
     */
    private String sni;

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setClientChildCount(int clientChildCount) {
        this.clientChildCount = clientChildCount;
    }

    public void setClientMppc(int clientMppc) {
        this.clientMppc = clientMppc;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public String getSni() {
        return sni;
    }

    public void setSni(String sni) {
        this.sni = sni;
    }
}
