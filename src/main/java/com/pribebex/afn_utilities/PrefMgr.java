/*
 * Wraps the preferences file PREFERENCES_NAME, which holds the connection state, the server being
 * connected to and two flags checked before a connect. Every instance opens the same file, so a
 * value written through one is read by all the others; writes use apply(), which updates memory at
 * once and the disk later.
 */
package com.pribebex.afn_utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.pribebex.activities.ConnectActivityAfin;

/**
 * The app's stored state, kept in one SharedPreferences file so that every screen sees the same
 * values.
 */
public class PrefMgr {
    public static final String PREFERENCES_NAME = "afin_preferences";
    /**
     * End of the user's validity in milliseconds since the epoch. Nothing in the app stores it, so
     * validity counts as expired until it is stored.
     */
    public static final String VALIDITY_END = "validity_end";
    public static final String PASSWORD_INVALID = "password_invalid";
    private static final String CONNECTION_STATE = "connection_state";
    private static final String CONNECTION_WITH_SERVER = "connection_with_server";

    private final SharedPreferences preferences;

    public PrefMgr(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public ConnectActivityAfin.VPN_CONNECTION_STATE getConnectionState() {
        // Stored by enum name; a missing key reads as NOT_CONNECTED, and a stored string that
        // names no constant makes valueOf throw IllegalArgumentException.
        return ConnectActivityAfin.VPN_CONNECTION_STATE.valueOf(preferences.getString(CONNECTION_STATE,
                ConnectActivityAfin.VPN_CONNECTION_STATE.NOT_CONNECTED.name()));
    }

    public void setConnectionState(ConnectActivityAfin.VPN_CONNECTION_STATE state) {
        preferences.edit().putString(CONNECTION_STATE, state.name()).apply();
    }

    public String getConnectionWithServer() {
        return preferences.getString(CONNECTION_WITH_SERVER, "");
    }

    public void setConnectionWithServer(String serverName) {
        preferences.edit().putString(CONNECTION_WITH_SERVER, serverName).apply();
    }

    public boolean isValidityExpired() {
        // The end instant itself counts as expired because of <=; an end one hour ahead reads as
        // not expired.
        return preferences.getLong(VALIDITY_END, 0) <= System.currentTimeMillis();
    }

    public boolean isPasswordInvalid() {
        // An unset flag reads as false, so the password counts as valid until the flag is stored.
        return preferences.getBoolean(PASSWORD_INVALID, false);
    }
}
