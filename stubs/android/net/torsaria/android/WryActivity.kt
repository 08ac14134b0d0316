// Stand-in for the WryActivity that Tauri generates: an AppCompatActivity that creates the app's WebView after onCreate and loads no native library.
package net.torsaria.android

import android.os.Bundle
import android.os.Handler
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

abstract class WryActivity : AppCompatActivity() {
  var id = 0

  open fun onWebViewCreate(webView: WebView) {}

  fun setWebView(webView: RustWebView) {
    setContentView(webView)
    onWebViewCreate(webView)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    id = savedInstanceState?.takeIf { it.containsKey(WryActivityKt.ACTIVITY_ID_KEY) }?.getInt(WryActivityKt.ACTIVITY_ID_KEY)
      ?: intent.getIntExtra(WryActivityKt.ACTIVITY_ID_KEY, hashCode())
    Handler(mainLooper).post {
      if (!isDestroyed) setWebView(RustWebView(this).apply { webChromeClient = RustWebChromeClient() })
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putInt(WryActivityKt.ACTIVITY_ID_KEY, id)
  }
}
