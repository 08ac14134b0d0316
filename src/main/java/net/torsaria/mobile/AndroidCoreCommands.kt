/*
 * Maps command names from the web UI, the core and the widgets to local handlers that return
 * JSON-friendly values. In the UI process, every command outside uiCommands is handed to
 * VpnProcessClient. Tunnel commands give an intent action to TorsaRiaVpnService.dispatch and block
 * on the returned Future; running connects are tracked by cancellation token in the shared
 * connecting map, and probes are tracked in probeRuns so that checkProbeCancellation can stop
 * them. Widget quick actions are appended to a persisted queue in arrival order and taken out one
 * at a time by consumeAppleAction. Changes to the saved manager record and to snapshots hold
 * TorsaRiaVpnService.lifecycleGate.
 */
package net.torsaria.mobile

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Future
import net.torsaria.androidruntime.Androidruntime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the commands of the web UI, the Rust core and the widgets. In the UI process a command goes
 * to the ":vpn" process, where the tunnel and its state live, except the few that belong to the UI
 * process itself (uiCommands).
 */
class AndroidCoreCommands(context: Context) {
  /**
   * The application context, so this object doesn't keep the caller's activity alive.
   */
  private val context: Context = context.applicationContext
  /**
   * Created on first use.
   */
  private val store by lazy { PrivateStore(this.context) }
  /**
   * Makes reading and replacing appleActionTail one step for concurrent enqueueAppleAction calls.
   */
  private val appleActionGate = Any()
  /**
   * Future of the most recently queued action; a new action waits on it.
   */
  private var appleActionTail: CompletableFuture<Unit> = CompletableFuture.completedFuture(Unit)

  /**
   * openFluxStore catches this and answers ok=false with the code instead of failing the command.
   */
  class OpenFluxStoreFailure(val code: String) : IllegalStateException(code)

  /**
   * Runs locally when the command belongs to the UI process or when this already is the VPN
   * process; otherwise the VPN process runs it. A null result from either path becomes
   * JSONObject.NULL.
   */
  fun execute(command: String, args: JSONObject): Any =
    (
      if (command in uiCommands || VpnProcessClient.isVpnProcess(context)) local(command, args)
      else VpnProcessClient.execute(context, command, args)
    ) ?: JSONObject.NULL

  /**
   * Casts to JSONObject, which readDiagnostics builds.
   */
  fun diagnostics(): JSONObject = execute("readDiagnostics", JSONObject()) as JSONObject

  /**
   * Only a Boolean true counts; JSON null or any other value means no consent.
   */
  fun vpnConsentGranted(): Boolean = execute("vpnConsentGranted", JSONObject()) == true

  // Actions run in arrival order: each waits for the one queued before it.
  fun enqueueAppleAction(action: JSONObject, executor: Executor) {
    val done = CompletableFuture<Unit>()
    // This action's future becomes the new tail and the old tail is kept. Example: with A queued
    // and then B, B's previous is A's done, so B's write starts only after A's has finished,
    // whichever executor thread runs first.
    val previous = synchronized(appleActionGate) { appleActionTail.also { appleActionTail = done } }
    executor.execute { runQueuedAppleAction(action, previous, done) }
  }

  /**
   * done completes in finally, so a failed write doesn't stall the actions queued after this one.
   */
  private fun runQueuedAppleAction(action: JSONObject, previous: Future<*>, done: CompletableFuture<Unit>) {
    try {
      // Only the wait matters here; the previous action's result or failure is ignored.
      runCatching { previous.get() }
      // Reading and writing the queue happen under the SystemActions lock, the same lock
      // consumeAppleAction and clearAppleActions take, so an append and a removal can't
      // interleave.
      synchronized(SystemActions) {
        store.jsonWrite(PENDING_ACTIONS, JSONObject().put("actions", pendingAppleActions().put(action)))
      }
    } finally {
      done.complete(Unit)
    }
  }

  /**
   * A missing file or missing actions array gives an empty queue.
   */
  private fun pendingAppleActions(): JSONArray =
    store.jsonMirror(PENDING_ACTIONS)?.optJSONArray("actions") ?: JSONArray()

  /**
   * Removes and returns the oldest action, or null when the queue is empty. Once the last action
   * is taken the file is deleted, so an empty queue is stored as no file.
   */
  private fun consumeAppleAction(): JSONObject? = synchronized(SystemActions) {
    val actions = pendingAppleActions()
    if (actions.length() == 0) return null
    val first = actions.getJSONObject(0)
    actions.remove(0)
    if (actions.length() == 0) store.delete(PENDING_ACTIONS)
    else store.jsonWrite(PENDING_ACTIONS, JSONObject().put("actions", actions))
    first
  }

