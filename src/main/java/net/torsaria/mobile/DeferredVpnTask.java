/*
 * Holds a target and two long values for a delayed step. Kind 0 finishes a scheduled release on a
 * VpnProcessService host, and any other kind restarts a GamingVpnService.
 */
package net.torsaria.mobile;

public final class DeferredVpnTask implements Runnable {
    public final int kind;
    public final Object target;
    /**
     * Both values are passed on in stored order; the called method decides what they mean.
     */
    public final long firstValue;
    public final long secondValue;

    public DeferredVpnTask(Object target, long firstValue, long secondValue, int kind) {
        this.kind = kind;
        this.target = target;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                VpnProcessService.Companion.finishScheduledRelease((VpnProcessService.Companion.Host) this.target, this.firstValue, this.secondValue);
                return;
            default:
                GamingVpnService.runRestartOnNewNetwork((GamingVpnService) this.target, this.firstValue, this.secondValue);
                return;
        }
    }
}
