/*
 * Defers one of six TorsaRiaMobilePlugin static actions for a given Invoke, chosen by kind, so
 * they can be posted to another thread or handler.
 */
package net.torsaria.mobile;

import app.tauri.plugin.Invoke;

public final class PluginInvokeTask2 implements Runnable {
    public final int kind;
    public final Invoke invoke;
    public final TorsaRiaMobilePlugin plugin;

    public PluginInvokeTask2(Invoke invoke, TorsaRiaMobilePlugin plugin, int kind) {
        this.kind = kind;
        this.invoke = invoke;
        this.plugin = plugin;
    }

    /**
     * The argument order has no effect on behaviour. Both constructors take kind explicitly and
     * store the same two fields.
     */
    public PluginInvokeTask2(TorsaRiaMobilePlugin plugin, Invoke invoke, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.invoke = invoke;
    }

    @Override
    public final void run() {
        // Kinds 0 to 4 have their own case, and any other value runs dismissConfirmAsync.
        switch (kind) {
            case 0:
                TorsaRiaMobilePlugin.showConfirmAsync(this.invoke, this.plugin);
                return;
            case 1:
                TorsaRiaMobilePlugin.connectTunnelCallback(this.invoke, this.plugin);
                return;
            case 2:
                TorsaRiaMobilePlugin.openFluxVerifyAsync(this.invoke, this.plugin);
                return;
            case 3:
                TorsaRiaMobilePlugin.runCommand(this.invoke, this.plugin);
                return;
            case 4:
                TorsaRiaMobilePlugin.backgroundReleaseContextAsync(this.invoke, this.plugin);
                return;
            default:
                TorsaRiaMobilePlugin.dismissConfirmAsync(this.invoke, this.plugin);
                return;
        }
    }
}