  /**
   * Handlers that have nothing to return end in null, which execute turns into JSON null; an
   * unknown name throws IllegalArgumentException.
   */
  private fun local(command: String, args: JSONObject): Any? = when (command) {
    // Quick actions
    "takeQuickAction" -> SystemActions.takeWidgetAction(context)
    "consumeAppleAction" -> consumeAppleAction()
    "clearAppleActions" -> { synchronized(SystemActions) { store.delete(PENDING_ACTIONS) }; null }
    "setAppleActionAuthenticated", "setAppleActionConnected", "setAppleActionSelected",
    "setAppleActionLocations", "setAppleActionConfigs", "setAppleActionNetworkAuto",
    "setAppleActionNetworkAutoIdentities", "setLiveActivitiesEnabled", "syncLiveActivity",
    -> { SystemActions.update(context, command, args); null }
    "refreshSystemActions" -> { SystemActions.republish(context); null }

    // Tunnel
    "prepareConnectPermission" -> JSONObject()
      .put("proxyOnly", ProxyOnly.selected(context))
      .put("cancellationToken", args.opt("cancellationToken") ?: JSONObject.NULL)
    "connectTunnel" -> connect(START, args)
    "switchConnectedTunnel" -> connect(SWITCH, args)
    "cancelConnectTunnel" -> cancelConnect(args.getString("cancellationToken"))
    "notificationSwitchTarget" -> {
      // Needs a running service; without one the command fails.
      val service = TorsaRiaVpnService.instance ?: throw IllegalStateException("VPN уже отключён")
      service.validateNotificationSwitch(args, false)
      // After validation against the running service (second argument false), echoes configId and
      // location, with JSON null for an absent location.
      JSONObject().put("configId", args.getString("configId")).put("location", args.opt("location") ?: JSONObject.NULL)
    }
    "disconnectTunnel" -> stop(args, "user")
    "disconnectConnectedTunnel" -> stop(args, "connected")
    "disconnectConnectedInvalidActivation" -> stop(args, "invalid_activation")
    "disconnectCleanupTunnel" -> stop(args, "cleanup")
    "assertCanDisconnect" -> { TorsaRiaVpnService.requireUserDisconnectAllowed(); null }
    "assertCanRunAutoMode" -> {
      // Fails while AndroidStopGuard reports automatic starts as blocked.
      check(!AndroidStopGuard.automaticStartBlocked(context)) { "VPN остановлен. Подключите его заново" }
      null
    }
    "tunnelStatus" -> TorsaRiaVpnService.status(context)
    "vpnConsentGranted" -> VpnConsent.granted(context)
    "refreshUiPolicy" -> { TorsaRiaVpnService.instance?.refreshWifiPolicy(); null }

    // Saved configuration
    "configureTunnel" -> { configure(args); null }
    "disarmOnDemand" -> synchronized(TorsaRiaVpnService.lifecycleGate) {
      // Does nothing when no manager record is saved.
      store.json(MANAGER)?.let { SavedVpnRefresh.disarm(context, it) }
      null
    }
    "syncSleepPolicy" -> synchronized(TorsaRiaVpnService.lifecycleGate) {
      val disconnectOnSleep = args.getBoolean("disconnectOnSleep")
      // The flag goes into the saved record with a verified write, and into the live activation
      // when one exists; no record is created when none is saved.
      store.json(MANAGER)?.let { store.jsonWriteVerified(MANAGER, it.put("disconnectOnSleep", disconnectOnSleep)) }
      TorsaRiaVpnService.activation?.put("disconnectOnSleep", disconnectOnSleep)
      null
    }
    "invalidateDisconnectedTunnel" -> whenDisconnected { store.delete(MANAGER) }
    "invalidateDisconnectedSnapshots" -> whenDisconnected { store.clearSnapshots() }
    "activateSnapshot" -> synchronized(TorsaRiaVpnService.lifecycleGate) { store.activate(args.getString("snapshot")) }
    "savedTunnelRefreshState" -> SavedVpnRefresh.capture(context)
    "savedTunnelRefreshCommit" -> SavedVpnRefresh.commit(context, args)

    // Network facts and statistics
    "physicalNetworkHandle" -> TorsaRiaVpnService.physicalNetwork(context)?.networkHandle
    "currentNetworkClass" -> TorsaRiaVpnService.networkClass(context)
    "trafficStats" -> JSONObject(Androidruntime.trafficStats())
    "balancerStatus" -> JSONObject(Androidruntime.balancerStatus())
    "tunnelMemoryStats" -> VpnProcessMemory.sample(context, args.optLong("generation")).let {
      // Footprint and process memory may be absent and become JSON null; the runtime figures are
      // parsed from the engine's JSON string.
      JSONObject()
        .put("footprintBytes", it.footprintBytes ?: JSONObject.NULL)
        .put("processMemory", it.processMemory ?: JSONObject.NULL)
        .put("runtime", JSONObject(Androidruntime.memoryStats()))
    }
    "powerState" -> context.getSystemService(PowerManager::class.java).let { power ->
      JSONObject()
        .put("powerSave", power?.isPowerSaveMode == true)
        .put("interactive", power?.isInteractive != false)
        .put("deviceIdle", power?.isDeviceIdleMode == true)
    }
    "lanNetwork" -> LanNetwork.current(context)

    // Background UI release
    "scheduleBackgroundUiRelease" -> {
      // deadline is required, while generation defaults to 0 when absent.
      VpnProcessService.scheduleUiRelease(args.getLong("deadline"), args.optLong("generation"))
      null
    }
    "cancelBackgroundUiRelease" -> { VpnProcessService.cancelUiRelease(args.optLong("generation")); null }
    "releaseBackgroundUiWake" -> { VpnProcessService.releaseUiWake(); null }

    // Native actions and geo files
    "beginNativeActionHost" -> NativeActions.beginHost()
    "finishNativeActionHost" -> { NativeActions.finishHost(); null }
    "nativeActionBusy" -> NativeActions.busy()
    "nativeActionSelection" -> NativeActions.selection(context)
    "nativeActionHostLoading" -> NativeActions.hostLoading()
    "nativeActionPublish" -> { NativeActions.publish(context, args); null }
    "nativeActionClear" -> { NativeActions.clear(context); null }
    "nativeActionCapsuleCurrent" -> NativeActions.capsuleCurrent(
      context, args.getString("revision"), args.getString("scope"), args.getString("geoDirectory"),
    )
    "nativeActionAcknowledgeSelection" -> { NativeActions.acknowledgeSelection(context, args.getString("id")); null }
    "stageGeoFile" -> store.stageGeo(args)
    "prepareGeoBaseline" -> {
      // Each file entry is copied, stamped with this generation and staged. Example: generation g7
      // gives geoDirectory Geo/g7, and every staged file carries g7.
      val generation = args.getString("generation")
      val files = args.getJSONArray("files")
      JSONObject()
        .put("geoDirectory", "Geo/$generation")
        .put("files", JSONArray((0 until files.length()).map { store.stageGeo(JSONObject(files.getJSONObject(it).toString()).put("generation", generation)) }))
    }

    // Account session
    "setDynamicFallbackApiBase" -> { DynamicAccountClient(context).setFallbackApiBase(args.stringOrNull("apiBase")); null }
    "dynamicEnsureSession" -> DynamicAccountClient(context).ensureSession(
      args.getString("kind"),
      args.getString("refresh"),
      args.stringOrNull("staleToken"),
      args.optBoolean("preferPhysicalRoute"),
      args.stringOrNull("apiBaseHint"),
      args.optBoolean("systemFallback"),
    )
    "dynamicCredentialReference" -> DynamicAccountClient(context).credentialReference()
    "setDynamicConfigIds" -> {
      // ids must be a JSON array of strings under the given reference.
      DynamicAccountClient(context).setAllowedIds(args.getString("reference"), args.getJSONArray("ids").strings())
      null
    }

    // Secure storage and caches
    "keychainSet" -> {
      val value = args.getString("value")
      // The session key is routed to DynamicAccountClient instead of the secret store; every other
      // key is a plain secret. keychainGet and keychainDelete route the same way.
      if (args.getString("key") == SESSION) DynamicAccountClient(context).setSession(value)
      else store.secretSet(args.getString("key"), value)
      null
    }
    "keychainGet" ->
      if (args.getString("key") == SESSION) DynamicAccountClient(context).getSession()
      else store.secretGet(args.getString("key"))
    "keychainDelete" -> {
      if (args.getString("key") == SESSION) DynamicAccountClient(context).deleteSession()
      else store.secretDelete(args.getString("key"))
      null
    }
    "cacheRead" -> store.cacheGet(args.getString("name"))
    "cacheWrite" -> { store.cacheSet(args.getString("name"), args.getString("value")); null }
    "cacheDelete" -> { store.pruneSecrets(store.cacheName(args.getString("name")), emptySet()); null }
    "cacheDeleteAll" -> { store.pruneSecrets("cache-", emptySet()); null }
    "cachePruneSubscriptionVersions" -> store.pruneSecrets(
      subscriptionVersions(args),
      args.getJSONArray("keep").strings().map(store::cacheName).toSet(),
    )
    "cacheDeleteSubscriptionVersions" -> store.pruneSecrets(subscriptionVersions(args), emptySet())
    "proxyCredentialSet" -> { store.secretSet(proxyCredential(args), args.getJSONObject("value").toString()); null }
    "proxyCredentialGet" -> store.secretGet(proxyCredential(args))?.let(::JSONObject)
    "proxyCredentialDelete" -> { store.secretDelete(proxyCredential(args)); null }
    "proxyCredentialMetadata" -> JSONObject().put("present", store.secretGet(proxyCredential(args)) != null)
    "proxyCredentialsDeleteAll" -> store.pruneSecrets("proxy-", emptySet())
    "proxyCredentialsPrune" -> store.pruneSecrets(
      "proxy-", args.getJSONArray("keep").strings().map { "proxy-$it" }.toSet(),
    )
    "clearPrivateData" -> { clearPrivateData(); null }
    "remainingSecrets" -> store.remainingSecrets(args.getString("prefix"), args.getJSONArray("keep").strings().toSet())

    // OpenFlux
    "openFluxStore" -> try {
      // The update runs through updateOpenFluxSecret with an action built from the args and the
      // profile parsed from the config string.
      store.updateOpenFluxSecret(
        args.getString("reference"),
        OpenFluxStoreAction(args, OpenFluxProfile(args.getString("config"))),
      )
      JSONObject().put("ok", true)
    } catch (failure: OpenFluxStoreFailure) {
      JSONObject().put("ok", false).put("error", failure.code)
    }
    "openFluxPrune" -> store.pruneOpenFluxSecrets(
      args.getJSONArray("keep").strings().map(store::openFluxSecretName).toSet(),
    )
    "openFluxDeleteAll" -> { store.deleteAllOpenFluxSecrets(); null }
    "openFluxVerificationAvailable" -> runCatching {
      // Availability is only whether loading the verification profile succeeds; expiresAt may be
      // JSON null.
      store.openFluxVerificationProfile(
        args.getString("reference"),
        if (args.isNull("expiresAt")) null else args.getLong("expiresAt"),
      )
    }.isSuccess
    "openFluxVerificationPrepare" -> OpenFluxVerificationFlow.prepare(context, args)
    "openFluxVerificationCommit" -> { OpenFluxVerificationFlow.commit(context, args); null }
    "openFluxVerificationDiscard" -> { OpenFluxVerificationFlow.discardReceipt(context, args.getString("receipt")); null }
    "openFluxExpiryUpdate" -> {
      // authorities is optional and passed as null when missing.
      store.updateOpenFluxExpiryAuthorities(args.getString("owner"), args.optJSONObject("authorities"))
      null
    }
    "openFluxExpiryRemove" -> { store.removeOpenFluxExpiryAuthorities(args.getString("identityHash")); null }
    "openFluxDeleteExpired" -> store.deleteExpiredOpenFluxSecret(args.getString("reference"), args.getLong("expiresAt"))

    // DPI bypass
    "dpiDetails" -> DpiBypass.details(context)
    "dpiStatus" -> DpiBypass.status(context)
    "dpiPin" -> DpiBypass.pin(context, args)
    "dpiReset" -> DpiBypass.reset(context)
    "dpiRecheck" -> DpiBypass.recheck(context, args.optBoolean("includePinned"))
    "dpiRootProbe" -> DpiRoot.probe(context)
    "dpiRankerStats" -> DpiRanker.stats(context)
    "dpiRankerReset" -> DpiRanker.reset(context)
    "dpiRankerResetDomain" -> DpiRanker.resetDomain(context, args.getString("domain"))
    "dpiRankerResetNetwork" -> DpiRanker.resetCurrentNetwork(context, args.stringOrNull("expectedNet"))
    "dpiSettingsChanged" -> { DpiBypass.settingsChanged(context); null }

    // Probes and the local proxy
    "measureConfigLatency" -> probe(args.getLong("id")) { Androidruntime.measureConfigLatency(args.getString("config")) }
    "cancelConfigLatency" -> {
      val id = args.getLong("id")
      // computeIfPresent marks only a run that is still registered, so cancelling an unknown or
      // finished id adds no entry. The mark is set before the engine is told to cancel.
      probeRuns.computeIfPresent(id) { _, _ -> true }
      Androidruntime.cancelConfigLatency(id)
      null
    }
    "openProbeTunnel" -> probe(args.getLong("id")) { Androidruntime.openProbeTunnel(args.getString("config")) }
    "closeProbeTunnel" -> { Androidruntime.closeProbeTunnel(args.getLong("id")); null }
    "measureTunnelLatency" -> measureTunnelLatency()
    "transparentProxyProbe" -> TransparentProxy.probe(context)
    "proxyServerAddresses" -> JSONArray(RuntimeOverlay.addresses())

    // Device and app
    "listApps" -> listApps()
    "deviceInfo" -> JSONObject()
      .put("manufacturer", Build.MANUFACTURER)
      .put("model", Build.MODEL)
      .put("release", Build.VERSION.RELEASE)
      .put("sdk", Build.VERSION.SDK_INT)
      .put("tv", isAndroidTv(context))
      .put("desktop", isAndroidDesktop(context))
      .put("chromeOs", isChromeOs(context))
      .put("horizonOs", isHorizonOs(context))
    "appBuildNumber" -> context.packageManager.getPackageInfo(context.packageName, 0).versionCodeCompat()
    "getSamsungLiveUpdatesInfo" -> SamsungLiveUpdates.info(context)
    "dismissSamsungLiveUpdatesHint" -> SamsungLiveUpdates.dismiss(context)
    "getAndroidUpdateStatus" -> AndroidAppUpdater.status()
    "validateAndroidUpdate" -> AndroidAppUpdater.validate(context, args)
    "progressAndroidUpdateDownload" -> AndroidUpdateDownloadService.progress(args)
    "endAndroidUpdateDownload" -> AndroidUpdateDownloadService.end(context, args)
    "appIconFace" -> AppIcons.face(context)
    "appIconRequest" -> { AppIcons.request(context, args.stringOrNull("key")); null }
    "appIconSet" -> { AppIcons.set(context, args.stringOrNull("key")); null }
    "appLockStatus" -> AppLock.status(context)

    // Automation
    "automationState" -> Automation.state(context)
    "automationCreate" -> Automation.createFromSettings(context, args)
    "automationRevoke" -> { Automation.revoke(context, args.getString("id")); Automation.state(context) }
    "automationRevokeAll" -> { Automation.revokeAll(context); Automation.state(context) }
    "automationSetEnabled" -> { Automation.setEnabled(context, args.getBoolean("enabled")); Automation.state(context) }
    "automationSetStatusPackages" -> {
      // Announces the package list that setStatusPackages returns, then reports the resulting
      // state.
      AutomationStatus.announce(context, Automation.setStatusPackages(context, args.getJSONArray("packages").strings()))
      Automation.state(context)
    }

    // Wi-Fi and SIM cards
    "currentWifiSsid" -> JSONObject()
      .put("permissionGranted", WifiSsidAccess.preciseAccess(context))
      .put("backgroundGranted", WifiSsidAccess.backgroundAccess(context))
      .put("ssid", currentWifiSsid() ?: JSONObject.NULL)
    "simCards" -> SimCardsAccess.current(context)

    // Gaming
    "gamingNetworks" -> GamingNetworks.read(context, args.optBoolean("hold"))
    "gamingNetworkFacts" -> GamingNetworkFacts.read(context)
    "gamingOverlayPosition" -> GamingPingOverlay.position(context)
    "gamingOverlayUpdate" -> GamingPingOverlay.update(context, args)
    "gamingOverlayHide" -> { GamingPingOverlay.hide(context); null }
    "gamingActive" -> GamingRuntime.active()
    "gamingAgentStart" -> GamingRuntime.startAgent(context, args)
    "gamingTransportStart" -> GamingRuntime.startTransport(context, args)
    "gamingTransportStop" -> { GamingRuntime.stopTransport(context, args); null }
    "gamingTransportAlive" -> GamingRuntime.transportAlive(args)
    "gamingReset" -> { GamingRuntime.reset(context); null }
    "gamingAgentRunning" -> GamingNative.INSTANCE.agentsRunning() > 0
    "gamingTunStart" -> { GamingVpnService.start(context, args); null }
    "gamingTunStop" -> { GamingVpnService.stop(context); null }
    "gamingTunActive" -> GamingVpnService.active()
    "gamingTunRevoked" -> GamingVpnService.revoked
    "gamingTunHint" -> GamingVpnService.hint(args)
    "gamingTunAccelerating" -> GamingVpnService.accelerating()
    "gamingVpnRulesActive" -> Androidruntime.gamingVpnRulesActive()
    "gamingVpnOverlayStale" -> Androidruntime.gamingVpnOverlayStale()
    "gamingVpnConsentGranted" -> VpnConsent.granted(context)
    "gamingAutoStartState" -> GamingAutoStart.state(context)
    "gamingAutoStartWatching" -> GamingAutoStart.watching(context)
    "gamingAutoStartConfigure" -> { GamingAutoStart.configure(context, args); GamingAutoStart.state(context) }
    "gamingAutoStartNotify" -> { GamingAutoStart.notify(context, args); null }
    "gamingCardSave" -> GamingCards.save(context, args)
    "gameMarksStatus" -> GameMarks.status(context)
    "gameMarksSession" -> GameMarks.session(context)
    "gameMarksRefresh" -> GameMarks.refresh(context, args.optJSONObject("routing"), args.optBoolean("force"))
    "gameMarksSetEnabled" -> GameMarks.setEnabled(
      context,
      args.getBoolean("enabled"),
      args.optJSONObject("routing"),
      if (args.isNull("signOuts")) null else args.getLong("signOuts"),
    )
    "gameMarksSignOut" -> { GameMarks.signOut(context); null }

    // Themes, routers, reminders, sharing, system settings, apps
    "setRetro" -> { LaunchReveal.setRetro(context, args.getBoolean("on")); null }
    "setHalloween" -> LaunchReveal.setHalloween(context, if (args.isNull("untilMs")) null else args.getLong("untilMs"))
    "setNewYear" -> LaunchReveal.setNewYear(context, args.getBoolean("on"))
    "setRemoteRouters" -> { RouterActions.set(context, args.optJSONArray("routers")); null }
    "routersRefreshList" -> { RouterActions.refreshList(context); null }
    "routersClear" -> { RouterActions.clear(context); null }
    "expiryRemindersSchedule" -> { ExpiryReminders.schedule(context, args.getJSONArray("reminders")); null }
    "expiryRemindersClear" -> { ExpiryReminders.clear(context); null }
    "tetherOffloadStatus" -> TetherOffload.status(context)
    "tetherOffloadSet" -> TetherOffload.set(context, args.getBoolean("disabled"))
    "vpnHotspotStatus" -> VpnHotspot.status()
    "vpnHotspotRequest" -> {
      // The target is optional; when given, its tun and dns strings form the VpnHotspot.Target.
      VpnHotspot.request(context, args.optJSONObject("target")?.let { VpnHotspot.Target(it.getString("tun"), it.getString("dns")) })
      null
    }
    "secureSettingsStatus" -> SecureSettings.status(context)
    "secureSettingsGrantWithRoot" -> SecureSettings.grantWithRoot(context)
    "privateDnsSetting" -> SecureSettings.privateDnsSetting(context)
    "setPrivateDns" -> { SecureSettings.setPrivateDns(context, args.getString("hostname")); null }
    "clearPrivateDns" -> { SecureSettings.clearPrivateDns(context); null }
    "ruAppsDiscover" -> RuApps.discover(context, args)
    "ruAppsAnswerOffer" -> RuApps.answerOffer(context)
    "ruAppsSession" -> RuApps.session()
    "tailscaleStatus" -> TailscaleNode.status()
    "tailscaleSignedIn" -> TailscaleNode.signedIn(context)
    "tailscaleReset" -> { TailscaleNode.reset(context, store); null }
    "clearBootFailures" -> { BootConnect.clearFailures(context); null }

    // Diagnostics
    "appendHostDiagnostic" -> { store.appendDiagnostic(args.getString("message")); null }
    "readDiagnostics" -> readDiagnostics()

    else -> throw IllegalArgumentException("Неизвестная команда Android: $command")
  }

