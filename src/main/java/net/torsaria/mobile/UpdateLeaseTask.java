/*
 * Runs a step on an update-download lease through AndroidUpdateDownloadService.Companion: kind 0
 * expires the lease, and any other kind refreshes it.
 */
package net.torsaria.mobile;

public final class UpdateLeaseTask implements Runnable {
    public final int kind;
    public final AndroidUpdateDownloadService.Companion.Lease lease;

    public UpdateLeaseTask(AndroidUpdateDownloadService.Companion.Lease lease, int kind) {
        this.kind = kind;
        this.lease = lease;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AndroidUpdateDownloadService.Companion.expireLease(lease);
                return;
            default:
                AndroidUpdateDownloadService.Companion.refreshLease(lease);
                return;
        }
    }
}
