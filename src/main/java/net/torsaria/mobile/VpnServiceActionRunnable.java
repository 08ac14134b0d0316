/*
 * Runs one TorsaRiaVpnService action chosen by mode, so each service event can be posted as a
 * Runnable bound to the service. The events range from start and stop requests, reconnects and
 * network changes to watchdog and idle timeouts, sleep and wake, status publishing, config reload,
 * tunnel restart, cleanup and shutdown. Mode 0 is the only one that goes through a startGroup
 * helper, which republishes Tailscale later. Every other mode calls a static handler on
 * TorsaRiaVpnService with the service as its argument.
 */
package net.torsaria.mobile;

public final class VpnServiceActionRunnable implements Runnable {
    public final int mode;
    public final TorsaRiaVpnService service;

    public VpnServiceActionRunnable(TorsaRiaVpnService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        // Modes 0 to 14 each name one action; 15 or any other value falls to handleShutdown, so an
        // unexpected mode calls the shutdown handler rather than doing nothing.
        switch (mode) {
            case 0:
                TorsaRiaVpnService$startGroup$5.republishTailscaleLater(service);
                break;
            case 1:
                TorsaRiaVpnService.handleStopRequest(service);
                break;
            case 2:
                TorsaRiaVpnService.handleReconnect(service);
                break;
            case 3:
                TorsaRiaVpnService.handleNetworkChange(service);
                break;
            case 4:
                TorsaRiaVpnService.handleWatchdog(service);
                break;
            case 5:
                TorsaRiaVpnService.handleIdleTimeout(service);
                break;
            case 6:
                TorsaRiaVpnService.handleNotificationRefresh(service);
                break;
            case 7:
                TorsaRiaVpnService.handleStartRequest(service);
                break;
            case 8:
                TorsaRiaVpnService.handleSleep(service);
                break;
            case 9:
                TorsaRiaVpnService.handleWake(service);
                break;
            case 10:
                TorsaRiaVpnService.handleStatusPublish(service);
                break;
            case 11:
                TorsaRiaVpnService.handleConfigReload(service);
                break;
            case 12:
                TorsaRiaVpnService.handlePauseExpired(service);
                break;
            case 13:
                TorsaRiaVpnService.handleTunnelRestart(service);
                break;
            case 14:
                TorsaRiaVpnService.handleCleanup(service);
                break;
            default:
                TorsaRiaVpnService.handleShutdown(service);
                break;
        }
    }
}
