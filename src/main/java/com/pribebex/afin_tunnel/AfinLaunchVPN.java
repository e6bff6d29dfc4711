/*
 * Resolves the profile, gets VPN consent when it is needed, and starts OpenVPNService for that
 * profile only after consent; every path ends in finish(), so the activity never stays on screen.
 */
package com.pribebex.afin_tunnel;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import opt.log.OmLogger;

/**
 * Starts the VPN service for the profile whose UUID comes in EXTRA_KEY, after the user's consent
 * where Android asks for it, then finishes.
 */
public class AfinLaunchVPN extends Activity {
    public static final String EXTRA_KEY = "com.example.vpnclient.shortcutProfileUUID";
    private static final int START_VPN_PROFILE = 70;
    private VpnProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when no profile is found for the extra; nothing is started then.
        profile = ProfileManager.get(this, getIntent().getStringExtra(EXTRA_KEY));
        if (profile == null) {
            OmLogger.logger.error("No VPN profile " + getIntent().getStringExtra(EXTRA_KEY));
            finish();
            return;
        }
        // prepare returns null when this app already holds VPN consent, and otherwise the system
        // intent that asks for it.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, START_VPN_PROFILE);
        } else {
            // Calling the result handler directly keeps a single start path for both cases.
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A declined consent, or any other request code, only finishes.
        if (requestCode == START_VPN_PROFILE && resultCode == RESULT_OK) {
            Intent service = new Intent(this, OpenVPNService.class);
            service.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUUID().toString());
            startService(service);
        }
        finish();
    }
}
