/*
 * Releases wakes relative to one VpnProcessService host: mode 0 releases those owned by the host,
 * and any other mode releases those except the host's.
 */
package net.torsaria.mobile;

public final class HostTaskRunnable implements Runnable {
    public final int mode;
    public final VpnProcessService.Companion.Host host;

    public HostTaskRunnable(VpnProcessService.Companion.Host host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                VpnProcessService.Companion.releaseWakesOwnedBy(host);
                break;
            default:
                VpnProcessService.Companion.releaseWakesExcept(host);
        }
    }
}
