/*
 * Finishes an activity held through a WeakReference in one of six ways. Kinds 0 to 4 use five
 * AutomationActionActivity variants, and any other kind uses NativeActionActivity.
 */
package net.torsaria.mobile;

import java.lang.ref.WeakReference;

public final class WeakActionTask implements Runnable {
    public final int kind;
    /**
     * Only the weak reference is stored, so a queued task does not by itself keep the activity
     * reachable.
     */
    public final WeakReference reference;

    public WeakActionTask(WeakReference reference, int kind) {
        this.kind = kind;
        this.reference = reference;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AutomationActionActivity.finishAfterNotify(this.reference);
                return;
            case 1:
                AutomationActionActivity.finishActivity(this.reference);
                return;
            case 2:
                AutomationActionActivity.finishIfAlive(this.reference);
                return;
            case 3:
                AutomationActionActivity.finishAfterCancel(this.reference);
                return;
            case 4:
                AutomationActionActivity.finishAfterPost(this.reference);
                return;
            default:
                NativeActionActivity.finishActivity(this.reference);
                return;
        }
    }
}
