// Stand-in for Tauri's PluginManager: the loaded plugins, and the Rust core's end of the web-UI command channel (runCommand).
package app.tauri.plugin

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Tauri's PluginManager is a class each TauriActivity builds with itself; here a single
 * process-wide object holds the plugins until reset() clears them.
 */
object PluginManager {
  @JvmField var activity: AppCompatActivity? = null
  private val plugins = ConcurrentHashMap<String, PluginHandle>()
  /**
   * Plugin.trigger only records events here, as name and JSON text, where Tauri sends them to the
   * web UI's listeners.
   */
  val events = CopyOnWriteArrayList<Pair<String, String>>()

  fun load(webView: WebView?, name: String, plugin: Plugin, config: String) {
    val handle = PluginHandle(plugin, config)
    plugin.handle = handle
    if (webView != null) plugin.load(webView)
    plugins[name] = handle
  }

  fun onNewIntent(intent: Intent) = plugins.values.forEach { it.instance.onNewIntent(intent) }

  fun onDestroy(activity: AppCompatActivity) = plugins.values.forEach { it.instance.onDestroy(activity) }

  /** A web-UI command: the reply is {"ok": resolved, "value": the resolved value or {"message": …}}. */
  fun runCommand(id: Int, pluginId: String, command: String, data: String): CompletableFuture<JSONObject> {
    val reply = CompletableFuture<JSONObject>()
    val respond = { code: Long, raw: String ->
      reply.complete(JSONObject().put("ok", code == 0L).put("value", JSONTokener(raw).nextValue()))
      Unit
    }
    val handle = plugins[pluginId]
    if (handle == null) {
      respond(1L, JSONObject().put("message", "Plugin $pluginId is not loaded").toString())
      return reply
    }
    val invoke = Invoke(id.toLong(), command, respond, data, handle.instance.jsonMapper())
    val run = Runnable {
      try {
        handle.invoke(invoke)
      } catch (e: Exception) {
        invoke.reject(e.message ?: e.toString())
      }
    }
    if (Looper.myLooper() == Looper.getMainLooper()) run.run() else Handler(Looper.getMainLooper()).post(run)
    return reply
  }

  fun reset() {
    activity = null
    plugins.clear()
    events.clear()
  }
}
