/*
 * Connects a Tauri WebView front end to native Android. Most @Command methods hand their Invoke to
 * run(), which runs the command on a cached thread pool, sends the name and JSON arguments to the
 * core through AndroidBridge, and then resolves or rejects the call. The remaining commands do UI
 * work on the main thread: confirmation dialogs, back-gesture events sent to the page as DOM
 * CustomEvents, safe-area CSS variables, theme, haptics, and launching settings or browsers.
 * Connecting a tunnel runs through connectTunnel, prepareConnectPermission, an optional
 * notification prompt, VPN consent and finally run(), with the pending state kept in two maps
 * keyed by invoke id. The companion tracks the single current instance and allows the background
 * UI process to be released or exited only when no work of any kind is pending.
 */
package net.torsaria.mobile

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.RoundedCorner
import android.view.VelocityTracker
import android.view.WindowManager
import android.view.animation.PathInterpolator
import android.webkit.WebView
import androidx.activity.BackEventCompat
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import app.tauri.annotation.Permission
import app.tauri.annotation.PermissionCallback
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import app.tauri.plugin.PluginManager
import com.google.android.material.color.MaterialColors
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Registers the alias "notifications" for POST_NOTIFICATIONS, so the Tauri permission API can
 * request that permission under this name.
 */
@TauriPlugin(
  permissions = [
    Permission(
      alias = "notifications",
      strings = ["android.permission.POST_NOTIFICATIONS"],
    ),
  ],
)
/**
 * Each instance belongs to one Activity. The companion's attach builds a new instance only when
 * the activity changes, and onDestroy ignores callbacks for any other activity.
 */
class TorsaRiaMobilePlugin(private val activity: Activity) : Plugin(activity) {
  /**
   * Prepares the wake service and the bridge before any command can arrive. It then publishes
   * itself as current so the companion's checks see this instance. The keep-screen-on flag belongs
   * to a single window, so it is applied again here if a router install is still active from an
   * earlier instance.
   */
  init {
    val appContext = activity.applicationContext
    UiProcessWakeService.prepare(appContext)
    AndroidBridge.initialize(activity.applicationContext)
    current = this
    if (routerInstallActive) keepScreenOn(true)
  }

  /**
   * Used only to scrub error messages before they are sent to the web side.
   */
  private val store by lazy { PrivateStore(activity.applicationContext) }
  /**
   * Per-instance pool that onDestroy shuts down. After that, execute throws
   * RejectedExecutionException, which run and connectTunnel turn into a rejection.
   */
  private val io = trackedExecutor()
  /**
   * Counts run() commands from submission until they finish. It is incremented before execute, so
   * canReleaseBackgroundUi never sees zero while a command is being handed to the pool.
   */
  private val runningCommands = AtomicInteger(0)
  private val routingRulesExport = RoutingRulesFileExport(activity, io)
  /**
   * Lease JSON returned by prepareConnectPermission, keyed by invoke id. run() removes it and
   * passes it to the core as permissionLease.
   */
  private val permissionRequests = ConcurrentHashMap<Long, JSONObject>()
  /**
   * Holds each connect Invoke while its permission flow is pending. Later steps compare by
   * identity, so a cancelled or replaced entry makes them stop.
   */
  private val permissionInvokes = ConcurrentHashMap<Long, Invoke>()
  /**
   * Invoke whose verification receipt is being prepared on io; null when no preparation is
   * running.
   */
  private var openFluxPreparing: Invoke? = null
  /**
   * Receipt and Invoke of the verification activity that is currently open.
   */
  private var openFluxRequest: Pair<String, Invoke>? = null
  /**
   * Receipt from a verification that succeeded but has not been consumed yet. It is discarded on
   * pause, on the next openFluxVerify and on destroy.
   */
  private var openFluxReceipt: String? = null
  @Volatile
  private var resumed = false
  /**
   * Set when a command opens another activity (picker, chooser, prompt, settings), so the pause
   * that follows does not let the background UI be released. activityResumed clears it.
   */
  private var holdBackgroundReleaseUntilResume = false
  /**
   * Bumped by every replayInsets call and by onDestroy. A retry loop stops once its captured
   * revision no longer matches.
   */
  private var insetRevision = 0L
  private var backCallback: OnBackPressedCallback? = null
  private var backGesture: BackGesture? = null
  /**
   * The pending frame callback together with the view it was posted to, kept so it can be removed
   * again.
   */
  private var backProgressFrame: Pair<WebView, Runnable>? = null
  /**
   * Reused buffer for getLocationInWindow, which avoids allocating on each progress event.
   */
  private val backViewLocation = IntArray(2)
  /**
   * Shapes the gesture progress into the x position fed to the velocity tracker.
   */
  private val backGestureInterpolator = PathInterpolator(0.1f, 0.1f, 0f, 1f)
  /**
   * Null until setSystemTheme runs. Dialogs and openInAppBrowser fall back to their own defaults
   * while it is null.
   */
  private var darkTheme: Boolean? = null
  private var currentWebView: WeakReference<WebView>? = null
  private val foldPosture = FoldPostureBridge(activity)
  private var confirmationOwner: ConfirmationOwner? = null
  /**
   * Dismissed request ids in insertion order, capped at 64 with the oldest evicted first.
   */
  private val cancelledConfirmations = LinkedHashSet<String>()
  /**
   * Main-looper handler whose callbacks and messages are all removed in onDestroy.
   */
  private val verificationHandler = Handler(Looper.getMainLooper())
  /**
   * Lazy, so onDestroy's destroy() call creates the helper even if it was never used. It gets the
   * theme getter and run as the continuation once permission is settled.
   */
  private val wifiSsidPermission by lazy {
    WifiSsidPermission(activity, this::darkTheme, this::run)
  }
  private val simCardsPermission by lazy {
    SimCardsPermission(activity, this::darkTheme, this::run)
  }
  /**
   * Forwards lifecycle pause and resume. load removes it before adding it, so a repeated load
   * never registers it twice.
   */
  private val activityLifecycle = object : DefaultLifecycleObserver {
    override fun onPause(owner: LifecycleOwner) {
      activityPaused()
    }

    override fun onResume(owner: LifecycleOwner) {
      activityResumed()
    }
  }

  internal val isAvailable: Boolean
    get() = !activity.isDestroyed && !activity.isFinishing

  private external fun initializeRustTls(context: Context): Boolean

  /**
   * Cancels an in-progress back gesture, so the page receives a cancel event. Also discards any
   * unconsumed verification receipt, so it cannot outlive leaving the screen.
   */
  private fun activityPaused() {
    cancelBackGesture()
    resumed = false
    openFluxReceipt?.let(::discardVerification)
    openFluxReceipt = null
    AndroidAppUpdater.paused(activity)
  }

  /**
   * Clears the background-release hold and refreshes the core UI policy off the main thread,
   * ignoring failures. The change events are sent again because the notify methods stay silent
   * while paused, and the page may have missed updates.
   */
  private fun activityResumed() {
    resumed = true
    holdBackgroundReleaseUntilResume = false
    io.execute {
      runCatching { AndroidBridge.getCore().execute("refreshUiPolicy", JSONObject()) }
    }
    notifySamsungLiveUpdatesChanged()
    notifyZapretStatusChanged()
    AndroidAppUpdater.resumed(activity)
    currentWebView?.get()?.let(::replayInsets)
    notifyTunnelStatusChanged()
  }

  /**
   * Runs for each WebView the plugin is attached to. A failed native TLS setup throws from check,
   * so nothing below runs. The previous back callback is removed before a new one is bound, so two
   * callbacks never stack.
   */
  override fun load(webView: WebView) {
    check(initializeRustTls(activity.applicationContext)) {
      "Не удалось подготовить защищённые подключения Android"
    }
    AndroidAppUpdater.resumed(activity)
    AndroidBridge.attach(this)
    cancelBackGesture()
    backCallback?.remove()
    currentWebView = WeakReference(webView)
    // Read directly from the lifecycle so resumed is correct even before the observer delivers an
    // event.
    resumed = (activity as? AppCompatActivity)
      ?.lifecycle
      ?.currentState
      ?.isAtLeast(Lifecycle.State.RESUMED) == true
    (activity as? AppCompatActivity)?.lifecycle?.run {
      removeObserver(activityLifecycle)
      addObserver(activityLifecycle)
    }
    bindBackNavigation()
    // Pushes the safe-area CSS variables on every inset dispatch. The insets are returned
    // unconsumed, so child views still receive them.
    ViewCompat.setOnApplyWindowInsetsListener(webView) { view, insets ->
      val bars = insets.getInsets(
        WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
      )
      webView.evaluateJavascript(safeAreaScript(bars, view.resources.displayMetrics.density), null)
      insets
    }
    foldPosture.attach(webView)
    AppLock.applyPrivacy(activity)
    // The listener fires only when insets are dispatched and the page may not be ready yet, so
    // replayInsets retries until it is.
    replayInsets(webView)
    io.execute {
      runCatching { AndroidBridge.getCore().execute("refreshSystemActions", JSONObject()) }
    }
  }

