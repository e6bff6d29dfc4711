/*
 * Wraps Android runtime permission requests for one activity. Integer request types map to
 * platform permission strings, which are requested through ActivityCompat and marked as asked in
 * private preferences once a result arrives. If a permission is denied and the system will no
 * longer prompt, a PermissionDialog appears and can open this app's settings page. Calls must come
 * in order: requestPermission sets permissionType and permission, and the activity must pass its
 * result to onRequestPermissionsResult on the same instance, because the preference flag and the
 * dialog both read those fields. Outcomes reach the caller through PermissionCallBacks.
 */
package com.pribebex.afn_utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.app.project_afin.R;

public class AfinExperimentPermissionClass {

    private static final String TAG = AfinExperimentPermissionClass.class.getName();
    /**
     * Name of the private preferences file that holds one asked-before flag per permission type.
     */
    private static final String PERMISSION_PREFERENCES = "permission_preferences";
    private static final String PREFERENCES_PERMISSION_PHONE_STATUS = "permission_phone_status";
    /**
     * Read and write contacts both use this key, so asking for either one marks both as asked.
     */
    private static final String PREFERENCES_PERMISSION_PHONE_CONTACT = "permission_phone_contact";
    private static final String PREFERENCES_PERMISSION_FINE_LOCATION = "permission_phone_location";
    private static final String PREFERENCES_PERMISSION_WRITE_EXTERNAL_STORAGE = "permission_phone_write_external_storage";
    private static final String PREFERENCES_PERMISSION_RECORD_AUDIO = "permission_phone_write_record_audio";
    private static final String PREFERENCES_PERMISSION_CAMERA = "permission_phone_camera";
    private static final String PREFERENCES_PERMISSION_INTERNET = "permission_phone_internet";
    /**
     * Request types accepted by the methods here; the same number is passed as the request code to
     * requestPermissions and comes back in onRequestPermissionsResult and the callbacks.
     */
    public static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;
    public static final int PERMISSIONS_REQUEST_READ_CONTACT = 2;
    public static final int PERMISSIONS_REQUEST_WRITE_CONTACT = 3;
    public static final int PERMISSIONS_REQUEST_FINE_LOCATION = 4;
    public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 6;
    public static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 7;
    public static final int PERMISSIONS_REQUEST_CAMERA = 8;
    public static final int PERMISSION_REQUEST_INTERNET = 9;

    /**
     * Permission string last resolved by checkPermission or requestPermission;
     * onRequestPermissionsResult reads this field rather than its permissions argument.
     */
    String permission;
    Activity activity;
    /**
     * The dialog shown last, kept so closeDialogIfOpen and the button listeners can dismiss it.
     */
    PermissionDialog dialog = null;
    /**
     * Set only by requestPermission; selects which preference key, message and request code the
     * later steps use.
     */
    private int permissionType;
    /**
     * May be null; each call on it is guarded.
     */
    PermissionCallBacks permissionCallBacks;

    public AfinExperimentPermissionClass(Activity activity, PermissionCallBacks
            permissionCallBacks) {
        this.activity = activity;
        this.permissionCallBacks = permissionCallBacks;
    }

