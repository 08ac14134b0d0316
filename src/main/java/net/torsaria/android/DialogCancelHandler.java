/*
 * Sends a dialog cancel to the RustWebChromeClient handler for the JavaScript dialog type named by
 * kind. It passes along the JsResult held since construction and the dialog that was cancelled.
 */
package net.torsaria.android;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class DialogCancelHandler implements DialogInterface.OnCancelListener {
    public final int kind;
    public final JsResult result;

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        // Kind 0 is handled as an alert and 1 as a confirm. Any other value is handled as a
        // prompt, and the cast throws ClassCastException unless the stored result is a
        // JsPromptResult.
        switch (this.kind) {
            case 0: {
                RustWebChromeClient.onAlertCancel(this.result, dialogInterface);
            }
            break;
            case 1: {
                RustWebChromeClient.onConfirmCancel(this.result, dialogInterface);
            }
            break;
            default: {
                final JsPromptResult promptResult = (JsPromptResult) this.result;
                RustWebChromeClient.onPromptCancel(promptResult, dialogInterface);
            }
            break;
        }
    }

    public DialogCancelHandler(final JsResult result, final int kind) {
        this.kind = kind;
        this.result = result;
    }
}
