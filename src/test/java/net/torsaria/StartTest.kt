/*
 * Starts the program twice in one run and checks each time that MainActivity reaches RESUMED, its
 * content view holds a RustWebView, the plugin manager holds this activity, and a web-UI command
 * resolves.
 */
package net.torsaria

import androidx.lifecycle.Lifecycle
import app.tauri.plugin.PluginManager
import android.view.ViewGroup
import net.torsaria.android.RustWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The program's start: `mvn -B test -Dtest=StartTest` (README). */
@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun startsAndAnswersTheWebUi() {
    // The second round shows that the reset of static state in Program.start lets the program
    // start again after the first activity was destroyed, in the same class loader.
    repeat(2) { round ->
      val controller = Program.start()
      val activity = controller.get()
      assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
      val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
      assertTrue("WebView created", content.getChildAt(0) is RustWebView)
      assertEquals(activity, PluginManager.activity)
      val reply = Program.command("backgroundReleaseContext")
      assertTrue("answered: $reply", reply.getBoolean("ok"))
      println("start ${round + 1}: MainActivity resumed, WebView created, plugin loaded, web-UI command answered: $reply")
      controller.pause().stop().destroy()
    }
  }
}