    /**
     * Maps the type to its permission string, stores it in the shared field, and asks the platform
     * whether it is granted; an unknown type keeps whatever string was resolved last.
     */
    public boolean checkPermission(int permissionType) {
        switch (permissionType) {
            case PERMISSIONS_REQUEST_READ_PHONE_STATE:
                permission = Manifest.permission.READ_PHONE_STATE;
                break;
            case PERMISSIONS_REQUEST_READ_CONTACT:
                permission = Manifest.permission.READ_CONTACTS;
                break;
            case PERMISSIONS_REQUEST_FINE_LOCATION:
                permission = Manifest.permission.ACCESS_FINE_LOCATION;
                break;
            case PERMISSIONS_REQUEST_WRITE_CONTACT:
                permission = Manifest.permission.WRITE_CONTACTS;
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                permission = Manifest.permission.RECORD_AUDIO;
                break;
            case PERMISSIONS_REQUEST_CAMERA:
                permission = Manifest.permission.CAMERA;
                break;
            case PERMISSION_REQUEST_INTERNET:
                permission = Manifest.permission.INTERNET;
                break;
            default:

                break;
        }
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(int permissionType) {
        // Recorded first, because the preference and dialog steps that follow key off this field.
        this.permissionType = permissionType;
        switch (permissionType) {
            case PERMISSIONS_REQUEST_READ_PHONE_STATE:
                permission = Manifest.permission.READ_PHONE_STATE;
                break;
            case PERMISSIONS_REQUEST_READ_CONTACT:
                permission = Manifest.permission.READ_CONTACTS;
                break;
            case PERMISSIONS_REQUEST_FINE_LOCATION:
                permission = Manifest.permission.ACCESS_FINE_LOCATION;
                break;
            case PERMISSIONS_REQUEST_WRITE_CONTACT:
                permission = Manifest.permission.WRITE_CONTACTS;
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                permission = Manifest.permission.RECORD_AUDIO;
                break;
            case PERMISSIONS_REQUEST_CAMERA:
                permission = Manifest.permission.CAMERA;
                break;
            case PERMISSION_REQUEST_INTERNET:
                permission = Manifest.permission.INTERNET;
                break;
            default:
                break;
        }
        // A true rationale means the user denied before without blocking further prompts, so the
        // system prompt is shown again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, this
                    .permissionType);
        } else if (isPermissionAsked()) {
            showAppSettingsDialog();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, this
                    .permissionType);
        }
    }

    /**
     * Stores the flag under the key for the current permissionType; an unknown type writes nothing
     * but still saves the editor.
     */
    private void savePermissionAsked(boolean flag) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences
                (PERMISSION_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        switch (permissionType) {
            case PERMISSIONS_REQUEST_READ_PHONE_STATE:
                editor.putBoolean(PREFERENCES_PERMISSION_PHONE_STATUS, flag);
                break;
            case PERMISSIONS_REQUEST_WRITE_CONTACT:
                editor.putBoolean(PREFERENCES_PERMISSION_PHONE_CONTACT, flag);
                break;
            case PERMISSIONS_REQUEST_READ_CONTACT:
                editor.putBoolean(PREFERENCES_PERMISSION_PHONE_CONTACT, flag);
                break;
            case PERMISSIONS_REQUEST_FINE_LOCATION:
                editor.putBoolean(PREFERENCES_PERMISSION_FINE_LOCATION, flag);
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                editor.putBoolean(PREFERENCES_PERMISSION_WRITE_EXTERNAL_STORAGE, flag);
                break;
            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                editor.putBoolean(PREFERENCES_PERMISSION_RECORD_AUDIO, flag);
                break;
            case PERMISSIONS_REQUEST_CAMERA:
                editor.putBoolean(PREFERENCES_PERMISSION_CAMERA, flag);
                break;
            case PERMISSION_REQUEST_INTERNET:
                editor.putBoolean(PREFERENCES_PERMISSION_INTERNET, flag);
                break;
            default:
                break;
        }
        editor.apply();
        editor.commit();
    }

    public void showAppSettingsDialog() {
        // Closes any earlier dialog so the dialog field tracks only one at a time.
        closeDialogIfOpen();
        String message = null;
        int requestCode = 0;
        switch (permissionType) {
            case PERMISSIONS_REQUEST_READ_PHONE_STATE:
                requestCode = PERMISSIONS_REQUEST_READ_PHONE_STATE;
                message = activity.getString(R.string.msg_allow_status_permission);
                break;
            case PERMISSIONS_REQUEST_READ_CONTACT:
                requestCode = PERMISSIONS_REQUEST_READ_CONTACT;
                message = activity.getString(R.string.msg_allow_read_contact_permission);
                break;
            case PERMISSIONS_REQUEST_FINE_LOCATION:
                requestCode = PERMISSIONS_REQUEST_FINE_LOCATION;
                message = activity.getString(R.string.msg_allow_location_permission);
                break;
            case PERMISSIONS_REQUEST_WRITE_CONTACT:
                requestCode = PERMISSIONS_REQUEST_WRITE_CONTACT;
                message = activity.getString(R.string.msg_allow_write_contact_permission);
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                requestCode = PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE;
                message = activity.getString(R.string.msg_allow_write_external_storage_permission);
                break;
            case PERMISSIONS_REQUEST_CAMERA:
                requestCode = PERMISSIONS_REQUEST_CAMERA;
                message = activity.getString(R.string.msg_allow_camera_permission);
                break;
            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                requestCode = PERMISSIONS_REQUEST_RECORD_AUDIO;
                message = activity.getString(R.string.msg_allow_record_audio_permission);
                break;
            case PERMISSION_REQUEST_INTERNET:
                requestCode = PERMISSION_REQUEST_INTERNET;
                message = activity.getString(R.string.msg_allow_internet_permission);
                break;
            // An unknown type leaves the message null and the request code 0.
            default:
                break;
        }
        dialog = new PermissionDialog(activity, message, requestCode);
        // Tells the caller first, then opens this app's details page in system settings.
        dialog.setYesClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissionCallBacks != null) {
                    permissionCallBacks.onDialogYesButtonIsClicked();
                }
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The package URI selects this app's own settings page.
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                // These flags start settings as a separate task that leaves no history and no
                // recent-apps entry.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                activity.startActivity(intent);
                // Dismisses only while the activity is alive, so the window of an activity being
                // torn down is not touched.
                if (!activity.isFinishing()) {
                    dialog.dismiss();
                }
            }
        });
        // Anonymous listeners can capture only effectively final locals, hence the copy.
        final int finalRequestCode = requestCode;
        dialog.setNoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses, then reports the denial with the request code chosen above.
                if (!activity.isFinishing()) {
                    dialog.dismiss();
                }
                if (permissionCallBacks != null) {
                    permissionCallBacks.onPermissionDeny(finalRequestCode);
                }
            }
        });
        dialog.show();
    }

    /**
     * Reads the flag for permissionType; it is false when nothing was saved or the type is
     * unknown.
     */
    private boolean isPermissionAsked() {

        SharedPreferences sharedPreferences = activity.getSharedPreferences
                (PERMISSION_PREFERENCES, Context.MODE_PRIVATE);
        boolean flag = false;
        switch (permissionType) {
            case PERMISSIONS_REQUEST_READ_PHONE_STATE:
                flag = sharedPreferences.getBoolean(PREFERENCES_PERMISSION_PHONE_STATUS, false);
                break;
            case PERMISSIONS_REQUEST_WRITE_CONTACT:
                flag = sharedPreferences.getBoolean(PREFERENCES_PERMISSION_PHONE_CONTACT, false);
                break;
            case PERMISSIONS_REQUEST_READ_CONTACT:
                flag = sharedPreferences.getBoolean(PREFERENCES_PERMISSION_PHONE_CONTACT, false);
                break;
            case PERMISSIONS_REQUEST_FINE_LOCATION:
                flag = sharedPreferences.getBoolean(PREFERENCES_PERMISSION_FINE_LOCATION, false);
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                flag = sharedPreferences.getBoolean(PREFERENCES_PERMISSION_WRITE_EXTERNAL_STORAGE, false);
                break;
            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                flag = sharedPreferences.getBoolean(PREFERENCES_PERMISSION_RECORD_AUDIO, false);
                break;
            case PERMISSIONS_REQUEST_CAMERA:
                flag = sharedPreferences.getBoolean(PREFERENCES_PERMISSION_CAMERA, false);
                break;
            case PERMISSION_REQUEST_INTERNET:
                flag = sharedPreferences.getBoolean(PREFERENCES_PERMISSION_INTERNET, false);
                break;
            default:
                break;
        }
        return flag;
    }

    /**
     * Must be forwarded from the activity's own permission result; only the first grant result is
     * read, and an empty array changes nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Marks the type as asked so a later request can tell a repeat from a first prompt.
            savePermissionAsked(true);
            if (permissionCallBacks != null) {
                permissionCallBacks.onPermissionAllowed(requestCode);
            }
        } else if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            savePermissionAsked(true);
            // After a denial, a false rationale means further prompts are blocked, so the settings
            // dialog replaces the deny callback.
            if (!activity.shouldShowRequestPermissionRationale(permission)) {
                showAppSettingsDialog();
            } else if (permissionCallBacks != null) {
                permissionCallBacks.onPermissionDeny(requestCode);
            }
        }
    }

    /**
     * Dismisses only when the activity is still running and a dialog exists and is showing;
     * otherwise nothing happens.
     */
    public void closeDialogIfOpen() {
        if (!activity.isFinishing()) {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Implemented by the caller to learn outcomes; each requestCode is the request-type number
     * resolved above.
     */
    public interface PermissionCallBacks {
        void onPermissionAllowed(int requestCode);

        void onPermissionDeny(int requestCode);

        void onDialogYesButtonIsClicked();

        void onDialogNoButtonIsClicked();
    }
}
