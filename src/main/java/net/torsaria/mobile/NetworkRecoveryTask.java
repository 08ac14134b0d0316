/*
 * Carries a service, a recovery object and a time value so a recovery step can be posted and run
 * later. All three are passed unchanged to the chosen TorsaRiaVpnService static method.
 */
package net.torsaria.mobile;

// Runs one of two network recovery steps on the service, chosen by branch.
public final class NetworkRecoveryTask implements Runnable {
    public final int branch;
    public final TorsaRiaVpnService service;
    public final TorsaRiaVpnService.NetworkRecovery recovery;
    /**
     * Passed as-is to the step. run reads no clock, so the step gets the value captured at
     * construction.
     */
    public final long time;

    public NetworkRecoveryTask(TorsaRiaVpnService service, TorsaRiaVpnService.NetworkRecovery recovery, long time, int branch) {
        this.branch = branch;
        this.service = service;
        this.recovery = recovery;
        this.time = time;
    }

    @Override
    public final void run() {
        switch (this.branch) {
            case 0:
                TorsaRiaVpnService.NetworkRecovery networkRecovery = this.recovery;
                long startTime = this.time;
                TorsaRiaVpnService.runRecovery(this.service, networkRecovery, startTime);
                return;
        }
        TorsaRiaVpnService.NetworkRecovery recovery = this.recovery;
        long time = this.time;
        TorsaRiaVpnService.finishRecovery(this.service, recovery, time);
    }
}
