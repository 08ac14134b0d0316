/*
 * Reacts to screen and location-mode broadcasts. A location mode change only refreshes Wi-Fi
 * policy. A display event bumps screenRevision, captures a launch revision and runs the rest on
 * the shared worker, which stops after pushing the interactive state if the service was replaced
 * or cancelled or the revision moved. Screen-off may pause refresh or pause the tunnel for sleep;
 * wake events resume, reschedule refresh, retry recovery and may re-probe router rules.
 */
package net.torsaria.mobile

import net.torsaria.androidruntime.Androidruntime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.PowerManager
import android.os.SystemClock

internal class ScreenReceiver(private val service: TorsaRiaVpnService) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == LocationManager.MODE_CHANGED_ACTION) {
            service.refreshWifiPolicy()
            return
        }
        // Each display event gets a newer number, so queued work can tell whether a later event
        // arrived (stillLatest).
        val displayRevision = service.screenRevision.incrementAndGet()
        // Read under lifecycleGate; runtimeRevision wins when set, otherwise the global operation
        // revision is used.
        val launchRevision = synchronized(TorsaRiaVpnService.lifecycleGate) {
            service.runtimeRevision ?: TorsaRiaVpnService.operationRevision.get()
        }
        if (intent.action in listOf(Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT)) {
            val userPresent = intent.action == Intent.ACTION_USER_PRESENT
            // Queued apart from the main task, so the revision check below does not block it.
            TorsaRiaVpnService.worker.execute { service.resumePauseIfDue(userPresent = userPresent) }
        }
        TorsaRiaVpnService.worker.execute {
            runCatching {
                // The interactive state reaches the runtime even when the checks below abandon the
                // task; failures are ignored.
                Androidruntime.setScreenInteractive(service.getSystemService(PowerManager::class.java)!!.isInteractive)
            }
            if (TorsaRiaVpnService.instance !== service ||
                launchRevision != TorsaRiaVpnService.operationRevision.get() ||
                service.cancelled
            ) return@execute
            try {
                val interactive = service.getSystemService(PowerManager::class.java)!!.isInteractive
                val stillLatest = displayRevision == service.screenRevision.get()
                val wakeEvent = intent.action in listOf(
                    Intent.ACTION_SCREEN_ON,
                    Intent.ACTION_USER_PRESENT,
                )
                if (wakeEvent && stillLatest) {
                    // Refresh after wake is held off for 1500 ms, e.g. a wake at 10000 ms sets the
                    // floor to 11500.
                    service.wakeRefreshNotBefore = SystemClock.elapsedRealtime() + 1500L
                }
                if (
                    intent.action == Intent.ACTION_SCREEN_OFF && !interactive
                ) service.pauseTrafficRefresh()
                runCatching {
                    service.failoverDisplayChanged(intent.action != Intent.ACTION_SCREEN_OFF)
                }
                val activation = TorsaRiaVpnService.activation
                // A sleep pause needs the screen off, disconnectOnSleep enabled in activation, and
                // something to pause: an active candidate, a recovery in progress or a network
                // pause.
                if (intent.action == Intent.ACTION_SCREEN_OFF && !interactive &&
                    activation?.optBoolean("disconnectOnSleep") == true &&
                    (service.activeCandidate != null || service.networkRecovery != null || service.networkPaused)) {
                    service.pauseForSleep(launchRevision)
                } else if (wakeEvent && service.sleepPaused) {
                    // Only USER_PRESENT passes displayRevision; SCREEN_ON resumes with null.
                    service.resumeAfterSleep(if (intent.action == Intent.ACTION_USER_PRESENT) displayRevision else null)
                }
                if (!wakeEvent) return@execute
                if (stillLatest) service.updateTrafficRefresh(intent.action == Intent.ACTION_USER_PRESENT)
                DpiBypass.screenOn()
                runCatching { service.retryWaitingRecoveryOnWake() }
                runCatching { service.recheckDeferredValidation() }
                if (
                    !stillLatest ||
                    !interactive ||
                    service.sleepPaused ||
                    service.manualPause != null
                ) return@execute
                // Router rules are re-probed after wake at most once every 20 seconds.
                runCatching {
                    val now = SystemClock.elapsedRealtime()
                    if (now - service.lastRouterHeartbeatProbeAt < 20_000L) return@runCatching
                    if (service.networkPaused) {
                        // While network-paused, a paused policy known to lack router rules stays
                        // paused; otherwise the policy resume is forced as authoritative.
                        if (service.pausedPolicy?.let { !NetworkAutoPolicy.hasRouterRules(it) } == true)
                            return@runCatching
                        service.lastRouterHeartbeatProbeAt = now
                        service.resumeNetworkPolicy(authoritative = true)
                        return@runCatching
                    }
                    val group = service.payload ?: return@runCatching
                    if (
                        !service.currentGroupProven ||
                        !NetworkAutoPolicy.hasRouterRules(group)
                    ) return@runCatching
                    service.lastRouterHeartbeatProbeAt = now
                    val selected = service.groupFor(group, true)
                    val selectedKey = selected
                        ?.optJSONObject("selection")
                        ?.optString("key")
                    val currentKey = service.currentGroup
                        ?.optJSONObject("selection")
                        ?.optString("key")
                    // Recovery starts when no group is selected, when the selected key differs
                    // from the current one (two null keys count as equal), or when a group retry
                    // is pending.
                    if (selected == null || selectedKey != currentKey || service.networkGroupRetry != null) {
                        service.recoverNetwork(launchRevision)
                    }
                }
            } catch (blocked: UserDisconnectBlocked) {
                val title = "Подключено"
                val selectedTitle = service.currentGroup?.optJSONObject("selection")?.optString("title", title)
                service.foreground(selectedTitle ?: title)
            } catch (error: Exception) {
                // Any other failure stops the tunnel and requests a restart tied to the captured
                // launch revision.
                service.stopTunnel("sleep-error", restart = true, revision = launchRevision)
            }
        }
    }
}
