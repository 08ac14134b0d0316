/*
 * Gives this process's WebViews their own data directory, named with a verification suffix.
 */
package net.torsaria.mobile;

import android.webkit.WebView;

public abstract class WebViewSuffixHelper {
    /**
     * Android accepts this call only once per process and before any WebView is used, and throws
     * IllegalStateException otherwise.
     */
    public static void useVerificationDataDirectory() {
        WebView.setDataDirectorySuffix("openflux-verification");
    }
}
