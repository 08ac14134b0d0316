/*
 * Implements two unrelated callbacks over the same two untyped fields. b hands a result to
 * AndroidUiHost.onDocumentResult, and g applies safe-area insets to a WebView. Host and plugin
 * must therefore hold the types matching whichever callback the object is registered for.
 */
package net.torsaria.mobile;

import android.view.View;
import android.webkit.WebView;

import d.b_2;

public final class UiHostListener implements b_2, Q.t_2 {
    public final Object host;
    public final Object plugin;

    public UiHostListener(Object host, Object plugin) {
        this.host = host;
        this.plugin = plugin;
    }

    @Override
    public void b(Object value) {
        AndroidUiHost.onDocumentResult((AndroidUiHost) host, (g.k_2) plugin, (d.a) value);
    }

    @Override
    public Q.l0_2 g(View v, Q.l0_2 insets) {
        return TorsaRiaMobilePlugin.applySafeAreaInsets((WebView) host, (TorsaRiaMobilePlugin) plugin, v, insets);
    }
}
