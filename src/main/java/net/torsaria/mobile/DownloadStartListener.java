/*
 * Hands every WebView download start, with all five details, to
 * OpenFluxVerificationActivity.ignoreCallback; nothing here starts a download.
 */
package net.torsaria.mobile;

import android.webkit.DownloadListener;

public final class DownloadStartListener implements DownloadListener {
    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        OpenFluxVerificationActivity.ignoreCallback(url, userAgent, contentDisposition, mimeType, contentLength);
    }
}
