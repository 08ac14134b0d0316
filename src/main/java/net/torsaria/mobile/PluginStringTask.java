/*
 * Captures a plugin and a string so either of two static callbacks can run later as a Runnable.
 * Both values are handed over unchanged.
 */
package net.torsaria.mobile;

// Passes a captured string to one of two plugin callbacks, chosen by branch.
public final class PluginStringTask implements Runnable {
    public final int branch;
    public final TorsaRiaMobilePlugin plugin;
    public final String value;

    public PluginStringTask(TorsaRiaMobilePlugin plugin, String value, int branch) {
        this.branch = branch;
        this.plugin = plugin;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.branch) {
            case 0:
                TorsaRiaMobilePlugin$openFluxVerify$2$1$started$2.onStarted(this.plugin, this.value);
                return;
            // Every branch except 0 discards the verification, so an unexpected branch value also
            // takes this path.
            default:
                TorsaRiaMobilePlugin.discardVerificationAsync(this.plugin, this.value);
                return;
        }
    }
}
