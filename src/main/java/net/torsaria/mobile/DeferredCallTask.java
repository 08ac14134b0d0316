/*
 * Packs the arguments of either of two deferred calls into shared untyped fields, and run casts
 * them back by branch. Branch 0 passes a callback, flag, activity and WebView to the plugin's
 * release callback. Branch 1 passes a receiver, flag, context and pending broadcast result to
 * refreshAndFinish.
 */
package net.torsaria.mobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.webkit.WebView;

import r2.l_2;

// The constructor used selects which deferred call runs.
public final class DeferredCallTask implements Runnable {
    public final int branch;
    /**
     * Holds an l_2 for branch 0 and a SystemActionsRefreshReceiver for branch 1. Because run casts
     * by branch, the stored object must match the constructor that set it.
     */
    public final Object target;
    public final boolean flag;
    public final Context context;
    /**
     * Holds a WebView for branch 0 and a BroadcastReceiver.PendingResult for branch 1.
     */
    public final Object result;

    public DeferredCallTask(l_2 callback, boolean revoke, Activity activity, WebView webView) {
        this.branch = 0;
        this.target = callback;
        this.flag = revoke;
        this.context = activity;
        this.result = webView;
    }

    public DeferredCallTask(boolean isSystemRestart, SystemActionsRefreshReceiver receiver, Context context, BroadcastReceiver.PendingResult result) {
        this.branch = 1;
        this.flag = isSystemRestart;
        this.target = receiver;
        this.context = context;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.branch) {
            case 0:
                l_2 target = (l_2)this.target;
                Activity activity = (Activity)this.context;
                WebView result = (WebView)this.result;
                TorsaRiaMobilePlugin.Companion.invokeReleaseCallback(target, this.flag, activity, result);
                return;
            default:
                SystemActionsRefreshReceiver receiver = (SystemActionsRefreshReceiver)this.target;
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult)this.result;
                SystemActionsRefreshReceiver.refreshAndFinish(this.flag, receiver, this.context, pendingResult);
                return;
        }
    }
}
