// Stand-in for the RustWebView that Tauri generates: the app's WebView; no web UI is loaded into it here, so its (empty) content counts as drawn at once.
package net.torsaria.android

import android.content.Context
import android.webkit.WebView

class RustWebView(context: Context) : WebView(context) {
  override fun postVisualStateCallback(requestId: Long, callback: VisualStateCallback) {
    post { callback.onComplete(requestId) }
  }
}