  /**
   * The operation is registered under its token so cancelConnect can find it, and removed
   * afterwards. remove(key, value) only removes this same operation, so a newer connect under the
   * same token stays registered.
   */
  private fun connect(action: String, args: JSONObject): Any? {
    val token = args.stringOrNull("cancellationToken")
    val operation = TorsaRiaVpnService.dispatch(context, action, args)
    token?.let { connecting[it] = operation }
    try {
      await(operation)
    } finally {
      token?.let { connecting.remove(it, operation) }
    }
    return null
  }

  // A cancelled connection is stopped; the connect call then fails as superseded.
  private fun cancelConnect(token: String): Any? {
    // Answers false when the token is unknown or its operation has already finished. Otherwise it
    // dispatches STOP with reason cancel, waits for it and answers true.
    val operation = connecting.remove(token) ?: return false
    if (operation.isDone) return false
    await(TorsaRiaVpnService.dispatch(context, STOP, JSONObject().put("reason", "cancel")))
    return true
  }

  private fun stop(args: JSONObject, reason: String): Any? {
    // The args are copied before reason is added, so the caller's object is left unchanged.
    await(TorsaRiaVpnService.dispatch(context, STOP, JSONObject(args.toString()).put("reason", reason)))
    return null
  }

  /**
   * Unwraps ExecutionException so the handler's own exception reaches the caller; a cause that
   * isn't an Exception, or no cause, leaves the wrapper to be thrown.
   */
  private fun await(operation: Future<*>) {
    try {
      operation.get()
    } catch (error: ExecutionException) {
      throw error.cause as? Exception ?: error
    }
  }

