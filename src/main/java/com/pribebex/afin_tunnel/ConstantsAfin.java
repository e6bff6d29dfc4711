/*
 * Holds the one shared name under which the VPN profile is saved and found again.
 */
package com.pribebex.afin_tunnel;

public class ConstantsAfin {
    /**
     * Name that every saved OpenVPN profile gets, so the last one can be found again.
     */
    public static final String VPN_PROFILE_NAME = "AfinVpnProfile";
}
