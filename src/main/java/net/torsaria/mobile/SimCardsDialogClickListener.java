/*
 * Handles a dialog button press for SimCardsPermission. Kind 0 opens the app settings, and any
 * other kind finishes the pending Invoke from the dialog button.
 */
package net.torsaria.mobile;

import android.content.DialogInterface;

import app.tauri.plugin.Invoke;

public final class SimCardsDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final SimCardsPermission permission;
    public final Invoke invoke;

    public SimCardsDialogClickListener(SimCardsPermission permission, Invoke invoke, int kind) {
        this.kind = kind;
        this.permission = permission;
        this.invoke = invoke;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The dialog and the pressed button index are forwarded as received, so the handler sees
        // which button was pressed.
        switch (kind) {
            case 0:
                SimCardsPermission.openAppSettings(this.permission, this.invoke, dialogInterface, i);
                return;
            default:
                SimCardsPermission.finishFromDialogButton(this.permission, this.invoke, dialogInterface, i);
                return;
        }
    }
}