  private fun configure(activation: JSONObject) {
    // Under the lifecycle gate, loads the snapshot, derives its runtime settings and saves the
    // activation as the armed manager record, with the settings binding and geo directory or JSON
    // null when preparation gives none. SystemActions.refresh runs after the gate is released.
    synchronized(TorsaRiaVpnService.lifecycleGate) {
      store.loadSnapshot(activation)
      val settings = store.snapshotPreparation(activation)
      store.jsonWriteVerified(
        MANAGER,
        JSONObject(activation.toString())
          .put("armed", true)
          .put("runtimeSettingsBinding", settings?.stringOrNull("settingsBinding") ?: JSONObject.NULL)
          .put("runtimeGeoDirectory", settings?.stringOrNull("geoDirectory") ?: JSONObject.NULL),
      )
    }
    SystemActions.refresh(context)
  }

  private fun whenDisconnected(action: () -> Unit): Boolean = synchronized(TorsaRiaVpnService.lifecycleGate) {
    // The status check and the action run under one hold of the lifecycle gate, the same gate
    // configure and the snapshot commands take, so those can't run between them. The result tells
    // whether the action ran.
    if (TorsaRiaVpnService.status(context).optString("status") != "disconnected") return false
    action()
    true
  }

  // Cache names of one subscription's snapshot versions, e.g. "cache-subscription-cache-main-".
  private fun subscriptionVersions(args: JSONObject): String =
    "cache-subscription-cache-${args.getString("identity")}-"

