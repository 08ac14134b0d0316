/*
 * Handles a button click in a NativeActionActivity dialog. Mode 0 calls onOpenAppClicked and any
 * other mode calls onErrorCancelClicked, each receiving the dialog and the clicked button index.
 */
package net.torsaria.mobile;

import android.content.DialogInterface;

public final class NativeActionClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final NativeActionActivity activity;

    public NativeActionClickListener(NativeActionActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                NativeActionActivity.onOpenAppClicked(activity, dialog, which);
                break;
            default:
                NativeActionActivity.onErrorCancelClicked(activity, dialog, which);
        }
    }
}
