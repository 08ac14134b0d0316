// Stand-in for Tauri's Plugin base class: the hooks PluginManager calls, and events sent to the web UI.
package app.tauri.plugin

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

abstract class Plugin(activity: Activity) {
  var handle: PluginHandle? = null
  private val mapper = JsonMapper()

  open fun load(webView: WebView) {}

  open fun onNewIntent(intent: Intent) {}

  open fun onDestroy(activity: AppCompatActivity) {}

  fun jsonMapper(): JsonMapper = mapper

  fun trigger(event: String, payload: JSObject) {
    PluginManager.events += event to payload.toString()
  }
}
