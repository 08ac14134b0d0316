/*
 * Hands a stored context to one of fifteen static methods spread across several classes, chosen by
 * kind. This lets one Runnable type be posted for many context-only actions.
 */
package net.torsaria.mobile;

import android.content.Context;

public final class ContextActionTask implements Runnable {
    public final int kind;
    /**
     * The context goes unchanged to whichever method the kind selects.
     */
    public final Context context;

    public ContextActionTask(Context context, int i) {
        this.kind = i;
        this.context = context;
    }

    @Override
    public final void run() {
        // kind is any int the caller supplies. Values 0 to 13 pick their own method, and every
        // other value, including negatives, runs WearBridge.publishPending, so a mistyped kind
        // publishes instead of failing.
        switch (kind) {
            case 0:
                AutomationStatus.sendStatus(this.context);
                return;
            case 1:
                GameMarks.refreshQuietly(this.context);
                return;
            case 2:
                GameMarks.start(this.context);
                return;
            case 3:
                GamingPingOverlay.hideOverlay(this.context);
                return;
            case 4:
                GamingPingOverlay.removeOverlay(this.context);
                return;
            case 5:
                GamingPingOverlay$create$callbacks$1.relayoutOverlay(this.context);
                return;
            case 6:
                GamingRuntime.resetOnDisconnect(this.context);
                return;
            case 7:
                GamingUiKeepAlive.refreshFromContext(this.context);
                return;
            case 8:
                ((GamingVpnService.Companion) null).stopQuietly(this.context);
                return;
            case 9:
                RouterActions.scheduleRereadsAsync(this.context);
                return;
            case 10:
                RouterActions.refreshListNow(this.context);
                return;
            case 11:
                TorsaRiaVpnService.runDeferred(this.context);
                return;
            case 12:
                TransparentProxy.runScheduledCleanup(this.context);
                return;
            case 13:
                VpnHotspot.reconcileNow(this.context);
                return;
            default:
                WearBridge.publishPending(this.context);
                return;
        }
    }
}