  /**
   * Example: revision r1 is stored as proxy-r1, which the proxy- prefix in the prune and
   * delete-all commands matches.
   */
  private fun proxyCredential(args: JSONObject): String = "proxy-${args.getString("revision")}"

  // Sign-out: the automation record is built before the account secrets go and written back after.
  private fun clearPrivateData() {
    val automation = Automation.signedOutRecord(context)
    DynamicAccountClient(context).deleteSession()
    store.pruneAccountSecrets()
    store.clearSnapshots()
    // Restoring comes after the session, account secrets and snapshots are deleted, so the rebuilt
    // automation record is what remains.
    Automation.restore(context, automation)
    SystemActions.clear(context)
    RouterActions.clear(context)
    ExpiryReminders.clear(context)
    GameMarks.signOut(context)
    TailscaleNode.reset(context, store)
    BootConnect.clearFailures(context)
  }

  // Probes go straight over the phone's network; with no tunnel running the engine is given the
  // probe platform for that.
  private fun probe(runId: Long, measure: () -> String): JSONObject {
    // Registered as not cancelled; the finally removes it, so an id is tracked only while its
    // probe runs.
    probeRuns[runId] = false
    try {
      // The id is checked by ProbeCancellationCheck before any setup and by
      // ProbeCancellationRecheck after measure returns, and only then is the engine's result used.
      ProbeCancellationCheck(runId)()
      // The Runtime directory is created when missing before the engine is set up.
      if (TorsaRiaVpnService.instance == null) Androidruntime.setup(store.path("Runtime").apply { mkdirs() }.absolutePath, ProbePlatform(context))
      val result = measure()
      ProbeCancellationRecheck(runId)()
      // The engine's result is a JSON string and is parsed here.
      return JSONObject(result)
    } finally {
      probeRuns.remove(runId)
    }
  }

