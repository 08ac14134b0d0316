/*
 * Exercises the screens that web-UI commands open and then wait on: browser sign-in through
 * WebAuthenticationActivity, the captcha check in OpenFluxVerificationActivity, and the
 * device-credential app lock. Each flow starts a command with begin, takes the activity
 * MainActivity started for a result with opened, builds that activity from the captured intent,
 * and hands its result back with returnResult, after which the command's future resolves. Replies
 * are JSON objects with ok and value, and a refusal carries its message inside value.
 */
package net.torsaria.storage

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import app.tauri.plugin.PluginManager
import net.torsaria.Program
import net.torsaria.android.MainActivity
import net.torsaria.mobile.OpenFluxVerificationActivity
import net.torsaria.mobile.PrivateStore
import net.torsaria.mobile.WebAuthenticationActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/** Screens the web UI opens for sign-in and checks: OAuth in the browser, Yandex's OpenFlux check, the app lock. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
  /**
   * Set in setup; every screen under test is started for a result by this activity and answers
   * back to it.
   */
  private lateinit var main: MainActivity

  @Before
  fun start() {
    main = Program.start().get()
  }

  /** A command that resolves only after another screen answers. */
  private fun begin(name: String, args: JSONObject): CompletableFuture<JSONObject> =
    PluginManager.runCommand(0, "torsaria-mobile", name, args.toString()).also { Program.idle() }

  /**
   * Waits until MainActivity has started an activity for a result, then takes that intent off the
   * queue, so each call consumes one started screen.
   */
  private fun opened(): Intent {
    Program.until { shadowOf(main).peekNextStartedActivityForResult() != null }
    return shadowOf(main).nextStartedActivityForResult.intent
  }

  /**
   * The screen must already be finishing; its result code and data are then delivered to
   * MainActivity as the answer to request, which is the step that resolves the waiting command.
   */
  private fun returnResult(screen: Activity, request: Intent) {
    assertTrue(screen.isFinishing)
    shadowOf(main).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
  }

  /**
   * Begins a web sign-in whose URL carries state s1 and returns the pending reply together with
   * the screen intent MainActivity started.
   */
  private fun signIn(): Pair<CompletableFuture<JSONObject>, Intent> {
    val reply = begin(
      "startWebAuthentication",
      JSONObject().put("url", "https://id.example.org/authorize?state=s1").put("callbackScheme", "net.torsaria.android"),
    )
    return reply to opened()
  }

  /**
   * Builds the callback a browser would send back, with the given state and a fixed code.
   */
  private fun redirect(state: String) = Intent(Intent.ACTION_VIEW, Uri.parse("net.torsaria.android://oauth/callback?state=$state&code=c"))

  @Test
  fun signInOpensTheBrowserAndReturnsItsRedirect() {
    val (reply, request) = signIn()
    assertEquals(WebAuthenticationActivity::class.java.name, request.component?.className)
    // setup runs the screen through its first resume, during which it starts the browser view of
    // the sign-in URL read just below.
    val screen = Robolectric.buildActivity(WebAuthenticationActivity::class.java, request).setup()
    val browser = shadowOf(screen.get()).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, browser.action)
    assertEquals("https://id.example.org/authorize?state=s1", browser.dataString)

    val callback = redirect("s1")
    // The callback scheme resolves to WebAuthenticationActivity itself, so the browser's redirect
    // comes back to the same screen.
    assertEquals(WebAuthenticationActivity::class.java.name, main.packageManager.resolveActivity(callback, 0)?.activityInfo?.name)
    // The redirect arrives as a new intent on the existing screen; because its state matches s1,
    // the screen finishes.
    screen.newIntent(callback)
    returnResult(screen.get(), request)
    // The reply's value is the full redirect URI, code included.
    assertEquals(JSONObject().put("ok", true).put("value", callback.dataString).toString(), Program.await(reply).toString())
  }

  @Test
  fun signInRefusesAForeignStateAndEndsCancelledWhenTheUserComesBack() {
    val (reply, request) = signIn()
    val screen = Robolectric.buildActivity(WebAuthenticationActivity::class.java, request).setup()
    // A redirect whose state differs from s1 is ignored and the screen keeps waiting.
    screen.newIntent(redirect("forged"))
    assertFalse(screen.get().isFinishing)
    // One pause and resume leaves the screen open; after a second one it has finished, and the
    // reply is a cancellation message.
    screen.pause().resume()
    assertFalse(screen.get().isFinishing)
    screen.pause().resume()
    returnResult(screen.get(), request)
    assertEquals("Вход отменён", Program.await(reply).getJSONObject("value").getString("message"))

    // A plain-http sign-in URL is refused with a message, read directly from Program.command.
    val insecure = Program.command("startWebAuthentication", JSONObject().put("url", "http://id.example.org/?state=s").put("callbackScheme", "net.torsaria.android"))
    assertEquals("Не удалось открыть страницу входа", insecure.getJSONObject("value").getString("message"))
  }

  @Test
  fun yandexCheckStoresItsCookiesForTheOpenFluxCredential() {
    // The reference is the lowercase hex SHA-256 of the exact config text, taken over its
    // default-charset bytes.
    val config = JSONObject().put("transport", "web").put("document_url", "https://yandex.ru/showcaptcha").toString()
    val reference = MessageDigest.getInstance("SHA-256").digest(config.toByteArray()).joinToString("") { "%02x".format(it) }
    Program.value("openFluxStore", JSONObject().put("reference", reference).put("config", config))
    val store = PrivateStore(Program.app)
    // Opens the cookie store for this reference; the same PrivateStore is read back after the
    // commit.
    store.openFluxCookieStore(reference)

    // A null expiresAt leaves the check available, as the storage tests also show.
    val reply = begin("openFluxVerify", JSONObject().put("reference", reference).put("expiresAt", JSONObject.NULL))
    val request = opened()
    assertEquals(OpenFluxVerificationActivity::class.java.name, request.component?.className)
    val screen = Robolectric.buildActivity(OpenFluxVerificationActivity::class.java, request).setup().get()
    // The layout is read by position: child 0 of the content root is the WebView and child 1 the
    // button row, so reordering the views breaks these lookups.
    val root = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    // Waits for a loaded page or a finishing screen, so a failed start ends the wait and the next
    // assertion reports it.
    Program.until { shadowOf(root.getChildAt(0) as WebView).lastLoadedUrl != null || screen.isFinishing }
    assertEquals("https://yandex.ru/showcaptcha", shadowOf(root.getChildAt(0) as WebView).lastLoadedUrl)
    // A cookie is set for the document URL, as the page would after the check is passed.
    CookieManager.getInstance().setCookie("https://yandex.ru/showcaptcha", "spravka=passed")
    val buttons = root.getChildAt(1) as ViewGroup
    // The third button ends the check; the screen then closes and its result carries a receipt.
    buttons.getChildAt(2).performClick()
    Program.until { screen.isFinishing }
    returnResult(screen, request)
    val receipt = Program.await(reply).getJSONObject("value").getString("receipt")

    // Committing the receipt returns JSON null and copies the page's cookies into the credential's
    // verification profile.
    assertEquals(JSONObject.NULL, Program.value("openFluxVerificationCommit", JSONObject().put("receipt", receipt)))
    val cookies = store.openFluxVerificationProfile(reference, null).getJSONObject("cookies")
    assertEquals("passed", cookies.getString("spravka"))
    // A receipt works once: a second commit is refused with a message.
    assertEquals(
      "Проверка Яндекса устарела",
      Program.command("openFluxVerificationCommit", JSONObject().put("receipt", receipt)).getJSONObject("value").getString("message"),
    )
  }

  @Test
  fun appLockAsksForTheUserAndAnswersUnavailableOnAnUnsecuredPhone() {
    // Before the keyguard reports a secure device, the lock answers unavailable at once.
    val unsecured = Program.value("appLockAuthenticate", JSONObject().put("reason", "Открыть")) as JSONObject
    assertEquals("unavailable", unsecured.getJSONObject("outcome").getString("result"))

    shadowOf(main.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    val reply = begin("appLockAuthenticate", JSONObject().put("reason", "Открыть"))
    // Waits for the biometric prompt to appear, then approves it so the pending reply resolves
    // with success.
    Program.until { ShadowBiometricPrompt.getCurrentPrompt() != null }
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    assertEquals("success", Program.await(reply).getJSONObject("value").getJSONObject("outcome").getString("result"))
  }

  @Test
  fun appLockPrivacyIsKept() {
    Program.value("setAppLockPrivacy", JSONObject().put("enabled", true))
    // Enabling privacy is saved as app_lock_privacy in the torsaria-ui preferences.
    assertTrue(main.getSharedPreferences("torsaria-ui", 0).getBoolean("app_lock_privacy", false))
  }
}
