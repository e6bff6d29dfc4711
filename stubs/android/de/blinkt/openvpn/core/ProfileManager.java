/*
 * Stand-in for the OpenVPN engine's profile store: keeps the added profiles in memory for the
 * life of the process.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileManager {
    private static ProfileManager instance;
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    /**
     * The context is ignored and nothing is loaded; the engine's manager reads the saved profiles
     * from the app's preferences on first use.
     */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public static VpnProfile get(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    /** The stand-in keeps no record of which profile is connected. */
    public static void setConntectedVpnProfileDisconnected(Context context) {
    }

    /** The last added profile of that name. */
    public VpnProfile getProfileByName(String name) {
        VpnProfile found = null;
        for (VpnProfile profile : profiles.values()) {
            if (name.equals(profile.mName)) {
                found = profile;
            }
        }
        return found;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    /** Profiles live in memory only here. */
    public void saveProfile(Context context, VpnProfile profile) {
    }

    public void saveProfileList(Context context) {
    }
}
