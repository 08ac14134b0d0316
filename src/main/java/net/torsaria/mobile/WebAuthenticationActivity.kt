/*
 * Runs one browser sign-in round trip. On its first resume it opens the https "url" extra in a
 * browser. When a callback intent arrives later, it is checked against the state query parameter
 * taken from that url, and a match is returned as the "callback" extra with RESULT_OK. Any other
 * ending reports RESULT_CANCELED. The three flags survive recreation through the saved bundle. A
 * static weak reference lets cancel() finish the live instance from any thread.
 */
package net.torsaria.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import java.lang.ref.WeakReference

class WebAuthenticationActivity : Activity() {
  private var opened = false
  private var expectedState: String? = null
  private var ignoreNextResume = false

  // Accepts only a bounded callback to the OAuth URI carrying exactly the state of this attempt.
  private fun matchesCurrentAttempt(value: String?): Boolean {
    // Cheap size limits run before any parsing. The part before '?' must equal CALLBACK_URI
    // exactly, so a different path or an appended segment is rejected.
    if (value == null || value.length > 8192 || value.toByteArray().size > 8192 || value.substringBefore('?') != CALLBACK_URI) return false
    val expected = expectedState
    return !expected.isNullOrEmpty() && runCatching {
      val parsed = Uri.parse(value)
      // A fragment is refused, and so is a repeated state such as "?state=a&state=a". Parse
      // exceptions become false.
      parsed.fragment == null && parsed.getQueryParameters("state").size == 1 && parsed.getQueryParameter("state") == expectedState
    }.getOrDefault(false)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    current = WeakReference(this)
    opened = savedInstanceState?.getBoolean("opened") == true
    // A saved state wins over the url extra, so a recreated activity keeps checking against the
    // same attempt.
    expectedState = savedInstanceState?.getString("state") ?: intent.getStringExtra("url")?.let { Uri.parse(it).getQueryParameter("state") }
    ignoreNextResume = savedInstanceState?.getBoolean("ignoreNextResume") == true
    // This is the default result, so any finish without a matching callback reports a cancel.
    setResult(RESULT_CANCELED)
  }

  override fun onDestroy() {
    // A newer instance may already have replaced the reference, so it is cleared only when it
    // still points here.
    if (current?.get() === this) current = null
    super.onDestroy()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // The browser's redirect arrives as the intent's data (manifest VIEW filter, singleTask).
    val callback = intent.getStringExtra("callback") ?: intent.dataString
    if (!matchesCurrentAttempt(callback)) {
      // A foreign callback: stay out of the way on the next resume if the browser was already opened.
      ignoreNextResume = opened
      return
    }
    setResult(RESULT_OK, Intent().putExtra("callback", callback))
    finish()
  }

  override fun onResume() {
    super.onResume()
    if (ignoreNextResume) {
      ignoreNextResume = false
      // The task goes to the back instead of finishing, so the pending attempt stays alive for its
      // real callback.
      moveTaskToBack(true)
      return
    }
    if (opened) {
      // Coming back after the browser was opened, with no callback, ends the attempt as canceled.
      finish()
    } else {
      // The flag is set before launching, so a later resume finishes instead of opening a second
      // browser.
      opened = true
      val url = intent.getStringExtra("url")?.let(Uri::parse)
      if (url?.scheme != "https" || expectedState.isNullOrEmpty()) finish() else {
        try {
          startActivity(Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (_: Exception) {
          finish()
        }
      }
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    outState.putBoolean("opened", opened)
    outState.putString("state", expectedState)
    outState.putBoolean("ignoreNextResume", ignoreNextResume)
    super.onSaveInstanceState(outState)
  }

  companion object {
    private const val CALLBACK_URI = "net.torsaria.android://oauth/callback"
    private var current: WeakReference<WebAuthenticationActivity>? = null

    fun cancel() {
      // Does nothing when no live instance exists. Otherwise finish is posted to the UI thread.
      current?.get()?.let { activity -> activity.runOnUiThread { activity.finish() } }
    }
  }
}
