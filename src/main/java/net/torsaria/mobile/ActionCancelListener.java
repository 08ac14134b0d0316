/*
 * Routes a dialog's cancel event to one of two activity handlers chosen by the mode fixed at
 * construction: mode 0 goes to the NativeActionActivity handler and any other value to the
 * NotificationConfigActivity handler, so the activity passed in must match that mode's cast.
 */
package net.torsaria.mobile;

import android.app.Activity;
import android.content.DialogInterface;

public final class ActionCancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final Activity activity;

    public ActionCancelListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (mode) {
            case 0:
                NativeActionActivity.onErrorDismissed((NativeActionActivity) activity, dialog);
                break;
            default:
                NotificationConfigActivity.onDialogDismissed((NotificationConfigActivity) activity, dialog);
        }
    }
}
