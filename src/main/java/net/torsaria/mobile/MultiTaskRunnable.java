/*
 * Runs one of ten single-argument actions on an untyped target; mode decides both the action and
 * the type the target is cast to. Targets include a permission key string, services, a fold scrim,
 * a splash view, a listening ServerSocket, an accepted Socket and a Runnable to run tracked. The
 * caller must pair each mode with a target of the matching type, or run throws ClassCastException.
 */
package net.torsaria.mobile;

import android.window.SplashScreenView;

import java.net.ServerSocket;
import java.net.Socket;

public final class MultiTaskRunnable implements Runnable {
    public final int mode;
    public final Object target;

    public MultiTaskRunnable(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                AndroidBridge.cancelConnectPermission((String) target);
                break;
            case 1:
                AndroidUpdateDownloadService.runWatchdog((AndroidUpdateDownloadService) target);
                break;
            case 2:
                FoldScrim.onCoverTimeout((FoldScrim) target);
                break;
            case 3:
                ((SplashScreenView) target).remove();
                break;
            case 4:
                // Modes 4 and 5 split the socket work: the listening ServerSocket goes to
                // acceptLoop and one accepted Socket goes to serveClient.
                ProxyAutoConfig.acceptLoop((ServerSocket) target);
                break;
            case 5:
                ProxyAutoConfig.serveClient((Socket) target);
                break;
            case 6:
                TorsaRiaMobilePlugin$Companion$trackedExecutor$1.runTracked((Runnable) target);
                break;
            case 7:
                VpnProcessService.Companion.drainEventsOf((VpnProcessService.Companion) target);
                break;
            case 8:
                VpnProcessService.Companion.unbindWakeIfCurrent((VpnProcessService$Companion$scheduleUiRelease$1$runnable$1$connection$1) target);
                break;
            default:
                ((WebAuthenticationActivity.Companion) null).finishActivity((WebAuthenticationActivity) target);
        }
    }
}
