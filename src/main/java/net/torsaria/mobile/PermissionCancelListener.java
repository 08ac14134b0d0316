/*
 * When a dialog is cancelled, hands the target, the pending Invoke and the dialog to a permission
 * helper: SimCardsPermission for kind 0, and WifiSsidPermission for any other kind.
 */
package net.torsaria.mobile;

import android.content.DialogInterface;

import app.tauri.plugin.Invoke;

public final class PermissionCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object target;
    public final Invoke invoke;

    public PermissionCancelListener(Object target, Invoke invoke, int kind) {
        this.kind = kind;
        this.target = target;
        this.invoke = invoke;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // target is cast only at cancel time, so a target of the wrong type for its kind throws
        // only when the dialog is cancelled.
        switch (kind) {
            case 0:
                SimCardsPermission.finishOnDialogDismiss((SimCardsPermission) this.target, this.invoke, dialogInterface);
                return;
            default:
                WifiSsidPermission.onSettingsCancel((WifiSsidPermission) this.target, this.invoke, dialogInterface);
                return;
        }
    }
}
