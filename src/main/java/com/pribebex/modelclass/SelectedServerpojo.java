/*
 * Mutable carrier with public fields for the chosen server's address, port, protocol number, SNI
 * names and certificate; the constructor only stores them and keeps the list it is given.
 */
package com.pribebex.modelclass;

import java.util.List;

/**
 * The server that a connect request is for, handed to the worker task.
 */
public class SelectedServerpojo {
    public String ip;
    public int port;
    public int protocol;
    public List<String> sniList;
    public String cert;

    public SelectedServerpojo(String ip, int port, int protocol, List<String> sniList, String cert) {
        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
        this.sniList = sniList;
        this.cert = cert;
    }
}
