/*
 * Drives the home-screen widgets under Robolectric the way a launcher and the web UI would.
 * Surfaces.signIn fills the quick-action feed, place binds a widget id to a provider with one
 * size, and update or broadcast delivers intents inside the ":vpn" process, after which the tests
 * read the drawn view's title, status and action texts. Tunnel changes come from Surfaces.connect
 * or from widget clicks and broadcasts. Device.until then delivers the service starts they queue
 * until the widget shows the expected state. The cases cover connect and disconnect from a widget,
 * the guard on the disconnect button, pinning a widget to one config, and theme repaints.
 */
package net.torsaria.surfaces

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import net.torsaria.Program
import net.torsaria.mobile.R
import net.torsaria.mobile.TorsaRiaPinnedWidget
import net.torsaria.mobile.TorsaRiaWideWidget
import net.torsaria.mobile.TorsaRiaWidget
import net.torsaria.mobile.WidgetConfigurationActivity
import net.torsaria.mobile.WidgetProvider
import net.torsaria.surfaces.Surfaces.action
import net.torsaria.surfaces.Surfaces.id
import net.torsaria.surfaces.Surfaces.status
import net.torsaria.surfaces.Surfaces.title
import net.torsaria.tunnel.Device
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
  @Before
  fun start() {
    // Each test starts from a fresh device: a leftover :vpn service is destroyed, service
    // controllers are cleared, and VPN consent is required again until grantConsent.
    Device.start()
  }

  @Test
  fun widgetShowsStatusAndConfigAndDisconnects() {
    // The feed title is the key in upper case, so "alpha" is drawn as "ALPHA".
    Surfaces.signIn("alpha", "alpha" to "DE")
    Surfaces.place(7, TorsaRiaWidget::class.java)
    Surfaces.update(7, TorsaRiaWidget::class.java)
    assertEquals("ALPHA", title(7))
    assertEquals("Отключено", status(7))
    assertEquals("Подключиться", action(7))

    // connect grants consent, writes settings.json if it is missing, and activates the next
    // generation. It fails through check if connectTunnel answers ok=false.
    Surfaces.connect("alpha")
    // The widget is read only after an explicit REFRESH to its own provider.
    Surfaces.broadcast(Intent(WidgetProvider.REFRESH).setClass(Program.app, TorsaRiaWidget::class.java))
    assertEquals("Подключено", status(7))
    assertEquals("Отключиться", action(7))

    // The click runs in the :vpn process. Until then polls in 5 ms rounds, up to 6000 of them for
    // 30 s, delivering service starts each round.
    Program.asVpn { Surfaces.view(7).findViewById<android.view.View>(R.id.widget_action)!!.performClick() }
    Device.until { Surfaces.tunnel() == "disconnected" }
    Device.until { status(7) == "Отключено" }
  }

  @Test
  fun widgetDisconnectIsRefusedUnlessItsOwnWidgetStillShowsTheSameAction() {
    Surfaces.signIn("alpha", "alpha" to null)
    Surfaces.place(3, TorsaRiaWidget::class.java)
    // Widget 4 belongs to the wide provider, while every press below is addressed to
    // TorsaRiaWidget.
    Surfaces.place(4, TorsaRiaWideWidget::class.java)
    Surfaces.connect("alpha")
    fun press(id: Int, request: JSONObject?) = Surfaces.broadcast(
      Intent(WidgetProvider.DISCONNECT).setClass(Program.app, TorsaRiaWidget::class.java)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        .putExtra("request", request?.toString()),
    )
    // The state the widget showed when it was drawn, as its disconnect button carries it.
    val shown = Device.status()
    // These fields are copied from the status taken after the connect. targetId is the SHA-256 of
    // the target key, matching the ids that signIn put in the feed.
    fun armed(target: String) = JSONObject().put("expectedGeneration", shown.getLong("generation"))
      .put("expectedRelativePath", shown.getString("relativePath")).put("expectedSHA256", shown.getString("sha256"))
      .put("targetId", id(target))
    // Without the render-time state, for another config, for a widget of another provider, and with no request.
    press(3, JSONObject().put("targetId", id("alpha")))
    press(3, armed("beta"))
    press(4, armed("alpha"))
    press(3, null)
    // Any service start the refused presses queued is run now, so the assertions below see its
    // effect.
    Device.deliver()
    assertEquals("connected", Surfaces.tunnel())
    assertEquals("Подключено", status(3))

    // Only here do the widget, the target and the render-time state all match, so the tunnel goes
    // down.
    press(3, armed("alpha"))
    Device.until { Surfaces.tunnel() == "disconnected" }
  }

  @Test
  fun pinsAWidgetToOneConfig() {
    Surfaces.signIn("alpha", "alpha" to null, "beta" to "NL")
    Surfaces.place(9, TorsaRiaPinnedWidget::class.java)
    // One configure intent is reused for widget 10 below, with its id extra replaced.
    val configure = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(Program.app, WidgetConfigurationActivity::class.java)
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9)
    val activity = Program.asVpn { Robolectric.buildActivity(WidgetConfigurationActivity::class.java, configure).setup().get() }
    Program.asVpn {
      // find takes the first view whose text matches and throws if there is none.
      Surfaces.find(activity.window.decorView, "BETA").performClick()
      Surfaces.find(activity.window.decorView, "Готово").performClick()
    }
    assertTrue(activity.isFinishing)
    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    // The pinned widget is redrawn with the picked config's title before the activity returns.
    assertEquals("BETA", title(9))
    assertEquals("Подключиться", action(9))

    // A widget that is not a pinned one is not configured: the launcher gets a cancel.
    Surfaces.place(10, TorsaRiaWidget::class.java)
    val other = Program.asVpn {
      Robolectric.buildActivity(WidgetConfigurationActivity::class.java, Intent(configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 10)).setup().get()
    }
    assertTrue(other.isFinishing)
    assertEquals(Activity.RESULT_CANCELED, shadowOf(other).resultCode)
  }

  @Test
  fun themesRepaintTheWidgets() {
    Surfaces.signIn("alpha", "alpha" to null)
    Surfaces.place(5, TorsaRiaWidget::class.java)
    Surfaces.update(5, TorsaRiaWidget::class.java)
    assertNull(Surfaces.view(5).findViewById(R.id.retro_title_icon))

    // The repaint happens during Program.idle, and the retro-theme file in filesDir is its
    // persisted marker.
    assertTrue(Program.core("setRetro", JSONObject().put("on", true)).getBoolean("ok"))
    Program.idle()
    assertTrue(File(Program.app.filesDir, "retro-theme").isFile)
    assertNotNull(Surfaces.view(5).findViewById(R.id.retro_title_icon))
    assertEquals("ALPHA", title(5))

    assertEquals(true, Program.core("setNewYear", JSONObject().put("on", true)).get("value"))
    // The same request answers false the second time, while the marker file in noBackupFilesDir
    // stays.
    assertEquals(false, Program.core("setNewYear", JSONObject().put("on", true)).get("value"))
    assertTrue(File(Program.app.noBackupFilesDir, "widget-new-year").isFile)
    Program.core("setRetro", JSONObject().put("on", false))
    Program.idle()
    assertFalse(File(Program.app.filesDir, "retro-theme").exists())
    // Turning retro off removes both the marker file and the icon.
    assertNull(Surfaces.view(5).findViewById(R.id.retro_title_icon))
  }
}