  /**
   * Only an AppCompatActivity has the dispatcher. The callback is always enabled, so system back
   * never finishes the activity directly; the page reacts to start, progress, cancel and commit
   * events. Gesture ids come from a companion counter and keep rising across instances.
   */
  private fun bindBackNavigation() {
    val owner = activity as? AppCompatActivity ?: return
    val callback = object : OnBackPressedCallback(true) {
      // Any leftover gesture is cancelled first, so the page always sees a cancel before the next
      // start.
      override fun handleOnBackStarted(backEvent: BackEventCompat) {
        cancelBackGesture()
        val view = currentWebView?.get() ?: return
        val gesture = BackGesture(
          ++nextBackGestureId,
          backProgress(backEvent),
          backEvent.swipeEdge,
          backTouchY(backEvent, view),
          backCornerRadius(view),
        )
        backGesture = gesture
        trackBackVelocity(gesture)
        sendBackGesture(gesture, "start")
      }

      override fun handleOnBackProgressed(backEvent: BackEventCompat) {
        val gesture = backGesture ?: return
        val view = currentWebView?.get() ?: return
        gesture.progress = backProgress(backEvent)
        gesture.touchY = backTouchY(backEvent, view)
        trackBackVelocity(gesture)
        if (backProgressFrame != null) return
        // Progress events are coalesced to one dispatch per animation frame.
        val frame = Runnable {
          // Clears itself before dispatching, so the next progress event can schedule a new frame.
          // backGesture is read when the frame runs, so nothing is sent if the gesture ended in
          // the meantime.
          backProgressFrame = null
          backGesture?.let { sendBackGesture(it, "progress") }
        }
        backProgressFrame = view to frame
        view.postOnAnimation(frame)
      }

      override fun handleOnBackCancelled() {
        cancelBackGesture()
      }

      // When no start event came first, as with a plain button press, a gesture is built with
      // progress 1, the left edge, touchY 0.5 and no corner radius. Its tracker has no samples, so
      // its velocity stays 0.
      override fun handleOnBackPressed() {
        clearBackProgressFrame()
        val finished = backGesture
          ?: BackGesture(++nextBackGestureId, 1f, BackEventCompat.EDGE_LEFT, 0.5f, 0f)
        backGesture = null
        finishBackVelocity(finished, true)
        sendBackGesture(finished, "commit")
      }
    }
    owner.onBackPressedDispatcher.addCallback(owner, callback)
    backCallback = callback
  }