  private fun measureTunnelLatency(): JSONObject {
    // Needs a running service; a non-empty evidence array is also added to the host diagnostics as
    // one line starting with latency:.
    val service = TorsaRiaVpnService.instance ?: throw IllegalStateException("VPN не подключён")
    val result = service.measureLatency()
    result.optJSONArray("evidence")?.takeIf { it.length() > 0 }?.let { evidence ->
      store.appendDiagnostic(
        "latency: " + (0 until evidence.length()).joinToString(", ", transform = ProbeEvidenceFormatter(evidence)),
      )
    }
    return result
  }

  @Suppress("DEPRECATION")
  private fun currentWifiSsid(): String? {
    // Each missing precondition gives null: no precise access, no physical network, a non-Wi-Fi
    // transport or no WifiInfo.
    if (!WifiSsidAccess.preciseAccess(context)) return null
    val network = TorsaRiaVpnService.physicalNetwork(context) ?: return null
    val capabilities = context.getSystemService(ConnectivityManager::class.java)?.getNetworkCapabilities(network)
    if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true) return null
    // From API 31 the WifiInfo comes from the network's transportInfo; below that, or when it is
    // absent, from the deprecated WifiManager.connectionInfo, where a failure is ignored.
    val info = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) capabilities.transportInfo as? WifiInfo else null)
      ?: runCatching { context.getSystemService(WifiManager::class.java)?.connectionInfo }.getOrNull()
      ?: return null
    // The surrounding quotes are removed, and an empty name or WifiManager.UNKNOWN_SSID becomes
    // null. Example: "Home" in quotes gives Home.
    return info.ssid?.removeSurrounding("\"")?.takeUnless { it.isEmpty() || it == WifiManager.UNKNOWN_SSID }
  }

  private fun listApps(): JSONArray {
    val manager = context.packageManager
    // Launcher activities keyed by package, so an app that has one gets its launcher icon.
    val launchers = manager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
      .associateBy { it.activityInfo.packageName }
    // Every installed package except this app.
    val apps = manager.getInstalledApplications(0).filter { it.packageName != context.packageName }
    // Maps a uid to the count AppUidGrouping gives for it; sharedUid is true when that count is
    // above one.
    val sharing = AppUidGrouping(apps).eachCount()
    return JSONArray(
      apps.map { app ->
        val icon = launchers[app.packageName]?.let { ResolveIconLoader(it, manager) } ?: AppIconLoader(app, manager)
        JSONObject()
          .put("id", app.packageName)
          .put("name", app.loadLabel(manager).toString())
          .put("uid", app.uid)
          .put("sharedUid", (sharing[app.uid] ?: 0) > 1)
          .put("system", app.flags and ApplicationInfo.FLAG_SYSTEM != 0)
          .put("icon", runCatching { iconData(icon()) }.getOrNull() ?: JSONObject.NULL)
      }.sortedWith(AppNameComparator()),
    )
  }

  private fun iconData(icon: Drawable): String {
    // Draws the drawable into a 96×96 ARGB bitmap, encodes it as PNG and returns it as a base64
    // data URL without line breaks. The bitmap is recycled once the bytes are taken.
    val bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888)
    icon.setBounds(0, 0, ICON_SIZE, ICON_SIZE)
    icon.draw(Canvas(bitmap))
    val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    bitmap.recycle()
    return "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
  }

  private fun readDiagnostics(): JSONObject {
    // Each section is read separately; one that throws or gives null becomes JSON null, so one
    // failing source doesn't lose the others. The host log read is passed 256 × 1024 = 262144 as
    // its size argument.
    fun part(read: () -> Any?): Any = runCatching(read).getOrNull() ?: JSONObject.NULL
    return JSONObject()
      .put("host", part { store.read("Diagnostics/host.log", 256 * 1024)?.toString(Charsets.UTF_8) })
      .put("tunnel", part { tunnelDiagnostics() })
      .put("dpi", part { DpiBypass.status(context) })
      .put("automation", part { Automation.diagnostics(context) })
      .put("transparentProxy", part { TransparentProxy.diagnostics(context) })
      .put("networkHandoff", part { NetworkHandoffDiagnostics.export(context) })
      .put("runtime", part { JSONObject(Androidruntime.networkDiagnostics()) })
      .put("vpnProcessExit", part { VpnProcessExits.latest(context) })
      .put("tailscale", part { TailscaleNode.status() })
      .put("hotspot", part { VpnHotspot.status() })
  }

  // The running service's state is read on its worker, between its operations; without one, the saved status.
  private fun tunnelDiagnostics(): JSONObject {
    val service = TorsaRiaVpnService.instance ?: return TorsaRiaVpnService.status(context)
    // Blocks the calling thread until the worker has built the status, stats and diagnostics
    // together.
    return TorsaRiaVpnService.worker.submit(
      Callable { service.buildStatus().put("stats", service.buildStats()).put("diagnostics", service.buildDiagnostics()) },
    ).get()
  }

  /**
   * This state is shared by every instance in the process.
   */
  companion object {
    /**
     * Intent actions passed to TorsaRiaVpnService.dispatch.
     */
    private const val START = "net.torsaria.android.START"
    private const val SWITCH = "net.torsaria.android.SWITCH"
    private const val STOP = "net.torsaria.android.STOP"
    /**
     * The saved activation record that configure writes and the disconnect-time commands delete.
     */
    private const val MANAGER = "manager.json"
    /**
     * The key routed to DynamicAccountClient by the keychain commands.
     */
    private const val SESSION = "session-v1"
    /**
     * The persisted quick-action queue.
     */
    private const val PENDING_ACTIONS = "pending-action.json"
    /**
     * Edge length in pixels of the bitmaps drawn by iconData.
     */
    private const val ICON_SIZE = 96
    // These stay in the UI process: the quick-action queue it fills, and the app update it runs.
    private val uiCommands = setOf(
      "takeQuickAction", "consumeAppleAction", "clearAppleActions", "getAndroidUpdateStatus",
      "validateAndroidUpdate", "progressAndroidUpdateDownload", "endAndroidUpdateDownload",
    )
    /**
     * Kept in the companion so a cancel from one instance finds a connect started by another.
     */
    private val connecting = ConcurrentHashMap<String, Future<*>>()
    // Running probe ids, true once cancelled.
    private val probeRuns = ConcurrentHashMap<Long, Boolean>()

    /**
     * Throws once the run is marked cancelled; unknown or finished ids pass.
     */
    fun checkProbeCancellation(runId: Long) {
      check(probeRuns[runId] != true) { "Замер отменён" }
    }
  }
}
