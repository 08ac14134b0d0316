package net.torsaria.surfaces

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.SizeF
import android.view.View
import android.widget.TextView
import net.torsaria.Program
import net.torsaria.mobile.R
import net.torsaria.mobile.TorsaRiaVpnService
import net.torsaria.mobile.sha256
import net.torsaria.tunnel.Device
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Plays the launcher's and the web UI's part for the home-screen surfaces. */
object Surfaces {
  val manager: AppWidgetManager get() = AppWidgetManager.getInstance(Program.app)

  fun id(key: String) = key.toByteArray().sha256()

  /** The quick-action feed as the web UI sets it after sign-in: configs, the selected one. */
  fun signIn(selected: String, vararg configs: Pair<String, String?>) {
    Program.value("setAppleActionAuthenticated", JSONObject().put("authenticated", true))
    val list = JSONArray()
    configs.forEach { (key, location) -> list.put(JSONObject().put("id", id(key)).put("title", key.uppercase()).put("location", location)) }
    Program.value("setAppleActionConfigs", JSONObject().put("configs", list))
    Program.value("setAppleActionSelected", JSONObject().put("selectedId", id(selected)))
  }

  /** The tunnel connected with config `key` as the web UI connects it. */
  private var generation = 0L

  fun connect(key: String): JSONObject {
    Device.grantConsent()
    if (!File(Program.app.dataDir, "settings.json").isFile) Device.settings()
    val activation = Device.activate(++generation, key)
    val reply = Device.command("connectTunnel", activation)
    check(reply.getBoolean("ok")) { "$reply" }
    return activation
  }

  fun tunnel(): String = TorsaRiaVpnService.status(Program.app).getString("status")

  /** A widget the launcher placed: id bound to the provider, with one size. */
  fun place(id: Int, provider: Class<*>) {
    val component = ComponentName(Program.app, provider)
    shadowOf(manager).addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = component })
    shadowOf(manager).bindAppWidgetId(id, component)
    manager.updateAppWidgetOptions(id, Bundle().apply {
      putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(250f, 180f)))
    })
  }

  /** A broadcast to a widget provider, received in ":vpn" as the manifest puts it. */
  fun broadcast(intent: Intent) = Program.asVpn {
    Program.app.sendBroadcast(intent)
    Program.idle()
  }

  /**
   * The launcher's update of one widget. It names its provider; the data URI keeps Robolectric from also handing
   * it to every other provider whose filter has the action.
   */
  fun update(id: Int, provider: Class<*>) = broadcast(
    Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, Uri.parse("widget://$id")).setClass(Program.app, provider)
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
  )

  fun view(id: Int): View = shadowOf(manager).getViewFor(id)

  fun text(id: Int, view: Int): String = view(id).findViewById<TextView>(view)!!.text.toString()

  fun title(id: Int) = text(id, R.id.widget_title)
  fun status(id: Int) = text(id, R.id.widget_status)
  fun action(id: Int) = text(id, R.id.widget_action)

  /** The view of an activity that shows this text, as a user finds it. */
  fun find(root: View, text: String): View =
    ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first()
}
