/*
 * Runs one of two NetworkHandoffDiagnostics tasks on the captured instance: mode 0 drains from the
 * handler, and any other mode runs the flush task.
 */
package net.torsaria.mobile;

public final class DiagnosticsTaskRunnable implements Runnable {
    public final int mode;
    public final NetworkHandoffDiagnostics diagnostics;

    public DiagnosticsTaskRunnable(NetworkHandoffDiagnostics diagnostics, int mode) {
        this.mode = mode;
        this.diagnostics = diagnostics;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                NetworkHandoffDiagnostics.drainFromHandler(diagnostics);
                break;
            default:
                NetworkHandoffDiagnostics.runFlushTask(diagnostics);
        }
    }
}
