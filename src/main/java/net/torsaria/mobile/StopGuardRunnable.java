/*
 * Runs one AndroidStopGuard step for a lease: mode 0 handles its deadline, mode 1 persists its
 * marker, and any other mode releases it.
 */
package net.torsaria.mobile;

public final class StopGuardRunnable implements Runnable {
    public final int mode;
    public final AndroidStopGuard.Lease lease;

    public StopGuardRunnable(AndroidStopGuard.Lease lease, int mode) {
        this.mode = mode;
        this.lease = lease;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                AndroidStopGuard.onDeadline(lease);
                break;
            case 1:
                AndroidStopGuard.persistMarker(lease);
                break;
            default:
                AndroidStopGuard.releaseLease(lease);
        }
    }
}
