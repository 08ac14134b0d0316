/*
 * Passes one ValueCallback2 result to a RustWebChromeClient static handler, picked by the integer
 * kind fixed at construction, so one class serves two callback shapes.
 */
package net.torsaria.android;

import result.ValueCallback2;
import result.ActivityResult;

import java.util.Map;

public final class ChromeCallbackTask implements ValueCallback2 {
    public final int kind;
    public final RustWebChromeClient client;

    @SuppressWarnings("unchecked")
    @Override
    public final void onResult(final Object output) {
        // Kind 0 expects a Map and calls onMapResult. Every other kind expects an ActivityResult,
        // so output of another type throws ClassCastException.
        switch (this.kind) {
            case 0: {
                final Map value = (Map) output;
                RustWebChromeClient.onMapResult(this.client, value);
            }
            break;
            default: {
                final ActivityResult result = (ActivityResult) output;
                RustWebChromeClient.onActivityResult(this.client, result);
            }
            break;
        }
    }

    public ChromeCallbackTask(final RustWebChromeClient client, final int kind) {
        this.kind = kind;
        this.client = client;
    }
}
