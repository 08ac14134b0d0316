/*
 * Carries an untyped payload and a timestamp to one of two timed callbacks. In mode 0 the payload
 * is a VpnProcessService host whose UI release is cancelled for that time. In other modes it is a
 * Context passed to a GamingAutoStart tick.
 */
package net.torsaria.mobile;

import android.content.Context;

public final class HostWakeRunnable implements Runnable {
    public final int mode;
    public final Object payload;
    public final long timeMillis;

    public HostWakeRunnable(Object payload, long timeMillis, int mode) {
        this.mode = mode;
        this.payload = payload;
        this.timeMillis = timeMillis;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                VpnProcessService.Companion.cancelUiReleaseFor(
                        (VpnProcessService.Companion.Host) payload,
                        timeMillis
                );
                break;
            default:
                GamingAutoStart.tick((Context) payload, timeMillis);
        }
    }
}
