/*
 * Carries one automation step for an AutomationActionActivity onto another thread or queue. The
 * two constructors hold the same five values and differ only in parameter order, and that order
 * picks the kind. Kind 0 schedules a worker retry and kind 1 runs a recheck, both with the same
 * context, JSON payload and native plan.
 */
package net.torsaria.mobile;

import android.content.Context;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class AutomationTask implements Runnable {
    public final int kind;
    public final WeakReference weakReference;
    public final AutomationActionActivity activity;
    public final Context context;
    public final JSONObject json;
    public final AutomationExecutor.Plan.Native plan;

    /**
     * Putting the WeakReference first selects kind 0. The two signatures must stay distinct, or
     * the overload would become ambiguous.
     */
    public AutomationTask(WeakReference weakReference, AutomationActionActivity activity, Context context, JSONObject json, AutomationExecutor.Plan.Native plan) {
        this.kind = 0;
        this.weakReference = weakReference;
        this.activity = activity;
        this.context = context;
        this.json = json;
        this.plan = plan;
    }

    /**
     * Putting the activity first selects kind 1, the recheck path.
     */
    public AutomationTask(AutomationActionActivity activity, Context context, JSONObject json, WeakReference weakReference, AutomationExecutor.Plan.Native plan) {
        this.kind = 1;
        this.activity = activity;
        this.context = context;
        this.json = json;
        this.weakReference = weakReference;
        this.plan = plan;
    }

    @Override
    public final void run() {
        // kind is not a constructor argument, so only 0 or 1 can ever reach this switch.
        switch (kind) {
            case 0: {
                JSONObject json = this.json;
                AutomationExecutor.Plan.Native plan = this.plan;
                AutomationActionActivity.scheduleWorkerRetry(this.weakReference, this.activity, this.context, json, plan);
                return;
            }
            default: {
                WeakReference weakReference = this.weakReference;
                AutomationExecutor.Plan.Native plan = this.plan;
                AutomationActionActivity.runRecheck(weakReference, this.activity, this.context, this.json, plan);
                return;
            }
        }
    }
}
