/*
 * Lets many unrelated two-argument static callbacks share one Runnable class. The caller stores a
 * branch number and two untyped arguments, and run picks the callback by branch and casts both
 * arguments. Each field is final and instances share no state, so a task calls the same callback
 * with the same arguments every time it runs.
 */
package net.torsaria.mobile;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;

import app.tauri.plugin.Invoke;

import java.lang.ref.WeakReference;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

// Runs one of many two-argument callbacks, chosen by branch; the arguments
// are cast to the types the selected callback expects.
public final class DispatchTask implements Runnable {
    /**
     * Selects the callback. Values 0 to 27 each have their own case, and any other value, such as
     * 28, runs WifiSsidPermission.completeIfActive.
     */
    public final int branch;
    /**
     * Argument order is not uniform. For branches 4, 6 and 9 the owning object is in second rather
     * than first; for example, branch 6 puts the retry in first and the TorsaRiaVpnService in
     * second.
     */
    public final Object first;
    /**
     * Cast to whatever type its branch expects. Null passes every cast, so a null argument reaches
     * the callback unchanged.
     */
    public final Object second;

    /**
     * Nothing is checked here. If an argument's type does not match its branch, the
     * ClassCastException is thrown only when run executes, not at construction.
     */
    public DispatchTask(int branch, Object first, Object second) {
        this.branch = branch;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Each cast happens before its callback is invoked, so a mismatched argument fails on
        // whatever thread runs the task, and the callback is never entered.
        switch (this.branch) {
            case 0:
                DpiBypass$startBackend$onDeath$1.handleDeath((DpiBypass.Session)this.first, (DpiBackend)this.second);
                return;
            case 1:
                DpiRoot.pumpHelperEvents((Process)this.first, (DpiRoot.Helper)this.second);
                return;
            case 2:
                GamingVpnService.startPendingOnMain((GamingVpnService)this.first, (GamingVpnService.Companion.Pending)this.second);
                return;
            case 3:
                TorsaRiaMobilePlugin$bindBackNavigation$1.handleBackGesture((TorsaRiaMobilePlugin)this.first, (TorsaRiaMobilePlugin.BackGesture)this.second);
                return;
            case 4:
                TorsaRiaTileService.Companion.showFailure((TorsaRiaTileService.Companion.Failure)this.first, (Context)this.second);
                return;
            case 5:
                TorsaRiaVpnService.runFailoverProbe((TorsaRiaVpnService)this.first, (TorsaRiaVpnService.FailoverProbe)this.second);
                return;
            case 6:
                TorsaRiaVpnService.retryNetworkGroup((TorsaRiaVpnService.NetworkGroupRetry)this.first, (TorsaRiaVpnService)this.second);
                return;
            case 7:
                VpnHotspot.onHelperLost((Context)this.first, (VpnHotspot.Helper)this.second);
                return;
            case 8:
                // The casts to CompletableFuture, AtomicReference and WeakReference use raw types
                // and check only the outer class. A wrong element type therefore surfaces later,
                // inside the callback.
                VpnProcessService.Companion.releaseUiWakeFor((VpnProcessService.Companion.Host)this.first, (CompletableFuture)this.second);
                return;
            case 9:
                VpnProcessService.Companion.bindHostCallWake((VpnProcessService.Companion.HostCallWake)this.first, (VpnProcessService.Companion.Host)this.second);
                return;
            case 10:
                AndroidUpdateDownloadService.Companion.cancelAttached((AtomicReference)this.first, (Activity)this.second);
                return;
            case 11:
                AutomationActionActivity.postFinish((AutomationActionActivity)this.first, (WeakReference)this.second);
                return;
            case 12:
                // This cast needs an actual String array. An Object[] that holds only strings
                // still fails.
                DpiProcessService.runNative((DpiProcessService)this.first, (String[])this.second);
                return;
            case 13:
                FoldScrim.onPageAttached((FoldScrim)this.first, (WebView)this.second);
                return;
            case 14:
                GamingPingOverlay.completePosition((CompletableFuture)this.first, (Context)this.second);
                return;
            case 15:
                NativeActionActivity.postFinish((Handler)this.first, (WeakReference)this.second);
                return;
            case 16:
                NativeActionActivity.refreshSystemActions((NativeActionActivity)this.first, (Context)this.second);
                return;
            case 17:
                NativeActions.runAttempt((Context)this.first, (NativeActions.Attempt)this.second);
                return;
            case 18:
                NetworkHandoffDiagnostics.completeExport((NetworkHandoffDiagnostics)this.first, (CompletableFuture)this.second);
                return;
            case 19:
                NetworkHandoffDiagnostics.stopObserving((NetworkHandoffDiagnostics)this.first, (NetworkHandoffDiagnostics.State)this.second);
                return;
            case 20:
                OpenFluxVerificationActivity.invokeProfileLoaded((OpenFluxVerificationActivity)this.first, (JSONObject)this.second);
                return;
            case 21:
                RouterActions.showToast((Context)this.first, (RouterActions.Outcome)this.second);
                return;
            case 22:
                SimCardsPermission.completeIfActive((SimCardsPermission)this.first, (Invoke)this.second);
                return;
            case 23:
                TorsaRiaMobilePlugin.showShareChooser((TorsaRiaMobilePlugin)this.first, (Uri)this.second);
                return;
            case 24:
                // Second must be a boxed Long. An Integer fails the cast whatever its value:
                // Integer 5 throws, while Long 5L passes.
                TorsaRiaVpnService.applyScheduledValue((TorsaRiaVpnService)this.first, (Long)this.second);
                return;
            case 25:
                TorsaRiaVpnService.applyBinding((TorsaRiaVpnService)this.first, (DynamicConfigController.Binding)this.second);
                return;
            case 26:
                TorsaRiaVpnService.Companion.releaseStopLease((TorsaRiaVpnService)this.first, (AndroidStopGuard.Lease)this.second);
                return;
            case 27:
                WearBridge.publishNowSafely((WearBridge)this.first, (Context)this.second);
                return;
        }
        // Default for branch 28 and for any value outside 0 to 27, including negatives.
        WifiSsidPermission.completeIfActive((WifiSsidPermission)this.first, (Invoke)this.second);
    }
}
