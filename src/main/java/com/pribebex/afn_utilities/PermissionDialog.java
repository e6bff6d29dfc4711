/*
 * Shows the message with yes and no buttons and passes their clicks to listeners that the caller
 * supplies. The setters must run before the dialog is first shown: onCreate attaches whatever
 * listeners are set at that moment, and a later call does not reach the buttons.
 */
package com.pribebex.afn_utilities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.app.project_afin.R;

/**
 * Asks the user to open the app's settings to allow a permission: the message with a yes and a
 * no button. requestCode tells which permission it is about.
 */
public class PermissionDialog extends Dialog {
    private final String message;
    private final int requestCode;
    private View.OnClickListener yesClickListener;
    private View.OnClickListener noClickListener;

    public PermissionDialog(Activity activity, String message, int requestCode) {
        super(activity);
        this.message = message;
        this.requestCode = requestCode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_permission);
        ((TextView) findViewById(R.id.permission_message)).setText(message);
        // A null listener leaves its button with no action, and neither button dismisses the
        // dialog by itself.
        findViewById(R.id.permission_yes).setOnClickListener(yesClickListener);
        findViewById(R.id.permission_no).setOnClickListener(noClickListener);
    }

    public void setYesClickListener(View.OnClickListener listener) {
        yesClickListener = listener;
    }

    public void setNoClickListener(View.OnClickListener listener) {
        noClickListener = listener;
    }
}
