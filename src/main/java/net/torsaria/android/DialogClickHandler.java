/*
 * Sends a dialog button click to one of four RustWebChromeClient handlers picked by kind. It
 * forwards the stored JsResult, the dialog and the clicked button index i unchanged.
 */
package net.torsaria.android;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult result;

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i) {
        // Kinds 0, 1 and 2 go to alert confirm, confirm positive and confirm negative. Every other
        // value is a prompt's positive button and needs a JsPromptResult, or the cast throws
        // ClassCastException.
        switch (this.kind) {
            case 0: {
                RustWebChromeClient.onAlertConfirm(this.result, dialogInterface, i);
            }
            break;
            case 1: {
                RustWebChromeClient.onConfirmPositive(this.result, dialogInterface, i);
            }
            break;
            case 2: {
                RustWebChromeClient.onConfirmNegative(this.result, dialogInterface, i);
            }
            break;
            default: {
                final JsPromptResult promptResult = (JsPromptResult) this.result;
                RustWebChromeClient.onPromptPositive(promptResult, dialogInterface, i);
            }
            break;
        }
    }

    public DialogClickHandler(final JsResult result, final int kind) {
        this.kind = kind;
        this.result = result;
    }
}
