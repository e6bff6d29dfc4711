/*
 * Drives AfinExperimentPermissionClass on a plain Robolectric activity and records every callback
 * as a string in calls, so each test can assert both the callbacks and their order. A first
 * request goes to the system. A denial without rationale shows a PermissionDialog with the camera
 * message: its No button reports a denial, and its Yes button opens the app's settings page. A
 * denial with rationale only reports the denial, and the next request goes to the system again.
 */
package com.pribebex.afn_utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import com.app.project_afin.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AfinExperimentPermissionClassTest {
    private static final int CAMERA = AfinExperimentPermissionClass.PERMISSIONS_REQUEST_CAMERA;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Entries are "allowed <code>", "deny <code>", "yes" and "no", appended in the order the
     * callbacks fire.
     */
    private final List<String> calls = new ArrayList<>();
    private final AfinExperimentPermissionClass permissions = new AfinExperimentPermissionClass(activity,
            new AfinExperimentPermissionClass.PermissionCallBacks() {
                public void onPermissionAllowed(int requestCode) {
                    calls.add("allowed " + requestCode);
                }

                public void onPermissionDeny(int requestCode) {
                    calls.add("deny " + requestCode);
                }

                public void onDialogYesButtonIsClicked() {
                    calls.add("yes");
                }

                public void onDialogNoButtonIsClicked() {
                    calls.add("no");
                }
            });

    /**
     * Asserts that the latest dialog is showing and carries the camera permission message, then
     * returns it; the cast fails if the latest dialog is of another type.
     */
    private PermissionDialog settingsDialog() {
        PermissionDialog dialog = (PermissionDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.msg_allow_camera_permission),
                ((TextView) dialog.findViewById(R.id.permission_message)).getText().toString());
        return dialog;
    }

    @Test
    public void firstRequestAsksAndGrantIsReported() {
        permissions.requestPermission(CAMERA);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The grant is also made in the shadow application, because the result callback alone does
        // not change what checkPermission later sees.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        permissions.onRequestPermissionsResult(CAMERA, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("allowed " + CAMERA), calls);
        assertTrue(permissions.checkPermission(CAMERA));
    }

    /**
     * Simulates the system answering the camera request with a denial; no rationale is set unless
     * a test sets one.
     */
    private void requestAndDeny() {
        permissions.requestPermission(CAMERA);
        permissions.onRequestPermissionsResult(CAMERA, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void blockedDenialOffersSettingsWhoseNoButtonDenies() {
        requestAndDeny();
        // The settings dialog is already up right after the denial result, before any further
        // request.
        PermissionDialog dialog = settingsDialog();
        dialog.findViewById(R.id.permission_no).performClick();
        assertFalse(dialog.isShowing());
        // Only the deny entry is recorded, so the No button reports through onPermissionDeny and
        // not through onDialogNoButtonIsClicked.
        assertEquals(List.of("deny " + CAMERA), calls);
        assertFalse(permissions.checkPermission(CAMERA));
    }

    @Test
    public void cameraAnswerLeavesInternetUnasked() {
        requestAndDeny();
        // After the camera request has been answered, a request with the internet code still
        // reaches the system under its own code.
        permissions.requestPermission(AfinExperimentPermissionClass.PERMISSION_REQUEST_INTERNET);
        assertEquals(AfinExperimentPermissionClass.PERMISSION_REQUEST_INTERNET,
                shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void askedPermissionOpensSettingsDialogWhoseYesButtonOpensAppSettings() {
        requestAndDeny();
        settingsDialog().findViewById(R.id.permission_no).performClick();
        // Asking again for the camera after a blocked denial shows the settings dialog instead of
        // asking the system.
        permissions.requestPermission(CAMERA);
        PermissionDialog dialog = settingsDialog();
        dialog.findViewById(R.id.permission_yes).performClick();
        // Yes starts the application details settings screen for this package, with data
        // "package:<package name>", closes the dialog and appends "yes" after the earlier deny.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertFalse(dialog.isShowing());
        assertEquals(List.of("deny " + CAMERA, "yes"), calls);
    }

    @Test
    public void denialWithRationaleIsReportedAndAskedAgain() {
        // With rationale to be shown for the camera, a denial counts as a plain refusal rather
        // than a blocked one.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        requestAndDeny();
        assertEquals(List.of("deny " + CAMERA), calls);
        // Robolectric clears the latest dialog between tests, so null means no dialog was shown in
        // this test.
        assertEquals(null, ShadowDialog.getLatestDialog());
        permissions.requestPermission(CAMERA);
        assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
