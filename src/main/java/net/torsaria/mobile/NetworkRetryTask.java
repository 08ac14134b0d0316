/*
 * Lets a TorsaRiaVpnService and a long be posted as a Runnable. run picks one of eight static
 * service methods by branch and passes the long first and the service second. The fields are
 * final, so each run repeats the same call with the same long.
 */
package net.torsaria.mobile;

// Passes a captured long to one of several service callbacks, chosen by branch.
public final class NetworkRetryTask implements Runnable {
    public final int branch;
    public final long longArg;
    public final TorsaRiaVpnService service;

    public NetworkRetryTask(TorsaRiaVpnService service, long longArg, int branch) {
        this.branch = branch;
        this.service = service;
        this.longArg = longArg;
    }

    /**
     * Fixes branch to 1, so it matches the first constructor called with branch 1. For example,
     * new NetworkRetryTask(7L, s) and new NetworkRetryTask(s, 7L, 1) both run checkNetworkAt(7,
     * s).
     */
    public NetworkRetryTask(long longArg, TorsaRiaVpnService service) {
        this.branch = 1;
        this.longArg = longArg;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.branch) {
            case 0:
                TorsaRiaVpnService torsaRiaVpnService = this.service;
                TorsaRiaVpnService.retryNetworkAt(this.longArg, torsaRiaVpnService);
                return;
            case 1:
                TorsaRiaVpnService.checkNetworkAt(this.longArg, this.service);
                return;
            case 2:
                TorsaRiaVpnService refreshService = this.service;
                TorsaRiaVpnService.refreshNetworkAt(this.longArg, refreshService);
                return;
            case 3:
                TorsaRiaVpnService probeService = this.service;
                TorsaRiaVpnService.probeNetworkAt(this.longArg, probeService);
                return;
            case 4:
                TorsaRiaVpnService reconnectService = this.service;
                TorsaRiaVpnService.reconnectAt(this.longArg, reconnectService);
                return;
            case 5:
                TorsaRiaVpnService restartService = this.service;
                TorsaRiaVpnService.restartTunnelAt(this.longArg, restartService);
                return;
            case 6:
                TorsaRiaVpnService resumeService = this.service;
                TorsaRiaVpnService.resumeAt(this.longArg, resumeService);
                return;
        }
        // Branch 7 and any value outside 0 to 6 end up here.
        TorsaRiaVpnService finishService = this.service;
        TorsaRiaVpnService.finishRetryAt(this.longArg, finishService);
    }
}
