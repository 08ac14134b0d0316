/*
 * Runnable that holds a VPN service, a boot-start value and a step index. When run, it calls one
 * of four static TorsaRiaVpnService boot-start methods, passing the service and boot-start value
 * through.
 */
package net.torsaria.mobile;

public final class ServiceStepRunnable implements Runnable {

    public final int step;

    public final TorsaRiaVpnService service;
    public final TorsaRiaVpnService.BootStart bootStart;

    public ServiceStepRunnable(TorsaRiaVpnService torsaRiaVpnService, TorsaRiaVpnService.BootStart bootStart, int i) {
        this.step = i;
        this.service = torsaRiaVpnService;
        this.bootStart = bootStart;
    }

    // Dispatches to the service step selected by the constructor index.
    @Override
    public final void run() {
        switch (step) {
            case 0:
                TorsaRiaVpnService.handleBootStart(service, bootStart);
                return;
            case 1:
                TorsaRiaVpnService.continueBootStart(service, bootStart);
                return;
            case 2:
                TorsaRiaVpnService.applyBootStart(service, bootStart);
                return;
            // Every index other than 0, 1 and 2, negative ones included, lands here and runs
            // completeBootStart.
            default:
                TorsaRiaVpnService.completeBootStart(service, bootStart);
                return;
        }
    }
}
