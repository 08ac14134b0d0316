/*
 * Handles a dialog button press for WifiSsidPermission. Kind 0 opens the app settings, and any
 * other kind runs the defer choice, each with the pending Invoke.
 */
package net.torsaria.mobile;

import android.content.DialogInterface;

import app.tauri.plugin.Invoke;

public final class WifiSsidDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final WifiSsidPermission permission;
    public final Invoke invoke;

    public WifiSsidDialogClickListener(WifiSsidPermission permission, Invoke invoke, int kind) {
        this.kind = kind;
        this.permission = permission;
        this.invoke = invoke;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The dialog and the button index are forwarded unchanged, so the handler sees which
        // button was pressed.
        switch (kind) {
            case 0:
                WifiSsidPermission.openAppSettings(this.permission, this.invoke, dialogInterface, i);
                return;
            default:
                WifiSsidPermission.onDeferClick(this.permission, this.invoke, dialogInterface, i);
                return;
        }
    }
}
