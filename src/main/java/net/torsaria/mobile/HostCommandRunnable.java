/*
 * Runs one parameterless static action selected by mode, so a single Runnable type covers status
 * dispatches, web-authentication cancellation, debounced game-mark work, keep-alive flushing, and
 * tile or notification refreshes. Tunnel, Samsung live-update and zapret status changes each have
 * two paths. Modes 0 to 2 go through the hostCommand helper, and modes 5, 3 and 6 post through
 * AndroidBridge.
 */
package net.torsaria.mobile;

public final class HostCommandRunnable implements Runnable {
    public final int mode;

    public HostCommandRunnable(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Modes 0 through 12 each name one action; 13 or any other value refreshes
        // TorsaRiaTileService.
        switch (mode) {
            case 0:
                AndroidBridge$hostCommand$1.dispatchTunnelStatusChanged();
                break;
            case 1:
                AndroidBridge$hostCommand$1.dispatchSamsungLiveUpdatesChanged();
                break;
            case 2:
                AndroidBridge$hostCommand$1.dispatchZapretStatusChanged();
                break;
            case 3:
                AndroidBridge.postSamsungLiveUpdatesChanged();
                break;
            case 4:
                AndroidBridge.cancelWebAuthentication();
                break;
            case 5:
                AndroidBridge.postTunnelStatusChanged();
                break;
            case 6:
                AndroidBridge.postZapretStatusChanged();
                break;
            case 7:
                GameMarks.runDebounced();
                break;
            case 8:
                GamingUiKeepAlive.flushChangedKinds();
                break;
            case 9:
                ((GamingVpnService.Companion) null).refreshAcceleratingNotification();
                break;
            case 10:
                ((GamingVpnService.Companion) null).refreshHintNotification();
                break;
            case 11:
                ((RouterInstallService.Companion) null).finishRunning();
                break;
            case 12:
                ((TorsaRiaRouterTileService.Companion) null).refreshTile();
                break;
            default:
                TorsaRiaTileService.Companion.refreshTile();
        }
    }
}
