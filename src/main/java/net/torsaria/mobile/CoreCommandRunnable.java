/*
 * Packs the arguments of one of five background jobs into four untyped fields, then runs the
 * matching static helper in run. The mode selects the job, and the casts in run decide how each
 * field is read back. Modes 0 and 1 pass a helper process and a blocking event queue, mode 2
 * passes a core command with a JSONObject and two CompletableFutures, and modes 3 and 4 carry a
 * broadcast PendingResult to a WidgetProvider step.
 */
package net.torsaria.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public final class CoreCommandRunnable implements Runnable {
    public final int mode;
    /**
     * What each field holds depends on mode: in mode 2, payload is the AndroidCoreCommands,
     * pendingResult the JSONObject, and extra and context the two CompletableFutures, despite
     * their names.
     */
    public final Object payload;
    public final Object pendingResult;
    public final Object extra;
    public final Object context;

    /**
     * Sets mode 1 and stores the helper in extra and the event queue in pendingResult, matching
     * the casts in the mode 1 branch of run.
     */
    public CoreCommandRunnable(Process process, VpnHotspot.Helper helper, LinkedBlockingQueue events, Context context) {
        this.mode = 1;
        this.payload = process;
        this.extra = helper;
        this.pendingResult = events;
        this.context = context;
    }

    /**
     * General constructor for modes such as 0 and 2. The caller must put each argument in the
     * field that the chosen branch of run casts, because nothing checks the types before run.
     */
    public CoreCommandRunnable(Object payload, Object pendingResult, Object extra, Object context, int mode) {
        this.mode = mode;
        this.payload = payload;
        this.pendingResult = pendingResult;
        this.extra = extra;
        this.context = context;
    }

    /**
     * Mode 4: run passes the fields to dispatchStop in the order context, payload, pendingResult,
     * extra.
     */
    public CoreCommandRunnable(Context context, JSONObject payload, BroadcastReceiver.PendingResult pendingResult, WidgetProvider extra) {
        this.mode = 4;
        this.context = context;
        this.payload = payload;
        this.pendingResult = pendingResult;
        this.extra = extra;
    }

    /**
     * Mode 3: here payload is the WidgetProvider and extra the String, the reverse of the mode 4
     * layout.
     */
    public CoreCommandRunnable(WidgetProvider payload, Context context, BroadcastReceiver.PendingResult pendingResult, String extra) {
        this.mode = 3;
        this.payload = payload;
        this.context = context;
        this.pendingResult = pendingResult;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // An unrecognized mode runs the dispatchStop branch, whose casts throw ClassCastException
        // if the fields hold other types.
        switch (mode) {
            case 0:
                // Mode 0 uses the same slots as mode 1 but passes the queue before the helper,
                // following the parameter order of pumpHelperEvents.
                TransparentProxy.pumpHelperEvents((Process) payload, (LinkedBlockingQueue) pendingResult, (TransparentProxy.Helper) extra, (Context) context);
                break;
            case 1:
                VpnHotspot.readHelperEvents((Process) payload, (VpnHotspot.Helper) extra, (LinkedBlockingQueue) pendingResult, (Context) context);
                break;
            case 2:
                AndroidCoreCommands.runQueuedAppleAction((AndroidCoreCommands) payload, (JSONObject) pendingResult, (CompletableFuture) extra, (CompletableFuture) context);
                break;
            case 3:
                WidgetProvider.resumeAndRefresh(
                        (WidgetProvider) payload,
                        (Context) context,
                        (BroadcastReceiver.PendingResult) pendingResult,
                        (String) extra
                );
                break;
            default:
                WidgetProvider.dispatchStop(
                        (Context) context,
                        (JSONObject) payload,
                        (BroadcastReceiver.PendingResult) pendingResult,
                        (WidgetProvider) extra
                );
                break;
        }
    }
}
