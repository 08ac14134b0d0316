/*
 * Forwards one result callback to an AndroidUiHost handler chosen by mode, casting the untyped
 * result to the type that handler takes. Mode 0 goes to onActivityResult, 1 and 3 pass a Boolean
 * for notification and phone-state results, and 2 passes a Map for location.
 */
package net.torsaria.mobile;

import d.b_2;

import java.util.Map;

public final class HostCallbackListener implements b_2 {
    public final int mode;
    public final AndroidUiHost host;

    public HostCallbackListener(AndroidUiHost host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void b(Object result) {
        // Any mode above 2 reaches onPhoneStateResult, so a wrong mode casts the result to
        // Boolean.
        switch (mode) {
            case 0:
                AndroidUiHost.onActivityResult(host, (d.a) result);
                break;
            case 1:
                AndroidUiHost.onNotificationResult(host, (Boolean) result);
                break;
            case 2:
                AndroidUiHost.onLocationResult(host, (Map) result);
                break;
            default:
                AndroidUiHost.onPhoneStateResult(host, (Boolean) result);
        }
    }
}
