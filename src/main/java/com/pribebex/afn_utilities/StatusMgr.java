/*
 * One-method callback through which screens push the text of the status line.
 */
package com.pribebex.afn_utilities;

/**
 * Receives the status line that the screens show, such as "Disconnecting...".
 */
public interface StatusMgr {
    void onStatusChanged(String status);
}
