/*
 * Passes every dialog button click, with its dialog and button index, to
 * TorsaRiaMobilePlugin.ignoreDialogClick.
 */
package net.torsaria.mobile;

import android.content.DialogInterface;

public final class PluginDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        TorsaRiaMobilePlugin.ignoreDialogClick(dialogInterface, i);
    }
}
