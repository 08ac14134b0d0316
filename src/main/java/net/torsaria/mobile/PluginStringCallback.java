/*
 * Adapts the WebView's ValueCallback to a static plugin method. The captured WebView, int, long
 * and plugin are passed along with the value the WebView delivers.
 */
package net.torsaria.mobile;

import android.webkit.ValueCallback;
import android.webkit.WebView;

// Forwards a string result from the WebView to the plugin's inset replay.
public final class PluginStringCallback implements ValueCallback {
    public final WebView webView;
    public final int intArg;
    public final long longArg;
    public final TorsaRiaMobilePlugin plugin;

    public PluginStringCallback(int intArg, long longArg, TorsaRiaMobilePlugin plugin, WebView webView) {
        this.webView = webView;
        this.intArg = intArg;
        this.longArg = longArg;
        this.plugin = plugin;
    }

    @Override
    public final void onReceiveValue(Object object) {
        TorsaRiaMobilePlugin torsaRiaMobilePlugin = this.plugin;
        // The callback is a raw ValueCallback, so this cast is the only type check. A non-String
        // value throws ClassCastException, while null passes through.
        String value = (String) object;
        TorsaRiaMobilePlugin.replayInsetsAttemptResult(this.webView, this.intArg, this.longArg, torsaRiaMobilePlugin, value);
    }
}
