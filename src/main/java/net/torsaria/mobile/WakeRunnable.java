/*
 * Closes a VpnProcessService host-call wake later: mode 0 calls closeWake, and any other mode
 * calls closeWakeFor, each with the captured wake.
 */
package net.torsaria.mobile;

public final class WakeRunnable implements Runnable {
    public final int mode;
    public final VpnProcessService.Companion.HostCallWake wake;

    public WakeRunnable(VpnProcessService.Companion.HostCallWake wake, int mode) {
        this.mode = mode;
        this.wake = wake;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                VpnProcessService.Companion.closeWake(wake);
                break;
            default:
                VpnProcessService.Companion.closeWakeFor(wake);
        }
    }
}
