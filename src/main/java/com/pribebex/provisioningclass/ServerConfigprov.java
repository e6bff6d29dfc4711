/*
 * Mutable holder whose server list starts empty and is filled in file order by InformationProv.
 */
package com.pribebex.provisioningclass;

import java.util.ArrayList;

/**
 * The stored server configuration: the servers that the provisioning server handed out.
 */
public class ServerConfigprov {
    public ArrayList<ServerDetailsprov> servers = new ArrayList<>();
}
