/*
 * Captures a plugin, an Invoke and a string so either of two TorsaRiaMobilePlugin static callbacks
 * can run later as a Runnable. The constructor that is called sets branch; it is never passed in.
 */
package net.torsaria.mobile;

import app.tauri.plugin.Invoke;

// The constructor's argument order selects which plugin callback runs.
public final class PluginInvokeTask implements Runnable {
    public final int branch;
    public final TorsaRiaMobilePlugin plugin;
    public final Invoke invoke;
    public final String text;

    public PluginInvokeTask(TorsaRiaMobilePlugin plugin, Invoke invoke, String text) {
        this.branch = 0;
        this.plugin = plugin;
        this.invoke = invoke;
        this.text = text;
    }

    /**
     * Takes the same three values as the other constructor, but with the string before the Invoke.
     * This overload sets branch 1, so swapping those two arguments switches the callback to
     * appLockAuthenticateCallback.
     */
    public PluginInvokeTask(TorsaRiaMobilePlugin plugin, String text, Invoke invoke) {
        this.branch = 1;
        this.plugin = plugin;
        this.text = text;
        this.invoke = invoke;
    }

    @Override
    public final void run() {
        switch (this.branch) {
            case 0:
                Invoke invoke = this.invoke;
                String text = this.text;
                TorsaRiaMobilePlugin.openFluxVerifyPrepared(this.plugin, invoke, text);
                return;
            default:
                String callbackText = this.text;
                Invoke callbackInvoke = this.invoke;
                TorsaRiaMobilePlugin.appLockAuthenticateCallback(this.plugin, callbackInvoke, callbackText);
                return;
        }
    }
}