  /**
   * Takes the largest positive rounded-corner radius of the four corners as a fraction of the view
   * width, clamped to 0..0.5. For example, 120 px on a 1080 px wide view gives about 0.111. Below
   * API 31, with zero width or with no insets, the result is 0.
   */
  private fun backCornerRadius(view: WebView): Float {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && view.width > 0) {
      val insets = view.rootWindowInsets
      if (insets != null) {
        val radius = listOf(
          RoundedCorner.POSITION_TOP_LEFT,
          RoundedCorner.POSITION_TOP_RIGHT,
          RoundedCorner.POSITION_BOTTOM_LEFT,
          RoundedCorner.POSITION_BOTTOM_RIGHT,
        )
          .mapNotNull { insets.getRoundedCorner(it)?.radius }
          .filter { it > 0 }
          .maxOrNull()
        return ((radius ?: 0).toFloat() / view.width).coerceIn(0f, 0.5f)
      }
    }
    return 0f
  }

  /**
   * A NaN or infinite progress becomes 0; any other value is clamped to 0..1.
   */
  private fun backProgress(backEvent: BackEventCompat): Float {
    val progress = backEvent.progress
    if (progress.isFinite()) {
      return backEvent.progress.coerceIn(0f, 1f)
    }
    return 0f
  }

  /**
   * Converts the window touch position into a fraction of the view height. Touch 900, view top 100
   * and height 1600 give (900-100)/1600 = 0.5. The result is clamped to -1..2 so touches outside
   * the view stay bounded. A non-finite touch or zero height gives 0.5.
   */
  private fun backTouchY(backEvent: BackEventCompat, view: WebView): Float {
    val touchY = backEvent.touchY
    if (touchY.isFinite() && view.height > 0) {
      view.getLocationInWindow(backViewLocation)
      return ((backEvent.touchY - backViewLocation[1]) / view.height).coerceIn(-1f, 2f)
    }
    return 0.5f
  }

  /**
   * Safe to call repeatedly: the frame is always cleared, but a cancel event is sent only while a
   * gesture exists.
   */
  private fun cancelBackGesture() {
    clearBackProgressFrame()
    val finished = backGesture ?: return
    backGesture = null
    finishBackVelocity(finished)
    sendBackGesture(finished, "cancel")
  }

  private fun clearBackProgressFrame() {
    backProgressFrame?.let { it.first.removeCallbacks(it.second) }
    backProgressFrame = null
  }

  /**
   * Feeds the tracker a synthetic MOVE event whose x is the interpolated progress, so the velocity
   * comes out in progress units rather than pixels. Event times are counted from startedAt. The
   * event is recycled even if addMovement throws.
   */
  private fun trackBackVelocity(gesture: BackGesture) {
    val tracker = gesture.velocityTracker ?: return
    val event = MotionEvent.obtain(
      gesture.startedAt,
      SystemClock.uptimeMillis(),
      MotionEvent.ACTION_MOVE,
      backGestureInterpolator.getInterpolation(gesture.progress),
      0f,
      0,
    )
    try {
      tracker.addMovement(event)
      gesture.velocitySamples += 1
    } finally {
      event.recycle()
    }
  }

  /**
   * The field is nulled first so the tracker is recycled exactly once. Velocity is computed only
   * on commit and only with at least two samples, since one point has no velocity; cancels keep 0.
   * computeCurrentVelocity(1000) gives units per second.
   */
  private fun finishBackVelocity(gesture: BackGesture, commit: Boolean = false) {
    val tracker = gesture.velocityTracker ?: return
    gesture.velocityTracker = null
    try {
      if (commit && gesture.velocitySamples >= 2) {
        tracker.computeCurrentVelocity(1000)
        gesture.velocity = tracker.xVelocity.takeIf { it.isFinite() } ?: 0f
      }
    } finally {
      tracker.clear()
      tracker.recycle()
    }
  }

  /**
   * Does nothing once the activity is finishing. The JSON text is valid as a JavaScript object
   * literal, so it is embedded directly in the CustomEvent detail.
   */
  private fun sendBackGesture(gesture: BackGesture, phase: String) {
    if (!isAvailable) return
    val detail = JSONObject()
    detail.put("id", gesture.id)
    detail.put("phase", phase)
    detail.put("progress", gesture.progress)
    detail.put("edge", gesture.edge)
    detail.put("apiLevel", Build.VERSION.SDK_INT)
    detail.put("touchY", gesture.touchY)
    detail.put("cornerRadius", gesture.cornerRadius)
    detail.put("velocity", gesture.velocity)
    currentWebView?.get()?.evaluateJavascript(
      "window.dispatchEvent(new CustomEvent('android-back-gesture',{detail:$detail}))",
      null,
    )
  }

  /**
   * Like every command below whose body is run(invoke), this forwards the command name and raw
   * arguments to the core and replies with its result.
   */
  @Command
  fun takeQuickAction(invoke: Invoke) = run(invoke)

  @Command
  fun appendHostDiagnostic(invoke: Invoke) = run(invoke)

  @Command
  fun consumeAppleAction(invoke: Invoke) = run(invoke)

  @Command
  fun clearAppleActions(invoke: Invoke) = run(invoke)

  @Command
  fun assertCanDisconnect(invoke: Invoke) = run(invoke)

  @Command
  fun assertCanRunAutoMode(invoke: Invoke) = run(invoke)

  @Command
  fun disarmOnDemand(invoke: Invoke) = run(invoke)

  @Command
  fun disconnectTunnel(invoke: Invoke) = run(invoke)

  @Command
  fun disconnectConnectedTunnel(invoke: Invoke) = run(invoke)

  @Command
  fun switchConnectedTunnel(invoke: Invoke) = run(invoke)

  @Command
  fun disconnectConnectedInvalidActivation(invoke: Invoke) = run(invoke)

  @Command
  fun disconnectCleanupTunnel(invoke: Invoke) = run(invoke)

  @Command
  fun configureTunnel(invoke: Invoke) = run(invoke)

  @Command
  fun setDynamicFallbackApiBase(invoke: Invoke) = run(invoke)

  @Command
  fun dynamicEnsureSession(invoke: Invoke) = run(invoke)

  @Command
  fun dynamicCredentialReference(invoke: Invoke) = run(invoke)

  @Command
  fun setDynamicConfigIds(invoke: Invoke) = run(invoke)

  @Command
  fun invalidateDisconnectedTunnel(invoke: Invoke) = run(invoke)

  @Command
  fun invalidateDisconnectedSnapshots(invoke: Invoke) = run(invoke)

  @Command
  fun tunnelStatus(invoke: Invoke) = run(invoke)

  @Command
  fun dpiDetails(invoke: Invoke) = run(invoke)

  @Command
  fun dpiPin(invoke: Invoke) = run(invoke)

  @Command
  fun dpiRankerResetDomain(invoke: Invoke) = run(invoke)

  @Command
  fun dpiRankerResetNetwork(invoke: Invoke) = run(invoke)

  @Command
  fun dpiRankerStats(invoke: Invoke) = run(invoke)

  @Command
  fun dpiRankerReset(invoke: Invoke) = run(invoke)

  @Command
  fun dpiReset(invoke: Invoke) = run(invoke)

  @Command
  fun dpiRecheck(invoke: Invoke) = run(invoke)

  @Command
  fun dpiRootProbe(invoke: Invoke) = run(invoke)

  @Command
  fun tunnelMemoryStats(invoke: Invoke) = run(invoke)

  @Command
  fun physicalNetworkHandle(invoke: Invoke) = run(invoke)

  @Command
  fun cachePruneSubscriptionVersions(invoke: Invoke) = run(invoke)

  @Command
  fun cacheDeleteSubscriptionVersions(invoke: Invoke) = run(invoke)

  @Command
  fun cacheDeleteAll(invoke: Invoke) = run(invoke)

  @Command
  fun clearPrivateData(invoke: Invoke) = run(invoke)

  @Command
  fun prepareGeoBaseline(invoke: Invoke) = run(invoke)

  @Command
  fun stageGeoFile(invoke: Invoke) = run(invoke)

  @Command
  fun proxyServerAddresses(invoke: Invoke) = run(invoke)

  @Command
  fun transparentProxyProbe(invoke: Invoke) = run(invoke)

  @Command
  fun measureTunnelLatency(invoke: Invoke) = run(invoke)

  @Command
  fun measureConfigLatency(invoke: Invoke) = run(invoke)

  @Command
  fun cancelConfigLatency(invoke: Invoke) = run(invoke)

  @Command
  fun currentNetworkClass(invoke: Invoke) = run(invoke)

  @Command
  fun listApps(invoke: Invoke) = run(invoke)

  @Command
  fun deviceInfo(invoke: Invoke) = run(invoke)

  @Command
  fun appBuildNumber(invoke: Invoke) = run(invoke)

  @Command
  fun getSamsungLiveUpdatesInfo(invoke: Invoke) = run(invoke)

  @Command
  fun getAndroidUpdateStatus(invoke: Invoke) = run(invoke)

  @Command
  fun androidUpdateInfo(invoke: Invoke) = run(invoke)

  @Command
  fun installAndroidUpdate(invoke: Invoke) = run(invoke)

  @Command
  fun beginAndroidUpdateDownload(invoke: Invoke) = run(invoke)

  @Command
  fun progressAndroidUpdateDownload(invoke: Invoke) = run(invoke)

  @Command
  fun endAndroidUpdateDownload(invoke: Invoke) = run(invoke)

  @Command
  fun validateAndroidUpdate(invoke: Invoke) = run(invoke)

  @Command
  fun dismissSamsungLiveUpdatesHint(invoke: Invoke) = run(invoke)

  @Command
  fun syncLiveActivity(invoke: Invoke) = run(invoke)

  @Command
  fun syncSleepPolicy(invoke: Invoke) = run(invoke)

  @Command
  fun setLiveActivitiesEnabled(invoke: Invoke) = run(invoke)

  @Command
  fun trafficStats(invoke: Invoke) = run(invoke)

  @Command
  fun powerState(invoke: Invoke) = run(invoke)

  @Command
  fun automationCreate(invoke: Invoke) = run(invoke)

  @Command
  fun automationRevoke(invoke: Invoke) = run(invoke)

  @Command
  fun automationRevokeAll(invoke: Invoke) = run(invoke)

  @Command
  fun automationSetEnabled(invoke: Invoke) = run(invoke)

  @Command
  fun automationSetStatusPackages(invoke: Invoke) = run(invoke)

  @Command
  fun automationState(invoke: Invoke) = run(invoke)

  /**
   * With requestPermission the helper may show a system prompt. The hold flag is set because that
   * prompt pauses the activity. Without the flag the core is queried directly.
   */
  @Command
  fun currentWifiSsid(invoke: Invoke) {
    if (JSONObject(invoke.getRawArgs()).optBoolean("requestPermission")) {
      holdBackgroundReleaseUntilResume = true
      wifiSsidPermission.request(invoke)
    } else {
      run(invoke)
    }
  }

  /**
   * Same split as currentWifiSsid: the permission request goes through the helper, and everything
   * else goes to run().
   */
  @Command
  fun simCards(invoke: Invoke) {
    if (JSONObject(invoke.getRawArgs()).optBoolean("requestPermission")) {
      holdBackgroundReleaseUntilResume = true
      simCardsPermission.request(invoke)
    } else {
      run(invoke)
    }
  }

  @Command
  fun proxyCredentialSet(invoke: Invoke) = run(invoke)

  @Command
  fun proxyCredentialGet(invoke: Invoke) = run(invoke)

  @Command
  fun proxyCredentialDelete(invoke: Invoke) = run(invoke)

  @Command
  fun proxyCredentialMetadata(invoke: Invoke) = run(invoke)

  @Command
  fun proxyCredentialsDeleteAll(invoke: Invoke) = run(invoke)

  @Command
  fun proxyCredentialsPrune(invoke: Invoke) = run(invoke)

  /**
   * Answers synchronously from local checks; the core is not involved.
   */
  @Command
  fun gamingPermissions(invoke: Invoke) {
    val ctx = activity.applicationContext
    invoke.resolve(
      JSObject().apply {
        put("usageAccess", GamingAutoStart.usageAccessGranted(ctx))
        put("overlay", GamingPingOverlay.permitted(ctx))
        put("overlaySupported", GamingPingOverlay.supported(ctx))
        put("notifications", GamingAutoStart.notificationsAllowed(ctx))
      },
    )
  }

  /**
   * On API 33+ without the grant, asks through the host. The invoke then resolves with the current
   * state, whatever the user chose. Below API 33, or when already granted, it resolves at once.
   */
  @Command
  fun requestGamingNotifications(invoke: Invoke) {
    val ctx = activity.applicationContext
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") !=
      PackageManager.PERMISSION_GRANTED
    ) {
      (activity as AndroidUiHost.Owner).androidUiHost.requestNotifications(invoke) {
        invoke.resolve(
          JSObject().apply { put("granted", GamingAutoStart.notificationsAllowed(ctx)) },
        )
      }
      return
    }
    invoke.resolve(JSObject().apply { put("granted", GamingAutoStart.notificationsAllowed(ctx)) })
  }

  /**
   * VpnService.prepare returns null when this app already holds VPN consent, so consent is
   * reported without showing anything. Otherwise the consent activity is launched through the
   * host.
   */
  @Command
  fun gamingVpnConsent(invoke: Invoke) {
    if (VpnConsent.granted(activity)) {
      invoke.resolve(JSObject().apply { put("granted", true) })
      return
    }
    val prepare = VpnService.prepare(activity)
    if (prepare == null) {
      invoke.resolve(JSObject().apply { put("granted", true) })
      return
    }
    (activity as AndroidUiHost.Owner).androidUiHost.startActivity(
      invoke,
      prepare,
    ) { gamingVpnConsentResult(invoke, it) }
  }

  /**
   * Both RESULT_OK and a fresh VpnConsent check are required before granted is reported as true.
   */
  @ActivityCallback
  fun gamingVpnConsentResult(invoke: Invoke, result: ActivityResult) {
    invoke.resolve(
      JSObject().apply {
        put(
          "granted",
          result.resultCode == Activity.RESULT_OK && VpnConsent.granted(activity),
        )
      },
    )
  }

  /**
   * Each kind first tries an intent for this package, then a more general fallback; the first one
   * that starts resolves the call. A missing or unknown kind is rejected. The hold flag is set
   * before launching and rolled back when no intent starts.
   */
  @Command
  fun openGamingPermissionSettings(invoke: Invoke) {
    val kind = runCatching { JSONObject(invoke.getRawArgs()).getString("kind") }.getOrNull()
    val packageUri = Uri.parse("package:${activity.packageName}")
    val intents = when (kind) {
      "usage" -> listOf(
        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, packageUri),
        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
      )

      "overlay" -> listOf(
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri),
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
      )

      "notifications" -> listOf(
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName),
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri),
      )

      else -> {
        invoke.reject("Некорректное разрешение")
        return
      }
    }
    holdBackgroundReleaseUntilResume = true
    for (intent in intents) {
      if (runCatching { activity.startActivity(intent) }.isSuccess) {
        invoke.resolve()
        return
      }
    }
    holdBackgroundReleaseUntilResume = false
    invoke.reject("Не удалось открыть настройки Android")
  }

  @Command
  fun gamingNetworks(invoke: Invoke) = run(invoke)

  /**
   * The reason is capped at 200 characters. settled makes the invoke resolve only once, even if
   * AppLock reports more than one outcome.
   */
  @Command
  fun appLockAuthenticate(invoke: Invoke) {
    val reason = JSONObject(invoke.getRawArgs()).optString("reason").take(200)
    activity.runOnUiThread {
      var settled = false
      AppLock.authenticate(activity, reason) { outcome ->
        if (!settled) {
          settled = true
          invoke.resolve(JSObject().apply { put("outcome", outcome) })
        }
      }
    }
  }

  @Command
  fun setAppLockPrivacy(invoke: Invoke) {
    val enabled = JSONObject(invoke.getRawArgs()).optBoolean("enabled")
    activity.runOnUiThread {
      AppLock.setPrivacy(activity, enabled, isAvailable)
      invoke.resolve()
    }
  }

  /**
   * The call fails if "dark" is missing. oled is honoured only when dark is true. The window and
   * the WebView get the same surface colour, and system-bar icons turn dark only for the light
   * theme. Insets are replayed afterwards.
   */
  @Command
  fun setSystemTheme(invoke: Invoke) {
    val value = JSONObject(invoke.getRawArgs())
    val dark = value.getBoolean("dark")
    val followSystem = value.optBoolean("followSystem", false)
    val oled = dark && value.optBoolean("oled", false)
    darkTheme = dark
    activity.getSharedPreferences("torsaria-ui", Context.MODE_PRIVATE)
      .edit()
      .putBoolean("dark_theme", dark)
      .putBoolean("oled_theme", oled)
      .putBoolean("follow_system", followSystem)
      .apply()
    // Light theme, OLED black, or otherwise dark grey. For example, dark=true with oled=false
    // selects the last branch.
    val surface =
      Color.parseColor(
        when {
          !dark -> "#e6f1ff"
          oled -> "#000000"
          else -> "#101010"
        },
      )
    activity.window.setBackgroundDrawable(ColorDrawable(surface))
    currentWebView?.get()?.setBackgroundColor(surface)
    WindowCompat.getInsetsController(activity.window, activity.window.decorView).apply {
      isAppearanceLightStatusBars = !dark
      isAppearanceLightNavigationBars = !dark
    }
    currentWebView?.get()?.let(::replayInsets)
    invoke.resolve()
  }

  @Command
  fun openProbeTunnel(invoke: Invoke) = run(invoke)

  @Command
  fun closeProbeTunnel(invoke: Invoke) = run(invoke)

  @Command
  fun activateSnapshot(invoke: Invoke) = run(invoke)

  @Command
  fun readDiagnostics(invoke: Invoke) = run(invoke)

  @Command
  fun shareDiagnostics(invoke: Invoke) = run(invoke)

  @Command
  fun setAppleActionAuthenticated(invoke: Invoke) = run(invoke)

  @Command
  fun setAppleActionConnected(invoke: Invoke) = run(invoke)

  @Command
  fun setAppleActionSelected(invoke: Invoke) = run(invoke)

  @Command
  fun setAppleActionLocations(invoke: Invoke) = run(invoke)

  @Command
  fun setAppleActionConfigs(invoke: Invoke) = run(invoke)

  @Command
  fun setAppleActionNetworkAuto(invoke: Invoke) = run(invoke)

  @Command
  fun setAppleActionNetworkAutoIdentities(invoke: Invoke) = run(invoke)

  /**
   * A file picker will pause the activity, so background release is held until resume.
   */
  @Command
  fun saveRoutingRulesFile(invoke: Invoke) {
    holdBackgroundReleaseUntilResume = true
    routingRulesExport.save(invoke)
  }

  @Command
  fun cacheRead(invoke: Invoke) = run(invoke)

  @Command
  fun cacheWrite(invoke: Invoke) = run(invoke)

  @Command
  fun cacheDelete(invoke: Invoke) = run(invoke)

  @Command
  fun keychainSet(invoke: Invoke) = run(invoke)

  @Command
  fun keychainGet(invoke: Invoke) = run(invoke)

  @Command
  fun keychainDelete(invoke: Invoke) = run(invoke)

  @Command
  fun openFluxStore(invoke: Invoke) = run(invoke)

  @Command
  fun openFluxPrune(invoke: Invoke) = run(invoke)

  @Command
  fun openFluxDeleteAll(invoke: Invoke) = run(invoke)

  @Command
  fun openFluxVerificationAvailable(invoke: Invoke) = run(invoke)

  @Command
  fun openFluxVerificationCommit(invoke: Invoke) = run(invoke)

  @Command
  fun openFluxVerificationDiscard(invoke: Invoke) = run(invoke)

  @Command
  fun shareText(invoke: Invoke) = run(invoke)

  @Command
  fun shareTextFile(invoke: Invoke) = run(invoke)

  @Command
  fun revealLaunchScreen(invoke: Invoke) {
    LaunchReveal.reveal(activity, currentWebView?.get())
    invoke.resolve()
  }

  /**
   * All state is touched on the main thread. A dismiss that arrived before the dialog is shown
   * answers false without showing it. Only one dialog may be open at a time. The positive button
   * only marks confirmed; every way of closing the dialog ends in finishConfirmation, which
   * resolves the invoke once.
   */
  @Command
  fun showConfirm(invoke: Invoke) {
    activity.runOnUiThread {
      // Declared outside try so the catch block can roll back. The button lambda reads it at click
      // time, when it has already been assigned.
      var createdOwner: ConfirmationOwner? = null
      try {
        val value = JSONObject(invoke.getRawArgs())
        // isNull is true for a missing key as well as an explicit JSON null, so both mean no id.
        val requestId = if (value.isNull("requestId")) null else value.getString("requestId")
        require(requestId == null || validConfirmationId(requestId)) {
          "Некорректный идентификатор диалога"
        }
        if (requestId != null && cancelledConfirmations.remove(requestId)) {
          resolve(invoke, JSONObject().put("confirmed", false))
          return@runOnUiThread
        }
        check(isAvailable) { "Окно приложения недоступно" }
        check(confirmationOwner == null) { "Другой системный диалог уже открыт" }
        val builder = AndroidMaterialUi.dialog(activity, darkTheme)
          .setTitle(value.getString("header"))
          .setMessage(value.getString("text"))
          .setPositiveButton(value.getString("confirmTitle")) { _, _ ->
            createdOwner?.confirmed = true
          }
        // showCancel defaults to true. The negative button needs no action, because the dismiss
        // listener reports the answer.
        if (value.optBoolean("showCancel", true)) {
          builder.setNegativeButton(value.optString("cancelTitle", "Отмена")) { _, _ -> }
        }
        val dialog = builder.create()
        val owner = ConfirmationOwner(requestId, invoke, dialog)
        createdOwner = owner
        // Set before show(), so even an immediate dismissal resolves the invoke.
        dialog.setOnDismissListener { finishConfirmation(owner) }
        confirmationOwner = owner
        dialog.show()
        // getButton returns the button only after show(), so the colour is changed afterwards.
        if (value.optBoolean("destructive")) {
          // The theme's colorError attribute colours the confirm button.
          dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(MaterialColors.getColor(dialog.context, R.attr.colorError, "confirmation"))
        }
      } catch (e: Exception) {
        // If the dialog was already answered, nothing more is done. Otherwise answered is set
        // before dismiss(), so the dismiss listener's finishConfirmation returns early and the
        // invoke is rejected only here.
        val owner = createdOwner
        if (owner == null || !owner.answered) {
          if (owner != null) {
            owner.answered = true
            if (confirmationOwner === owner) confirmationOwner = null
            owner.dialog.dismiss()
          }
          invoke.reject(e.message ?: "Не удалось показать диалог")
        }
      }
    }
  }

  /**
   * Records the id even when it matches an open dialog, so a later showConfirm reusing the id
   * resolves false at once. A matching dialog is closed with confirmed false. Whichever of this
   * direct call and the dismiss listener runs first resolves the invoke; the other finds answered
   * already set.
   */
  @Command
  fun dismissConfirm(invoke: Invoke) {
    activity.runOnUiThread {
      try {
        val requestId = JSONObject(invoke.getRawArgs()).getString("requestId")
        require(validConfirmationId(requestId)) { "Некорректный идентификатор диалога" }
        // Remember dismissals that arrive before their dialog is shown.
        if (cancelledConfirmations.add(requestId) && cancelledConfirmations.size > 64) {
          cancelledConfirmations.remove(cancelledConfirmations.first())
        }
        confirmationOwner?.takeIf { it.requestId == requestId }?.let {
          it.confirmed = false
          it.dialog.dismiss()
          finishConfirmation(it)
        }
        invoke.resolve()
      } catch (e: Exception) {
        invoke.reject(e.message ?: "Не удалось закрыть диалог")
      }
    }
  }

  /**
   * answered ensures a single reply. The owner slot is cleared only while it still refers to this
   * owner.
   */
  private fun finishConfirmation(owner: ConfirmationOwner) {
    if (owner.answered) return
    owner.answered = true
    if (confirmationOwner === owner) confirmationOwner = null
    resolve(owner.invoke, JSONObject().put("confirmed", owner.confirmed))
  }

  /**
   * Accepts 1 to 64 printable ASCII characters without space: "req-7" passes, while "a b" and an
   * empty string fail.
   */
  private fun validConfirmationId(value: String): Boolean =
    value.length in 1..64 && value.all { it in '!'..'~' }

  /**
   * Only an https URL together with the expected callback scheme is accepted. Any failure,
   * including malformed JSON, is rejected with one generic message.
   */
  @Command
  fun startWebAuthentication(invoke: Invoke) {
    try {
      val value = JSONObject(invoke.getRawArgs())
      val url = Uri.parse(value.getString("url"))
      require(
        url.scheme == "https" &&
          value.getString("callbackScheme") == "net.torsaria.android",
      ) { "Некорректный адрес входа" }
      val intent = Intent(activity, WebAuthenticationActivity::class.java)
        .putExtra("url", url.toString())
      (activity as AndroidUiHost.Owner).androidUiHost.startActivity(
        invoke,
        intent,
      ) { authenticationResult(invoke, it) }
    } catch (_: Exception) {
      invoke.reject("Не удалось открыть страницу входа")
    }
  }

  /**
   * The callback string is passed to resolveObject as is; a missing extra counts as cancelled.
   */
  @ActivityCallback
  fun authenticationResult(invoke: Invoke, result: ActivityResult) {
    val callback = result.data?.getStringExtra("callback")
    if (result.resultCode == Activity.RESULT_OK && callback != null) {
      invoke.resolveObject(callback)
    } else {
      invoke.reject("Вход отменён")
    }
  }

  @Command
  fun cancelWebAuthentication(invoke: Invoke) {
    WebAuthenticationActivity.cancel()
    invoke.resolve()
  }

  @Command
  fun openVpnSettings(invoke: Invoke) {
    activity.startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
    invoke.resolve()
  }

  /**
   * Tries the most specific settings screen first. Only ActivityNotFoundException moves on to the
   * next target.
   */
  @Command
  fun openPrivateDnsSettings(invoke: Invoke) {
    val targets = listOf(
      Intent("android.settings.PRIVATE_DNS_SETTINGS"),
      Intent(Settings.ACTION_WIRELESS_SETTINGS),
      Intent(Settings.ACTION_SETTINGS),
    )
    for (target in targets) {
      try {
        activity.startActivity(target)
        invoke.resolve()
        return
      } catch (_: ActivityNotFoundException) {
      }
    }
    invoke.reject("Не удалось открыть настройки Android")
  }

  /**
   * Accepts only https with a non-blank host, comparing the scheme case-insensitively. With no
   * stored theme, the system night mode decides the colour scheme. A Custom Tab is tried first,
   * then a plain browsable VIEW intent. Any exception is reported as a single rejection.
   */
  @Command
  fun openInAppBrowser(invoke: Invoke) {
    try {
      val url = Uri.parse(JSONObject(invoke.getRawArgs()).getString("url"))
      require(url.scheme?.lowercase(Locale.ROOT) == "https" && !url.host.isNullOrBlank()) {
        "Неподдерживаемая ссылка"
      }
      val dark = darkTheme
        ?: ((activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
          Configuration.UI_MODE_NIGHT_YES)
      val customTabsPackage = resolveCustomTabsPackage(url)
      if (customTabsPackage != null) {
        val intent = Intent(Intent.ACTION_VIEW, url)
        intent.setPackage(customTabsPackage)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        // The session extra has to be present, even as null, for the intent to be treated as a
        // Custom Tab.
        val session = Bundle()
        session.putBinder("android.support.customtabs.extra.SESSION", null)
        intent.putExtras(session)
        intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1)
        intent.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", true)
        intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 2)
        intent.putExtra("android.support.customtabs.extra.SHARE_MENU_ITEM", false)
        // Passes 2 when the theme is dark and 1 otherwise.
        intent.putExtra("androidx.browser.customtabs.extra.COLOR_SCHEME", if (dark) 2 else 1)
        if (runCatching { activity.startActivity(intent) }.isSuccess) {
          invoke.resolve()
          return
        }
      }
      activity.startActivity(
        Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE),
      )
      invoke.resolve()
    } catch (_: Exception) {
      invoke.reject("Не удалось открыть браузер")
    }
  }

  /**
   * Prefers the default handler for this URL if it is another app that also offers the Custom Tabs
   * service. Otherwise it takes the first browsable handler of a generic https address that does.
   * Returns null when none qualifies.
   */
  private fun resolveCustomTabsPackage(uri: Uri): String? {
    val packageManager = activity.packageManager
    val serviceAction = "android.support.customtabs.action.CustomTabsService"
    val supportsCustomTabs: (String) -> Boolean = { packageName ->
      packageManager.resolveService(Intent(serviceAction).setPackage(packageName), 0) != null
    }
    val preferred = packageManager.resolveActivity(
      Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE),
      PackageManager.MATCH_DEFAULT_ONLY,
    )?.activityInfo?.packageName
    if (preferred != null && preferred != activity.packageName && supportsCustomTabs(preferred)) {
      return preferred
    }
    return packageManager.queryIntentActivities(
      Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
        .addCategory(Intent.CATEGORY_BROWSABLE),
      PackageManager.MATCH_ALL,
    )
      .mapNotNull { it.activityInfo?.packageName }
      .firstOrNull { it != activity.packageName && supportsCustomTabs(it) }
  }

  @Command
  fun openSamsungLiveUpdatesSettings(invoke: Invoke) {
    if (!SamsungLiveUpdates.supported) {
      invoke.reject("Эта настройка доступна только на Samsung")
      return
    }
    // Only a definite false skips development settings. A null (unknown) result still tries them
    // first, falling back to device info and then the main settings screen.
    val targets = if (SamsungLiveUpdates.developerOptionsEnabled(activity) == false) {
      listOf(Settings.ACTION_DEVICE_INFO_SETTINGS, Settings.ACTION_SETTINGS)
    } else {
      listOf(
        Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
        Settings.ACTION_DEVICE_INFO_SETTINGS,
        Settings.ACTION_SETTINGS,
      )
    }
    for (target in targets) {
      if (runCatching { activity.startActivity(Intent(target)) }.isSuccess) {
        invoke.resolve()
        return
      }
    }
    invoke.reject("Не удалось открыть настройки телефона")
  }

  /**
   * The scheme must match one of the four exactly, with no case folding, and there is no fallback
   * intent.
   */
  @Command
  fun openURL(invoke: Invoke) {
    try {
      val url = Uri.parse(JSONObject(invoke.getRawArgs()).getString("url"))
      require(url.scheme in setOf("https", "http", "mailto", "tg")) {
        "Неподдерживаемая ссылка"
      }
      activity.startActivity(Intent(Intent.ACTION_VIEW, url))
      invoke.resolve()
    } catch (_: Exception) {
      invoke.reject("Не удалось открыть ссылку")
    }
  }

  /**
   * Newer feedback constants are used on newer API levels. An unknown kind is rejected before any
   * feedback. Feedback plays only while resumed and available, but a known kind always resolves.
   */
  @Command
  fun triggerHaptic(invoke: Invoke) {
    val key = JSONObject(invoke.getRawArgs()).optString("kind")
    val constant = when (key) {
      "selection" ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
          HapticFeedbackConstants.SEGMENT_TICK
        } else {
          HapticFeedbackConstants.CONTEXT_CLICK
        }

      "success" ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          HapticFeedbackConstants.CONFIRM
        } else {
          HapticFeedbackConstants.VIRTUAL_KEY
        }

      "error" ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          HapticFeedbackConstants.REJECT
        } else {
          HapticFeedbackConstants.LONG_PRESS
        }

      "light", "soft", "impact-light" -> HapticFeedbackConstants.CLOCK_TICK
      "medium", "rigid", "impact-medium", "impact" -> HapticFeedbackConstants.CONTEXT_CLICK
      "heavy", "impact-heavy", "warning" -> HapticFeedbackConstants.LONG_PRESS
      else -> {
        invoke.reject("Неизвестный тип виброотклика")
        return
      }
    }
    if (resumed && isAvailable) {
      activity.window.decorView.performHapticFeedback(constant)
    }
    invoke.resolve()
  }

  /**
   * Continues the connect flow whatever the user answered.
   */
  @PermissionCallback
  fun notificationPermissionResult(invoke: Invoke) {
    connectWithVpnPermission(invoke)
  }

  /**
   * The invoke is registered before submission so cancelConnectPermission can find it while
   * preparation runs off the main thread. The result is then handled on the main thread.
   */
  @Command
  fun connectTunnel(invoke: Invoke) {
    val invokeId = invoke.id
    permissionInvokes[invokeId] = invoke
    try {
      io.execute {
        val prepared = runCatching {
          AndroidBridge.getCore().execute(
            "prepareConnectPermission",
            JSONObject(invoke.getRawArgs()),
          ) as JSONObject
        }
        activity.runOnUiThread { connectTunnelResult(invoke, prepared) }
      }
    } catch (_: RejectedExecutionException) {
      permissionInvokes.remove(invokeId)
      invoke.reject("Окно приложения закрыто")
    }
  }

  @Command
  fun cancelConnectTunnel(invoke: Invoke) = run(invoke)

  /**
   * Rejects every pending connect whose arguments carry the given cancellation token, and drops
   * its lease so later steps of that flow stop as cancelled.
   */
  internal fun cancelConnectPermission(token: String) {
    // Iterates over a copy because entries are removed while looping. remove(invokeId, pending)
    // succeeds only while the key still maps to this same Invoke, so whichever of this cancel and
    // run() removes it first owns the reply.
    for ((invokeId, pending) in permissionInvokes.entries.toList()) {
      if (JSONObject(pending.getRawArgs()).stringOrNull("cancellationToken") == token &&
        permissionInvokes.remove(invokeId, pending)
      ) {
        permissionRequests.remove(invokeId)
        pending.reject("Подключение отменено")
      }
    }
  }

  /**
   * If the entry was removed or replaced, whoever removed it has already replied, so this returns
   * silently. Failure messages are scrubbed and capped at 512 characters. On API 33+, the
   * notification prompt is shown at most once per install; the flag is saved before asking.
   */
  private fun connectTunnelResult(invoke: Invoke, result: Result<JSONObject>) {
    val invokeId = invoke.id
    if (permissionInvokes[invokeId] !== invoke) return
    if (!isAvailable) {
      permissionInvokes.remove(invokeId)
      invoke.reject("Окно приложения закрыто")
      return
    }
    val lease = result.getOrNull()
    if (lease == null) {
      permissionInvokes.remove(invokeId)
      invoke.reject(
        store.scrub(result.exceptionOrNull()?.message ?: "Не удалось подготовить подключение")
          .take(512),
      )
      return
    }
    permissionRequests[invokeId] = lease
    val permissions = activity.getSharedPreferences("android-permissions", Context.MODE_PRIVATE)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      !permissions.getBoolean("notificationsRequested", false) &&
      ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") !=
      PackageManager.PERMISSION_GRANTED
    ) {
      permissions.edit().putBoolean("notificationsRequested", true).apply()
      (activity as AndroidUiHost.Owner).androidUiHost.requestNotifications(invoke) {
        connectWithVpnPermission(invoke)
      }
    } else {
      connectWithVpnPermission(invoke)
    }
  }

  /**
   * Checks again because the notification prompt takes time and a cancel may arrive in between. A
   * proxyOnly lease skips VPN consent. prepare returning null means consent is already held, so
   * the flow goes straight to run().
   */
  private fun connectWithVpnPermission(invoke: Invoke) {
    val invokeId = invoke.id
    if (permissionInvokes[invokeId] !== invoke || permissionRequests[invokeId] == null) {
      permissionRequests.remove(invokeId)
      permissionInvokes.remove(invokeId)
      invoke.reject("Подключение отменено")
      return
    }
    val proxyOnly = permissionRequests[invokeId]?.optBoolean("proxyOnly") == true
    val consent = if (proxyOnly) null else VpnService.prepare(activity)
    if (consent != null) {
      (activity as AndroidUiHost.Owner).androidUiHost.startActivity(invoke, consent) {
        vpnPermissionResult(invoke, it)
      }
    } else {
      run(invoke)
    }
  }

  /**
   * Resolves only for the instance that is still current and available, and reports whether the
   * owning activity recreated its background UI.
   */
  @Command
  fun backgroundReleaseContext(invoke: Invoke) {
    activity.runOnUiThread {
      if (current === this && isAvailable) {
        invoke.resolve(
          JSObject().apply {
            put(
              "backgroundUiRecreated",
              (activity as? AndroidUiHost.Owner)?.backgroundUiRecreated == true,
            )
          },
        )
      } else {
        invoke.reject("Окно приложения закрыто")
      }
    }
  }

  @Command
  fun moveToBackground(invoke: Invoke) {
    activity.moveTaskToBack(true)
    invoke.resolve()
  }

  /**
   * Only one verification may run at a time, and only while the app is in the foreground. An older
   * unconsumed receipt is discarded first. The core prepares the receipt off the main thread, and
   * the result comes back on it.
   */
  @Command
  fun openFluxVerify(invoke: Invoke) {
    if (!resumed || !isAvailable || openFluxPreparing != null || openFluxRequest != null) {
      invoke.reject("Откройте приложение и завершите текущее действие")
      return
    }
    openFluxReceipt?.let(::discardVerification)
    openFluxReceipt = null
    openFluxPreparing = invoke
    io.execute {
      val receipt = runCatching {
        val args = JSONObject(invoke.getRawArgs())
        AndroidBridge.getCore().execute("openFluxVerificationPrepare", args) as String
      }.getOrNull()
      activity.runOnUiThread { openFluxPrepared(invoke, receipt) }
    }
  }

  /**
   * If openFluxPreparing no longer points to this invoke, the flow was superseded or destroyed,
   * and any receipt it produced is discarded. A null receipt is rejected. Leaving the foreground
   * resolves as cancelled. On success the receipt is kept in openFluxReceipt until it is consumed,
   * the app pauses or another verification starts.
   */
  private fun openFluxPrepared(invoke: Invoke, receipt: String?) {
    if (openFluxPreparing !== invoke) {
      if (receipt != null) discardVerification(receipt)
      return
    }
    openFluxPreparing = null
    if (receipt == null) {
      invoke.reject(
        "Не удалось открыть проверку Яндекса. Отключите VPN и повторите попытку.",
      )
      return
    }
    if (!resumed || !isAvailable) {
      discardVerification(receipt)
      invoke.resolve(JSObject().apply { put("cancelled", true) })
      return
    }
    openFluxRequest = receipt to invoke
    val host = (activity as AndroidUiHost.Owner).androidUiHost
    val intent = Intent(activity, OpenFluxVerificationActivity::class.java)
      .putExtra("receipt", receipt)
    val started = host.startActivity(
      invoke,
      intent,
      callback = { result ->
        if (openFluxRequest?.first == receipt) openFluxRequest = null
        if (result.resultCode == Activity.RESULT_OK && resumed && isAvailable) {
          openFluxReceipt = receipt
          invoke.resolve(JSObject().apply { put("receipt", receipt) })
        } else {
          discardVerification(receipt)
          invoke.resolve(JSObject().apply { put("cancelled", true) })
        }
      },
      onCancelled = {
        if (openFluxRequest?.first == receipt) openFluxRequest = null
        discardVerification(receipt)
        invoke.resolve(JSObject().apply { put("cancelled", true) })
      },
    )
    // When the host could not start the activity, the request slot is cleared and the receipt
    // discarded here.
    if (!started) {
      openFluxRequest = null
      discardVerification(receipt)
    }
  }

  /**
   * Used by onDestroy: resolves any open verification as cancelled and discards both receipts.
   */
  private fun cancelVerificationRequest() {
    openFluxRequest?.let { (receipt, pending) ->
      openFluxRequest = null
      discardVerification(receipt)
      pending.resolve(JSObject().apply { put("cancelled", true) })
    }
    openFluxReceipt?.let(::discardVerification)
    openFluxReceipt = null
  }

  /**
   * On success run() consumes the stored lease. Otherwise both maps are cleared for this id before
   * rejecting.
   */
  @ActivityCallback
  fun vpnPermissionResult(invoke: Invoke, result: ActivityResult) {
    val invokeId = invoke.id
    if (result.resultCode == Activity.RESULT_OK && VpnConsent.granted(activity)) {
      run(invoke)
    } else {
      permissionRequests.remove(invokeId)
      permissionInvokes.remove(invokeId)
      invoke.reject("Разрешение VPN не предоставлено")
    }
  }

  /**
   * Events are sent only while the app is resumed with a live WebView; activityResumed sends them
   * again on return. Trigger failures are ignored.
   */
  internal fun notifySamsungLiveUpdatesChanged() {
    if (resumed && isAvailable && currentWebView?.get() != null) {
      runCatching { trigger("samsung-live-updates-change", JSObject()) }
    }
  }

  /**
   * Same rule as above, except that a failure is logged without details.
   */
  internal fun notifyTunnelStatusChanged() {
    if (resumed && isAvailable && currentWebView?.get() != null) {
      val failure = runCatching { trigger("tunnel-status-change", JSObject()) }.exceptionOrNull()
      if (failure != null) {
        Log.w("TorsaRiaVPN", "Unable to notify VPN status change")
      }
    }
  }

  internal fun notifyZapretStatusChanged() {
    if (resumed && isAvailable && currentWebView?.get() != null) {
      runCatching { trigger("zapret-status-change", JSObject()) }
    }
  }

  /**
   * Handles only the quick-action intent with one of three known operations, and queues it to the
   * core on io.
   */
  override fun onNewIntent(intent: Intent) {
    if (intent.action != "net.torsaria.android.QUICK_ACTION") return
    val operation = intent.getStringExtra("operation")
    if (operation !in setOf("connect", "disconnect", "toggle")) return
    val action = JSONObject().put("operation", operation)
    AndroidBridge.getCore().enqueueAppleAction(action, io)
  }

  /**
   * Only the owning activity's destroy counts. Pending verification and confirmation are answered
   * as cancelled or false. The permission maps are cleared, so late preparation results find no
   * entry and return. io stops accepting tasks, and bumping insetRevision ends any inset retry
   * loop.
   */
  override fun onDestroy(activity: AppCompatActivity) {
    if (activity !== this.activity) return
    activity.lifecycle.removeObserver(activityLifecycle)
    cancelBackGesture()
    backCallback?.remove()
    backCallback = null
    resumed = false
    cancelVerificationRequest()
    openFluxPreparing?.let {
      it.resolve(JSObject().apply { put("cancelled", true) })
    }
    openFluxPreparing = null
    verificationHandler.removeCallbacksAndMessages(null)
    confirmationOwner?.let {
      it.confirmed = false
      it.dialog.dismiss()
      finishConfirmation(it)
    }
    cancelledConfirmations.clear()
    wifiSsidPermission.destroy()
    simCardsPermission.destroy()
    routingRulesExport.destroy()
    foldPosture.detach()
    AndroidBridge.detach(this)
    permissionRequests.clear()
    permissionInvokes.clear()
    io.shutdown()
    currentWebView = null
    if (current === this) current = null
    insetRevision += 1
    AndroidAppUpdater.paused(activity)
  }

  /**
   * Chooser and installer commands set the hold flag because they open another activity.
   * runningCommands is balanced on every path: by the finally block, or by the rejected-execution
   * branch.
   */
  private fun run(invoke: Invoke) {
    if (invoke.command in setOf("shareDiagnostics", "shareTextFile", "shareText", "installAndroidUpdate")) {
      holdBackgroundReleaseUntilResume = true
    }
    runningCommands.incrementAndGet()
    try {
      io.execute {
        val command = invoke.command
        try {
          // A connectTunnel reaching this point must still own its lease. A missing lease means it
          // was cancelled, and it is rejected.
          val lease = if (command == "connectTunnel") {
            permissionInvokes.remove(invoke.id)
            permissionRequests.remove(invoke.id)
              ?: throw IllegalStateException("Подключение отменено")
          } else {
            null
          }
          val args = JSONObject(invoke.getRawArgs())
          if (lease != null) args.put("permissionLease", lease)
          // The generation is read through the typed argument class and passed to the core as a
          // string.
          if (command == "stageGeoFile") {
            args.put(
              "generation",
              invoke.parseArgs(StageGeoArguments::class.java).generation.toString(),
            )
          }
          check(AndroidBridge.releaseUi(invoke)) { "Действие отменено" }
          resolve(invoke, execute(command, args))
        } catch (e: Exception) {
          // Messages are scrubbed, their first character is upper-cased (for example "timeout"
          // becomes "Timeout") except for dynamicEnsureSession, and they are capped at 512
          // characters.
          var message = store.scrub(e.reason() ?: "Не удалось выполнить операцию Android")
          if (command != "dynamicEnsureSession" && message.isNotEmpty()) {
            message = message[0].uppercase(Locale.ROOT) + message.substring(1)
          }
          invoke.reject(message.take(512))
        } finally {
          runningCommands.decrementAndGet()
        }
      }
    } catch (_: RejectedExecutionException) {
      runningCommands.decrementAndGet()
      invoke.reject("Окно приложения закрыто")
    }
  }

  /**
   * A few commands need the Activity and are handled here; everything else goes to the core.
   */
  private fun execute(command: String, args: JSONObject): Any? =
    when (command) {
      "shareText" -> {
        sharePlainText(args.getString("title"), args.getString("text"))
        null
      }

      "shareTextFile" -> {
        share(args.getString("name"), args.getString("text"))
        null
      }

      "installAndroidUpdate" -> AndroidAppUpdater.install(activity, args)

      "shareDiagnostics" -> {
        share("torsaria-diagnostics.txt", AndroidBridge.getCore().diagnostics().toString(2))
        null
      }

      "beginAndroidUpdateDownload" ->
        AndroidUpdateDownloadService.begin(activity, args) {
          // The service evaluates this lambda whenever it checks, so the answer reflects whether
          // this instance is still current, resumed and alive at that moment.
          current === this && resumed && isAvailable &&
            (activity as? AppCompatActivity)
              ?.lifecycle
              ?.currentState
              ?.isAtLeast(Lifecycle.State.RESUMED) == true
        }

      "androidUpdateInfo" -> AndroidAppUpdater.info(activity)

      else -> AndroidBridge.getCore().execute(command, args)
    }

  /**
   * null or JSON null resolves with no value. A JSONObject is converted through its string form. A
   * JSONArray is turned into a Kotlin List so resolveObject receives plain values.
   */
  private fun resolve(invoke: Invoke, value: Any?) {
    when {
      value == null || value == JSONObject.NULL -> invoke.resolve()
      value is JSONObject -> invoke.resolve(JSObject(value.toString()))
      value is JSONArray ->
        invoke.resolveObject((0 until value.length()).map { jsonValue(value.get(it)) })

      else -> invoke.resolveObject(value)
    }
  }

  /**
   * Recursively converts to Map and List, mapping JSON null to Kotlin null; other values pass
   * through unchanged.
   */
  private fun jsonValue(value: Any?): Any? =
    when {
      value == null || value == JSONObject.NULL -> null
      value is JSONObject -> value.keys().asSequence().associateWith { jsonValue(value.get(it)) }
      value is JSONArray -> (0 until value.length()).map { jsonValue(value.get(it)) }
      else -> value
    }

  /**
   * The name must be 1 to 100 characters of letters, digits, dot, underscore or hyphen, and must
   * not start with a dot, so "report.txt" passes while "a/b" and ".x" fail. The text may be at
   * most 8,388,608 UTF-8 bytes (8 MiB). The file is shared through the FileProvider authority
   * packageName + ".share", and the chooser opens on the main thread.
   */
  private fun share(name: String, text: String) {
    if (Regex("[A-Za-z0-9._-]{1,100}").matches(name) && !name.startsWith(".")) {
      val bytes = text.toByteArray(Charsets.UTF_8)
      if (bytes.size <= 8388608) {
        val directory = File(activity.cacheDir, "torsaria-exports")
        directory.mkdirs()
        // Exports older than a day are removed before writing a new one.
        directory.listFiles()
          ?.filter { System.currentTimeMillis() - it.lastModified() > 86400000L }
          ?.forEach { it.delete() }
        val file = File(directory, name)
        file.writeText(text)
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.share", file)
        activity.runOnUiThread {
          activity.startActivity(
            Intent.createChooser(
              Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
              "Поделиться",
            ),
          )
        }
        return
      }
    }
    // Thrown for any failed check, and reported by run() as a rejection.
    throw IllegalArgumentException("Некорректный файл экспорта")
  }

  /**
   * Limits count code points, so one emoji counts as one character: at most 100 for the title and
   * 2000 for the text, and neither may be blank.
   */
  private fun sharePlainText(title: String, text: String) {
    if (title.isBlank() || title.codePointCount(0, title.length) > 100 ||
      text.isBlank() || text.codePointCount(0, text.length) > 2000
    ) {
      throw IllegalArgumentException("Некорректный текст для отправки")
    }
    activity.runOnUiThread {
      activity.startActivity(
        Intent.createChooser(
          Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_TITLE, title),
          "Поделиться",
        ),
      )
    }
  }

  /**
   * Divides physical pixels by density to get CSS pixels; for example a 96 px top inset at density
   * 2.75 becomes about 34.9px. Each side becomes one setProperty statement, joined with
   * semicolons.
   */
  private fun safeAreaScript(insets: Insets, density: Float): String =
    listOf(
      "top" to insets.top,
      "right" to insets.right,
      "bottom" to insets.bottom,
      "left" to insets.left,
    ).joinToString(";") { (side, value) ->
      "document.documentElement.style.setProperty('--safe-area-$side','${value / density}px')"
    }

  /**
   * Makes up to 120 attempts 250 ms apart, about 30 seconds in total. The script returns false
   * while #root has no children or the document is still loading, and each false schedules a
   * retry. Missing root insets also lead to a retry. The fold posture script is applied along with
   * the insets.
   */
  private fun replayInsets(webView: WebView) {
    val revision = ++insetRevision
    // Retries until the page has rendered and the window insets are known.
    fun attempt(remaining: Int) {
      if (remaining <= 0 || revision != insetRevision || activity.isDestroyed) return
      ViewCompat.requestApplyInsets(webView)
      val bars = ViewCompat.getRootWindowInsets(activity.window.decorView)
        ?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
      if (bars != null) {
        webView.evaluateJavascript(
          "(()=>{if(!document.getElementById('root')?.childElementCount||document.readyState==='loading')return false;" +
            safeAreaScript(bars, webView.resources.displayMetrics.density) + ";" +
            foldPosture.script + ";return true})()",
        ) { result ->
          if (result != "true") {
            webView.postDelayed({ attempt(remaining - 1) }, 250L)
          }
        }
        return
      }
      webView.postDelayed({ attempt(remaining - 1) }, 250L)
    }
    webView.post { attempt(120) }
  }

  /**
   * Posts to the UI thread because setRouterInstallActive may call it from any thread.
   */
  private fun keepScreenOn(active: Boolean) {
    activity.runOnUiThread {
      if (active) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      } else {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      }
    }
  }

  /**
   * Uses the companion pool rather than io, so discards queued during onDestroy still run after io
   * has been shut down.
   */
  private fun discardVerification(receipt: String) {
    backgroundIo.execute {
      runCatching {
        AndroidBridge.getCore().execute(
          "openFluxVerificationDiscard",
          JSONObject().put("receipt", receipt),
        )
      }
    }
  }

  /**
   * Shared across instances: current is the live instance, gesture ids keep rising across
   * recreation, and activeHostCommands counts tasks running on every tracked pool.
   */
  companion object {
    @Volatile
    private var current: TorsaRiaMobilePlugin? = null
    private var nextBackGestureId = 0L
    @Volatile
    private var routerInstallActive = false
    val activeHostCommands = AtomicInteger(0)
    private val backgroundIo = trackedExecutor()

    // Counts running host tasks so the background UI process is not exited while work is pending.
    private fun trackedExecutor() =
      object : ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue<Runnable>()) {
        override fun beforeExecute(t: Thread?, r: Runnable?) {
          activeHostCommands.incrementAndGet()
          super.beforeExecute(t, r)
        }

        override fun afterExecute(r: Runnable?, t: Throwable?) {
          super.afterExecute(r, t)
          activeHostCommands.decrementAndGet()
        }
      }

    /**
     * For the same activity, the existing instance is reused and reloaded only when the WebView
     * changed. Otherwise a new instance is created, taking the previous handle's config or "{}".
     * Either way the handle is marked loaded.
     */
    fun attach(activity: Activity, webView: WebView) {
      val previous = current
      if (previous?.activity === activity) {
        if (previous.currentWebView?.get() !== webView) previous.load(webView)
        previous.handle?.loaded = true
      } else {
        val plugin = TorsaRiaMobilePlugin(activity)
        val config = previous?.handle?.config ?: "{}"
        PluginManager.load(webView, "torsaria-mobile", plugin, config)
        plugin.handle?.loaded = true
      }
    }

    internal fun isForeground(): Boolean {
      val plugin = current
      return plugin != null && plugin.resumed && plugin.isAvailable
    }

    /**
     * True only when no instance is live and no tracked task is running in any pool.
     */
    fun canExitBackgroundUiProcess(): Boolean = current == null && activeHostCommands.get() == 0

    /**
     * Every source of pending work must be idle: commands, the hold flag, router install, connect
     * flows, dialogs and verification. The activity must also be paused and still own this
     * WebView.
     */
    fun canReleaseBackgroundUi(activity: Activity, webView: WebView): Boolean {
      val plugin = current?.takeIf { it.activity === activity } ?: return false
      return plugin.currentWebView?.get() === webView &&
        plugin.isAvailable &&
        !plugin.resumed &&
        !plugin.holdBackgroundReleaseUntilResume &&
        plugin.runningCommands.get() == 0 &&
        !routerInstallActive &&
        plugin.permissionRequests.isEmpty() &&
        plugin.permissionInvokes.isEmpty() &&
        plugin.confirmationOwner == null &&
        plugin.openFluxPreparing == null &&
        plugin.openFluxRequest == null &&
        plugin.openFluxReceipt == null
    }

    /**
     * Runs on the shared pool; failures are ignored.
     */
    fun cancelBackgroundUiRelease(generation: Long = 0L) {
      backgroundIo.execute {
        runCatching {
          AndroidBridge.getCore().execute(
            "cancelBackgroundUiRelease",
            JSONObject().put("generation", generation),
          )
        }
      }
    }

    /**
     * Runs on the shared pool; a failure is logged with its exception class name only.
     */
    fun scheduleBackgroundUiRelease(deadline: Long, generation: Long = 0L) {
      backgroundIo.execute {
        val failure = runCatching {
          AndroidBridge.getCore().execute(
            "scheduleBackgroundUiRelease",
            JSONObject().put("deadline", deadline).put("generation", generation),
          )
          Log.i("TorsaRiaUiRelease", "wake_scheduled")
        }.exceptionOrNull()
        if (failure != null) {
          Log.i("TorsaRiaUiRelease", "wake_schedule_failed " + failure.javaClass.simpleName)
        }
      }
    }

    fun keepsWindowInBackground(context: Context): Boolean =
      isAndroidDesktop(context)

    /**
     * Checks before and again after the core call, because state may change while that call runs
     * off the main thread. The callback always runs on the main thread, except for the early
     * false, which is reported directly.
     */
    fun prepareBackgroundUiProcessRelease(
      activity: Activity,
      webView: WebView,
      callback: (Boolean) -> Unit,
    ) {
      if (!canReleaseBackgroundUi(activity, webView)) {
        callback(false)
        return
      }
      backgroundIo.execute {
        val released = runCatching {
          if (!VpnProcessClient.canReleaseHost(activity.applicationContext)) {
            false
          } else {
            AndroidBridge.getCore().execute("releaseBackgroundUiWake", JSONObject())
            true
          }
        }.getOrDefault(false)
        activity.runOnUiThread {
          callback(released && canReleaseBackgroundUi(activity, webView))
        }
      }
    }

    /**
     * Exits only if nothing is pending and the bridge agrees.
     */
    fun tryExitBackgroundUiProcess(): Boolean =
      canExitBackgroundUiProcess() && AndroidBridge.tryExitReleasedHost()

    /**
     * Stores the flag for future instances, informs the service, and updates keep-screen-on on the
     * current window if it is still available.
     */
    fun setRouterInstallActive(context: Context, active: Boolean) {
      routerInstallActive = active
      RouterInstallService.setActive(context, active)
      current?.takeIf { it.isAvailable }?.keepScreenOn(active)
    }
  }

  /**
   * confirmed is set by the positive button. answered ensures the invoke is settled only once,
   * whether by finishConfirmation or by the failure path in showConfirm.
   */
  class ConfirmationOwner(
    val requestId: String?,
    val invoke: Invoke,
    val dialog: AlertDialog,
    var confirmed: Boolean = false,
    var answered: Boolean = false,
  )

  /**
   * progress is in 0..1, touchY is a fraction of the view height and cornerRadius a fraction of
   * its width. A tracker is obtained when the gesture is built and recycled by finishBackVelocity.
   */
  data class BackGesture(
    val id: Long,
    var progress: Float,
    val edge: Int,
    var touchY: Float,
    val cornerRadius: Float,
    val startedAt: Long = SystemClock.uptimeMillis(),
    var velocityTracker: VelocityTracker? = VelocityTracker.obtain(),
    var velocitySamples: Int = 0,
    var velocity: Float = 0f,
  )
}
