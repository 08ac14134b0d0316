/*
 * Adapts a two-argument callback to one of seven static handlers, chosen by the kind fixed at
 * construction, and passes both arguments and the stored handler on unchanged.
 */
package net.torsaria.mobile;

import java.util.function.BiConsumer;

public final class ActionConsumer implements BiConsumer {
    public final int kind;
    public final r2.p_2 handler;

    public ActionConsumer(r2.p_2 handler, int kind) {
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public final void accept(Object first, Object second) {
        // Kinds 0 to 5 each have their own target, and any other value, negatives included, falls
        // through to WidgetProvider. A new target therefore needs its own case placed before the
        // default.
        switch (kind) {
            case 0:
                AndroidUpdateDownloadService.Companion.invokeBiConsumer(this.handler, first, second);
                return;
            case 1:
                AutomationActionActivity.invokeHandler(this.handler, first, second);
                return;
            case 2:
                NativeActionActivity.invokeHandler(this.handler, first, second);
                return;
            case 3:
                NotificationConfigActivity.invokeHandler(this.handler, first, second);
                return;
            case 4:
                TorsaRiaTileService.invokeHandler(this.handler, first, second);
                return;
            case 5:
                WearBridge.invokeHandler(this.handler, first, second);
                return;
            default:
                WidgetProvider.invokeHandler(this.handler, first, second);
                return;
        }
    }
}
