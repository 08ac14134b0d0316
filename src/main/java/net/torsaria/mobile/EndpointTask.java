/*
 * Wraps eight unrelated multi-argument steps as one Runnable. It keeps up to five values in
 * generic slots arg1 to arg5 and casts them back to the expected types when run. The typed
 * constructors fix kinds 2, 3, 4, 5 and 7 and decide which slot each value lands in. The generic
 * constructor accepts any kind, so its caller must place each value in the slot that run reads for
 * that kind.
 */
package net.torsaria.mobile;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import java.lang.ref.WeakReference;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import r2.l_2;

public final class EndpointTask implements Runnable {
    public final int kind;
    public final Object arg3;
    public final Object arg5;
    public final Object arg1;
    public final Object arg2;
    public final Object arg4;

    /**
     * This mapping must match case 5 in run: function in arg3, name in arg2, service in arg5,
     * callback in arg1 and connectivity manager in arg4.
     */
    public EndpointTask(r2.a function0, String name, TorsaRiaVpnService torsaRiaVpnService, TorsaRiaVpnService$armCaptiveWatch$1$callback$1 callback, ConnectivityManager connectivityManager) {
        kind = 5;
        this.arg3 = function0;
        this.arg2 = name;
        this.arg5 = torsaRiaVpnService;
        this.arg1 = callback;
        this.arg4 = connectivityManager;
    }

    public EndpointTask(WeakReference weakReference, String name, Context context, AutomationExecutor.Plan.Native plan, JSONObject json) {
        this.kind = 3;
        this.arg5 = weakReference;
        this.arg2 = name;
        this.arg1 = context;
        this.arg4 = plan;
        this.arg3 = json;
    }

    public EndpointTask(Context context, String name, String name2, AutomationActionActivity activity, WeakReference weakReference) {
        this.kind = 4;
        this.arg1 = context;
        this.arg2 = name;
        this.arg3 = name2;
        this.arg4 = activity;
        this.arg5 = weakReference;
    }

    /**
     * Kind 7 mapping: file descriptor in arg3, call action in arg5, endpoint in arg2, context in
     * arg1 and binder in arg4.
     */
    public EndpointTask(ParcelFileDescriptor parcelFileDescriptor, r2.q_2 callAction, VpnProcessRpc$endpoint$1 endpoint, Context context, IBinder iBinder) {
        this.kind = 7;
        this.arg3 = parcelFileDescriptor;
        this.arg5 = callAction;
        this.arg2 = endpoint;
        this.arg1 = context;
        this.arg4 = iBinder;
    }

    public EndpointTask(CompletableFuture future, r2.a function0, Activity activity, AtomicReference reference, String name) {
        this.kind = 2;
        this.arg3 = future;
        this.arg5 = function0;
        this.arg1 = activity;
        this.arg4 = reference;
        this.arg2 = name;
    }

    /**
     * The only way to build kinds 0, 1 and 6. Parameter order is arg3, arg5, arg1, arg2, arg4, not
     * numeric, and a value in the wrong slot fails only when run casts it.
     */
    public EndpointTask(Object arg3, Object arg5, Object arg1, Object arg2, Object arg4, int kind) {
        this.kind = kind;
        this.arg3 = arg3;
        this.arg5 = arg5;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg4 = arg4;
    }

    @Override
    public final void run() {
        // Any kind not matched by cases 0 to 6 runs the RPC call. The typed constructor sets only
        // 7 for this path, but the generic constructor can reach the default with other numbers
        // too.
        switch (kind) {
            case 0:
                AutomationActionActivity$observe$3.reportOutcome((JSONObject) this.arg3, (WeakReference) this.arg5, (Context) this.arg1, (String) this.arg2, (l_2) this.arg4);
                return;
            case 1:
                RoutingRulesFileExport.writeDocument((ContentResolver) this.arg3, (Uri) this.arg5, (RoutingRulesFileExport.Pending) this.arg1, (RoutingRulesFileExport) this.arg2, (byte[]) this.arg4);
                return;
            case 2:
                AndroidUpdateDownloadService.Companion.startLease((CompletableFuture) this.arg3, (r2.a) this.arg5, (Activity) this.arg1, (AtomicReference) this.arg4, (String) this.arg2);
                return;
            case 3:
                AutomationActionActivity.completeRetry((WeakReference) this.arg5, (String) this.arg2, (Context) this.arg1, (AutomationExecutor.Plan.Native) this.arg4, (JSONObject) this.arg3);
                return;
            case 4:
                AutomationActionActivity.authorizeAndPlan((Context) this.arg1, (String) this.arg2, (String) this.arg3, (AutomationActionActivity) this.arg4, (WeakReference) this.arg5);
                return;
            case 5:
                TorsaRiaVpnService.runCaptiveWatchCheck((r2.a) this.arg3, (String) this.arg2, (TorsaRiaVpnService) this.arg5, (TorsaRiaVpnService$armCaptiveWatch$1$callback$1) this.arg1, (ConnectivityManager) this.arg4);
                return;
            case 6:
                // arg1 is cast to the boxed Long, not unboxed here, so a null arg1 is passed on as
                // null.
                TorsaRiaVpnService.updateTrafficCounters((TorsaRiaVpnService) this.arg3, (DynamicConfigController.Binding) this.arg5, (Long) this.arg1, (TorsaRiaVpnService.TrafficCounterSnapshot) this.arg2, (TorsaRiaVpnService.TrafficCounterSnapshot) this.arg4);
                return;
            default:
                VpnProcessRpc$endpoint$1.handleCall((ParcelFileDescriptor) this.arg3, (r2.q_2) this.arg5, (VpnProcessRpc$endpoint$1) this.arg2, (Context) this.arg1, (IBinder) this.arg4);
                return;
        }
    }
}
