/*
 * Stands in for the system side of the app. One OpenVPNService is created up front, and the
 * constructor makes bindService to that service's component return the service's own binder.
 * performStarts drains the activity and service starts that Robolectric queued. runUntil repeats
 * idling the main looper and draining starts until a condition holds.
 */
package com.pribebex.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;

import com.pribebex.afin_tunnel.AfinLaunchVPN;

import de.blinkt.openvpn.core.OpenVPNService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Android's part under Robolectric: it creates the OpenVPN service and hands its binder to
 * bindService, and performs the activity and service starts that the app asks for.
 */
class RobolectricHost {
    final Application application = RuntimeEnvironment.getApplication();
    final OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();

    RobolectricHost() {
        // The binder handed out is whatever the service returns from onBind for a null intent.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, OpenVPNService.class), service.onBind(null));
    }

    /**
     * The user accepts the VPN consent that AfinLaunchVPN asks for.
     */
    void performStarts() {
        // Holds the AfinLaunchVPN built most recently in this drain; later queued activity intents
        // are treated as its consent requests.
        AfinLaunchVPN launcher = null;
        for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && AfinLaunchVPN.class.getName().equals(intent.getComponent().getClassName())) {
                launcher = Robolectric.buildActivity(AfinLaunchVPN.class, intent).setup().get();
            } else if (launcher != null && VpnService.prepare(launcher) != null) {
                shadowOf(launcher).receiveResult(intent, Activity.RESULT_OK, null);
            }
        }
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            // Every queued service start goes to the same service instance, always with flags 0
            // and start id 1.
            service.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Runs the main looper and the starts until the condition holds, for at most ten seconds.
     */
    boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10000 ms with a 20 ms sleep per round, so there are about 500 rounds at
        // most. The condition is checked after each looper idle and drain, and a true check
        // returns at once.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            performStarts();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
