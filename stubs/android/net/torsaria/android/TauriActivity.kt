// Stand-in for the TauriActivity that Tauri generates: hands new intents and the activity's end to the loaded plugins.
package net.torsaria.android

import android.content.Intent
import app.tauri.plugin.PluginManager

abstract class TauriActivity : WryActivity() {
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    PluginManager.onNewIntent(intent)
  }

  override fun onDestroy() {
    super.onDestroy()
    PluginManager.onDestroy(this)
  }
}
