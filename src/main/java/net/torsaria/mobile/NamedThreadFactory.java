/*
 * Supplies threads for fourteen executors from one ThreadFactory type, with mode choosing which
 * owning class builds the thread. Each branch delegates to a static factory on that class, such as
 * the watchdog or persistence thread of AndroidStopGuard, the ConfigFailover probe thread, or the
 * WearBridge publisher and command threads. Each of those methods decides how its thread is set
 * up.
 */
package net.torsaria.mobile;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int mode;

    public NamedThreadFactory(int mode) {
        this.mode = mode;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // Modes 0 to 12 map one to one onto factories; 13 or any other value yields a WearBridge
        // command thread.
        switch (mode) {
            case 0:
                return AndroidStopGuard.newWatchdogThread(runnable);
            case 1:
                return AndroidStopGuard.newPersistenceThread(runnable);
            case 2:
                return AutomationActionActivity.newWorkerThread(runnable);
            case 3:
                return AutomationStatus.newThread(runnable);
            case 4:
                return ConfigFailover.newProbeThread(runnable);
            case 5:
                return DpiBypass.createExecutorThread(runnable);
            case 6:
                return GameMarks.newThread(runnable);
            case 7:
                return ProxyAutoConfig.newThread(runnable);
            case 8:
                return RouterActions.newWorkerThread(runnable);
            case 9:
                return RouterActions.newRereaderThread(runnable);
            case 10:
                return VpnHotspot.newThread(runnable);
            case 11:
                return VpnProcessRpc.newWorkerThread(runnable);
            case 12:
                return WearBridge.newPublisherThread(runnable);
            default:
                return WearBridge.newCommandThread(runnable);
        }
    }
}
