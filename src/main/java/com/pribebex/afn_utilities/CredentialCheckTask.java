/*
 * Namespace for RequestType, which has SELECTED_SERVER as its only value.
 */
package com.pribebex.afn_utilities;

/**
 * Holds the kinds of request that the server list's worker task runs.
 */
public class CredentialCheckTask {

    public enum RequestType {
        SELECTED_SERVER
    }
}
