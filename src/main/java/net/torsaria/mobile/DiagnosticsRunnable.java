/*
 * Defers one of two timed calls. Mode 0 runs a sample check on NetworkHandoffDiagnostics with its
 * State, and mode 1 replays an insets start for the plugin on a WebView. Each constructor fixes
 * the mode, and the timestamp is passed to the callee unchanged.
 */
package net.torsaria.mobile;

import android.webkit.WebView;

public final class DiagnosticsRunnable implements Runnable {
    public final int mode;
    public final long timeMillis;
    public final Object owner;
    /**
     * Despite its name, this holds the NetworkHandoffDiagnostics.State in mode 0 and the WebView
     * in mode 1.
     */
    public final Object webView;

    public DiagnosticsRunnable(NetworkHandoffDiagnostics owner, NetworkHandoffDiagnostics.State webView, long timeMillis) {
        this.mode = 0;
        this.owner = owner;
        this.webView = webView;
        this.timeMillis = timeMillis;
    }

    public DiagnosticsRunnable(long timeMillis, TorsaRiaMobilePlugin owner, WebView webView) {
        this.mode = 1;
        this.timeMillis = timeMillis;
        this.owner = owner;
        this.webView = webView;
    }

    @Override
    public final void run() {
        // Mode is set only by the two constructors, so only 0 and 1 occur, and every value other
        // than 0 takes the plugin branch.
        switch (mode) {
            case 0:
                NetworkHandoffDiagnostics.runSampleCheck(
                        (NetworkHandoffDiagnostics) owner,
                        (NetworkHandoffDiagnostics.State) webView,
                        timeMillis
                );
                break;
            default:
                TorsaRiaMobilePlugin.replayInsetsStart(
                        timeMillis,
                        (TorsaRiaMobilePlugin) owner,
                        (WebView) webView
                );
        }
    }
}
