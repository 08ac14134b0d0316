/*
 * Hosts the Tauri web UI in an edge-to-edge activity and, once it has stayed stopped in the
 * background long enough, tries to finish itself so the UI process can be released. onStop
 * schedules an attempt tagged with a generation number. onStart, onDestroy and each new stop bump
 * that number, so stale callbacks give up in backgroundReleaseIsCurrent. An attempt checks native
 * hosts, the download service and the plugin, then asks the page and the plugin to agree, each
 * with a reply timeout, and retries on a fixed schedule. After such a finish, onDestroy polls to
 * exit the process, while companion state tells a later recreation in the same process that it
 * follows a release.
 */
package net.torsaria.android

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle

import app.tauri.plugin.PluginManager

import java.util.UUID

import net.torsaria.mobile.AndroidUiHost
import net.torsaria.mobile.AndroidUiRefreshRate
import net.torsaria.mobile.AndroidUpdateDownloadService
import net.torsaria.mobile.AppIcons
import net.torsaria.mobile.LaunchReveal
import net.torsaria.mobile.TorsaRiaMobilePlugin

class MainActivity : TauriActivity(), AndroidUiHost.Owner {
  override lateinit var androidUiHost: AndroidUiHost
  private var stopped = false
  private var resumed = false
  /**
   * Set in onUserLeaveHint unless openingOwnScreen is set, read and cleared in onStop, and cleared
   * again on resume.
   */
  private var leftByUser = false
  /**
   * Set by startActivityForResult and cleared on resume, so launching one of the app's own screens
   * is not counted as the user leaving.
   */
  private var openingOwnScreen = false
  /**
   * Collapses repeated restore requests into a single posted callback until that callback runs.
   */
  private var restorePosted = false
  private var uiRefreshRate: AndroidUiRefreshRate? = null
  private var currentWebView: WebView? = null
  /**
   * Last density the WebView was laid out at, so display changes that keep the density are
   * ignored.
   */
  private var webViewDensityDpi = 0
  /**
   * Bumped by cancelBackgroundRelease; each posted release step carries the value it started with
   * and stops once the two differ.
   */
  private var backgroundReleaseGeneration = 0L
  override var backgroundUiRecreated = false
    private set
  /**
   * Non-null only when a background release finished this activity, which makes onDestroy start
   * polling for process exit.
   */
  private var releasedProcessRevision: Long? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    AndroidUiHost.trackApplication(application)
    // Since && binds tighter than ||, saved state counts only when its session id matches this
    // process's random UUID, so a flag saved by an earlier process is ignored.
    backgroundUiRecreated = AndroidUiHost.consumeBackgroundRelease(this) ||
      backgroundUiReleased ||
      savedInstanceState != null &&
      savedInstanceState.getString(UI_SESSION_KEY) == processUiSession &&
      savedInstanceState.getBoolean(BACKGROUND_RECREATED_KEY)
    // The static flag is consumed here, so only the next creation after a release inherits it.
    backgroundUiReleased = false
    setTheme(net.torsaria.mobile.R.style.Theme_TorsaRia)
    // first of the pair is the dark flag; both bars stay transparent and only their icon style
    // follows the theme.
    val barStyle = if (resolveSavedTheme().first) SystemBarStyle.dark(Color.TRANSPARENT)
      else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
    enableEdgeToEdge(barStyle, barStyle)
    @Suppress("DEPRECATION")
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    super.onCreate(savedInstanceState)
    val content = findViewById<View>(android.R.id.content)!!
    // Keeps the content above the keyboard and hides the keyboard inset from the children.
    ViewCompat.setOnApplyWindowInsetsListener(content) { view, insets ->
      view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, insets.getInsets(WindowInsetsCompat.Type.ime()).bottom)
      WindowInsetsCompat.Builder(insets).setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE).build()
    }
    ViewCompat.requestApplyInsets(content)
    androidUiHost = AndroidUiHost(this)
    PluginManager.activity = this
    // launched is per process, so only creations after the first in a process forward their intent
    // to the plugins as a new intent.
    if (launched) PluginManager.onNewIntent(intent)
    launched = true
    @Suppress("DEPRECATION")
    window.setBackgroundDrawableResource(R.drawable.app_launch_background)
    LaunchReveal.install(this, R.drawable.web_view_launch_background, R.color.app_web_view_background)
  }

  override fun onResume() {
    super.onResume()
    resumed = true
    leftByUser = false
    openingOwnScreen = false
    // The refresh-rate controller is active only while the activity is resumed and its window has
    // focus.
    uiRefreshRate?.setActive(hasWindowFocus())
    requestWindowRestore()
  }

  override fun onPause() {
    resumed = false
    uiRefreshRate?.setActive(false)
    activityState(id, false)
    super.onPause()
  }

  override fun onStart() {
    stopped = false
    // Coming back to the foreground drops any pending background release.
    cancelBackgroundRelease()
    super.onStart()
  }

  override fun onStop() {
    super.onStop()
    stopped = true
    // A user exit that is not a configuration change shows the requested app icons when
    // AndroidUiHost.canReleaseProcessExcept allows it for this activity.
    if (leftByUser && !isChangingConfigurations && AndroidUiHost.canReleaseProcessExcept(this)) AppIcons.showRequested(applicationContext)
    leftByUser = false
    cancelBackgroundRelease()
    if (TorsaRiaMobilePlugin.keepsWindowInBackground(this)) return
    // The generation is read after the cancel above, so this attempt stays valid only until the
    // next start, stop or destroy.
    val generation = backgroundReleaseGeneration
    backgroundReleaseHandler.postDelayed({ tryReleaseBackgroundUi(generation) }, BACKGROUND_RELEASE_DELAY_MS)
    TorsaRiaMobilePlugin.scheduleBackgroundUiRelease(SystemClock.elapsedRealtime() + BACKGROUND_RELEASE_DELAY_MS, generation)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // Saved together with the process session id, so onCreate can tell whether the saved flag
    // belongs to this process.
    outState.putBoolean(BACKGROUND_RECREATED_KEY, backgroundUiRecreated)
    outState.putString(UI_SESSION_KEY, processUiSession)
    super.onSaveInstanceState(outState)
  }

  override fun onUserInteraction() {
    super.onUserInteraction()
    uiRefreshRate?.onInteraction()
  }

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    // Moves and ups are reported too, so a drag keeps counting as interaction after its initial
    // down.
    if (event.actionMasked == MotionEvent.ACTION_MOVE || event.actionMasked == MotionEvent.ACTION_UP) {
      uiRefreshRate?.onInteraction()
    }
    return super.dispatchTouchEvent(event)
  }

  override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
    if (event.actionMasked == MotionEvent.ACTION_SCROLL) uiRefreshRate?.onInteraction()
    return super.dispatchGenericMotionEvent(event)
  }

  override fun onUserLeaveHint() {
    super.onUserLeaveHint()
    leftByUser = !openingOwnScreen
  }

  // Marks that the app is leaving the foreground for one of its own screens.
  @Deprecated("Deprecated in Java")
  override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
    // Set before the launch, so the onUserLeaveHint that follows does not mark this as a user
    // exit.
    openingOwnScreen = true
    @Suppress("DEPRECATION")
    super.startActivityForResult(intent, requestCode, options)
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    uiRefreshRate?.setActive(hasFocus && resumed)
    // Restoring needs both focus and the resumed state; whichever of the two callbacks arrives
    // last triggers it.
    if (hasFocus && resumed) requestWindowRestore()
  }

  override fun onWebViewCreate(webView: WebView) {
    super.onWebViewCreate(webView)
    currentWebView = webView
    TorsaRiaMobilePlugin.attach(this, webView)
    val savedTheme = resolveSavedTheme()
    val dark = savedTheme.first
    val oled = savedTheme.second
    // Light theme gives a pale blue background, OLED dark gives pure black, and other dark modes
    // give a gray of 16.
    webView.setBackgroundColor(
      if (!dark) Color.rgb(230, 241, 255)
      else if (oled) Color.BLACK
      else Color.rgb(16, 16, 16)
    )
    // A recreated WebView gets a fresh refresh-rate controller, and the old one is destroyed
    // first.
    uiRefreshRate?.destroy()
    uiRefreshRate = AndroidUiRefreshRate(this, webView).also { it.setActive(resumed && hasWindowFocus()) }
    webViewDensityDpi = resources.configuration.densityDpi
    // Runs on the main looper; onDestroy unregisters it.
    getSystemService(DisplayManager::class.java)!!.registerDisplayListener(displayListener, Handler(Looper.getMainLooper()))
  }

  private val backgroundReleaseHandler = Handler(Looper.getMainLooper())
  private val displayListener = object : DisplayManager.DisplayListener {
    override fun onDisplayAdded(displayId: Int) = Unit
    override fun onDisplayRemoved(displayId: Int) = Unit
    override fun onDisplayChanged(displayId: Int) = remeasureWebViewAfterDensityChange(displayId)
  }

  private fun remeasureWebViewAfterDensityChange(displayId: Int) {
    val webView = currentWebView ?: return
    val display = webView.display ?: return
    // Only changes to the display that currently shows the WebView matter.
    if (display.displayId != displayId) return
    val metrics = android.util.DisplayMetrics()
    display.getRealMetrics(metrics)
    if (metrics.densityDpi == webViewDensityDpi) return
    webViewDensityDpi = metrics.densityDpi
    // Shrinks and restores the height by one pixel to force a relayout at the new density.
    webView.post {
      // Skips a WebView that was replaced or is not laid out, and any height below 2 px, since
      // shrinking by one pixel needs at least one pixel left.
      if (webView !== currentWebView || !webView.isLaidOut || webView.height < 2) return@post
      val bottom = webView.bottom
      webView.layout(webView.left, webView.top, webView.right, bottom - 1)
      webView.layout(webView.left, webView.top, webView.right, bottom)
    }
  }

  private fun requestWindowRestore() {
    if (restorePosted) return
    restorePosted = true
    window.decorView.post {
      restorePosted = false
      // Checked again when it runs, because the activity may have paused or finished since the
      // post.
      if (resumed && !isFinishing && !isDestroyed) activityState(id, true)
    }
  }

  private fun resolveSavedTheme(): Pair<Boolean, Boolean> {
    val follow = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    val preferences = getSharedPreferences("torsaria-ui", MODE_PRIVATE)
    // Retro forces light, Halloween or New Year forces dark, then follow_system uses the system
    // night mode, and otherwise dark_theme is read with the system mode as its default.
    val dark = when {
      LaunchReveal.retro(this) -> false
      LaunchReveal.halloween(this) || LaunchReveal.newYear(this) -> true
      preferences.getBoolean("follow_system", false) -> follow
      else -> preferences.getBoolean("dark_theme", follow)
    }
    // OLED applies only in dark mode: a light theme with oled_theme true gives (false, false).
    return dark to (dark && preferences.getBoolean("oled_theme", false))
  }

  override fun onDestroy() {
    stopped = false
    cancelBackgroundRelease()
    resumed = false
    getSystemService(DisplayManager::class.java)!!.unregisterDisplayListener(displayListener)
    uiRefreshRate?.destroy()
    uiRefreshRate = null
    activityState(id, false)
    androidUiHost.destroy()
    super.onDestroy()
    // The WebView is destroyed only after super.onDestroy has run.
    currentWebView?.destroy()
    currentWebView = null
    val revision = releasedProcessRevision ?: return
    val handler = Handler(Looper.getMainLooper())
    val deadline = SystemClock.elapsedRealtime() + 30_000L
    // Starting 100 ms later it retries every second for up to 30 s while
    // tryExitBackgroundUiProcess returns false, and stops without rescheduling once either idle
    // check fails.
    val exitIfIdle = object : Runnable {
      override fun run() {
        if (!AndroidUiHost.canExitReleasedProcess(revision) || !AndroidUpdateDownloadService.canReleaseUiProcess()) return
        if (TorsaRiaMobilePlugin.tryExitBackgroundUiProcess()) return
        if (SystemClock.elapsedRealtime() < deadline) handler.postDelayed(this, 1_000L)
      }
    }
    handler.postDelayed(exitIfIdle, 100)
  }

  private fun cancelBackgroundRelease() {
    // removeCallbacksAndMessages(null) clears every runnable on this handler, including pending
    // reply timeouts.
    backgroundReleaseGeneration += 1
    backgroundReleaseHandler.removeCallbacksAndMessages(null)
    TorsaRiaMobilePlugin.cancelBackgroundUiRelease(backgroundReleaseGeneration)
  }

  private fun tryReleaseBackgroundUi(generation: Long, attempt: Int = 0) {
    val webView = currentWebView ?: return
    if (!backgroundReleaseIsCurrent(generation, webView)) return
    Log.i("TorsaRiaUiRelease", "check_ui attempt=$attempt")
    // Native checks come first, so the page is only asked once nothing on the Android side blocks
    // the release.
    if (!AndroidUiHost.canReleaseProcessExcept(this) || !AndroidUpdateDownloadService.canReleaseUiProcess() || androidUiHost.hasPendingActions() || !TorsaRiaMobilePlugin.canReleaseBackgroundUi(this, webView)) {
      Log.i("TorsaRiaUiRelease", "native_ui_busy")
      scheduleBackgroundReleaseRetry(generation, webView, attempt)
      return
    }
    // Shared by the timeout and the script callback; whichever runs first sets it, and the other
    // then does nothing.
    var answered = false
    val deadline = SystemClock.elapsedRealtime() + BACKGROUND_RELEASE_REPLY_MS
    val timeout = Runnable {
      answered = true
      Log.i("TorsaRiaUiRelease", "page_timeout")
      scheduleBackgroundReleaseRetry(generation, webView, attempt)
    }
    backgroundReleaseHandler.postDelayed(timeout, BACKGROUND_RELEASE_REPLY_MS)
    try {
      // The script yields the string true only when the page hook exists and returns exactly true;
      // a missing hook or a thrown error yields false.
      webView.evaluateJavascript("(()=>{try{return typeof window.__TORSARIA_CAN_SUSPEND_UI__==='function'&&window.__TORSARIA_CAN_SUSPEND_UI__()===true}catch(_){return false}})()") { allowed ->
        if (answered) return@evaluateJavascript
        answered = true
        backgroundReleaseHandler.removeCallbacks(timeout)
        if (!backgroundReleaseIsCurrent(generation, webView)) return@evaluateJavascript
        // A reply that arrives after the deadline counts as a refusal, and the native checks are
        // repeated because the page answered asynchronously.
        if (SystemClock.elapsedRealtime() > deadline || allowed != "true" || androidUiHost.hasPendingActions() || !TorsaRiaMobilePlugin.canReleaseBackgroundUi(this, webView)) {
          scheduleBackgroundReleaseRetry(generation, webView, attempt)
          Log.i("TorsaRiaUiRelease", "page_not_ready")
          return@evaluateJavascript
        }
        prepareBackgroundProcessRelease(generation, webView) { scheduleBackgroundReleaseRetry(generation, webView, attempt) }
      }
    } catch (e: Exception) {
      // If evaluateJavascript throws, the timeout is cancelled and the attempt is retried like a
      // refusal.
      answered = true
      backgroundReleaseHandler.removeCallbacks(timeout)
      scheduleBackgroundReleaseRetry(generation, webView, attempt)
    }
  }

  private fun prepareBackgroundProcessRelease(
    generation: Long,
    webView: WebView,
    retry: () -> Unit
  ) {
    // Uses the same first-wins flag and timeout scheme as the page query, with the caller
    // supplying the retry.
    var answered = false
    val deadline = SystemClock.elapsedRealtime() + BACKGROUND_RELEASE_REPLY_MS
    val timeout = Runnable {
      answered = true
      retry()
    }
    backgroundReleaseHandler.postDelayed(timeout, BACKGROUND_RELEASE_REPLY_MS)
    TorsaRiaMobilePlugin.prepareBackgroundUiProcessRelease(this, webView) { ready ->
      Log.i("TorsaRiaUiRelease", "host_ready=$ready")
      if (answered) return@prepareBackgroundUiProcessRelease
      answered = true
      backgroundReleaseHandler.removeCallbacks(timeout)
      if (!backgroundReleaseIsCurrent(generation, webView)) return@prepareBackgroundUiProcessRelease
      // markBackgroundRelease is last in the short-circuit chain, so it runs only after every
      // other check has passed.
      if (!ready || SystemClock.elapsedRealtime() > deadline || !AndroidUiHost.canReleaseProcessExcept(this) || !AndroidUpdateDownloadService.canReleaseUiProcess() || androidUiHost.hasPendingActions() || !TorsaRiaMobilePlugin.canReleaseBackgroundUi(this, webView) || !AndroidUiHost.markBackgroundRelease(this)) {
        retry()
        return@prepareBackgroundUiProcessRelease
      }
      // The revision recorded here is what onDestroy passes to canExitReleasedProcess before
      // exiting the process.
      releasedProcessRevision = AndroidUiHost.processReleaseRevision()
      backgroundUiReleased = true
      AppIcons.showRequested(applicationContext)
      finish()
    }
  }

  private fun scheduleBackgroundReleaseRetry(generation: Long, webView: WebView, attempt: Int) {
    // Attempt 0 retries after 60 s, attempt 1 after 5 min and attempt 2 after 15 min; once attempt
    // 3 fails, nothing more is scheduled until the next stop.
    if (attempt >= BACKGROUND_RELEASE_RETRY_DELAYS_MS.size) return
    if (!backgroundReleaseIsCurrent(generation, webView)) return
    val delay = BACKGROUND_RELEASE_RETRY_DELAYS_MS[attempt]
    backgroundReleaseHandler.postDelayed({ tryReleaseBackgroundUi(generation, attempt + 1) }, delay)
    TorsaRiaMobilePlugin.scheduleBackgroundUiRelease(SystemClock.elapsedRealtime() + delay, generation)
  }

  /**
   * An attempt counts only while its generation is current, the activity is stopped and below
   * STARTED, not finishing, destroyed or changing configuration, and the same WebView is still
   * attached.
   */
  private fun backgroundReleaseIsCurrent(generation: Long, webView: WebView): Boolean =
    generation == backgroundReleaseGeneration &&
      stopped &&
      !resumed &&
      !isFinishing &&
      !isDestroyed &&
      !isChangingConfigurations &&
      currentWebView === webView &&
      !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

  companion object {
    private const val UI_SESSION_KEY = "torsaria.uiSession"
    private const val BACKGROUND_RECREATED_KEY = "torsaria.backgroundUiRecreated"
    // A new random id for each process, so saved state restored into a later process never matches
    // it.
    private val processUiSession: String = UUID.randomUUID().toString()
    private const val BACKGROUND_RELEASE_DELAY_MS = 5 * 60_000L
    private const val BACKGROUND_RELEASE_REPLY_MS = 5_000L
    private val BACKGROUND_RELEASE_RETRY_DELAYS_MS = longArrayOf(60_000L, 5 * 60_000L, 15 * 60_000L)
    // Companion fields live as long as the process and outlast individual activity instances.
    private var launched = false
    private var backgroundUiReleased = false
  }
  private external fun activityState(id: Int, active: Boolean)
}
