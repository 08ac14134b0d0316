/*
 * Captures an int, a long, a plugin and a WebView so an inset replay retry can be posted as a
 * Runnable. run passes all four, in that order, to the TorsaRiaMobilePlugin static method chosen
 * by branch.
 */
package net.torsaria.mobile;

import android.webkit.WebView;

// Runs one of two inset replay steps on the plugin, chosen by branch.
public final class PluginWebViewTask implements Runnable {
    public final int branch;
    public final int intArg;
    /**
     * intArg and longArg reach both steps unchanged. PluginStringCallback carries the same pair
     * for replayInsetsAttemptResult.
     */
    public final long longArg;
    public final TorsaRiaMobilePlugin plugin;
    public final WebView webView;

    public PluginWebViewTask(int intArg, long longArg, TorsaRiaMobilePlugin plugin, WebView webView, int branch) {
        this.branch = branch;
        this.intArg = intArg;
        this.longArg = longArg;
        this.plugin = plugin;
        this.webView = webView;
    }

    @Override
    public final void run() {
        switch (this.branch) {
            case 0:
                TorsaRiaMobilePlugin torsaRiaMobilePlugin = this.plugin;
                WebView webView = this.webView;
                TorsaRiaMobilePlugin.replayInsetsAttemptRetry(this.intArg, this.longArg, torsaRiaMobilePlugin, webView);
                return;
            // Any branch other than 0 runs replayInsetsRetry.
            default:
                TorsaRiaMobilePlugin retryPlugin = this.plugin;
                WebView retryView = this.webView;
                TorsaRiaMobilePlugin.replayInsetsRetry(this.intArg, this.longArg, retryPlugin, retryView);
                return;
        }
    }
}
