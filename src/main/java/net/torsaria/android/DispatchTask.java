/*
 * Holds an id and a code and, when run, passes them to MainActivity.retryBackgroundUiRelease or
 * TorsaRiaVpnService.runScheduledTask, chosen by mode. Posting the task defers that call to
 * whichever thread runs it.
 */
package net.torsaria.android;

import android.content.ContextWrapper;

import net.torsaria.mobile.TorsaRiaVpnService;

public final class DispatchTask implements Runnable {
    /**
     * ContextWrapper is the common type that lets this single field hold either the activity or
     * the service.
     */
    public final ContextWrapper target;
    public final long id;
    public final int code;
    public final int mode;

    @Override
    public final void run() {
        // Mode 0 needs a MainActivity target. Any other mode casts to TorsaRiaVpnService, so a
        // mismatched target throws ClassCastException inside run.
        switch (this.mode) {
            case 0: {
                final MainActivity activity = (MainActivity) this.target;
                MainActivity.retryBackgroundUiRelease(activity, this.id, this.code);
            }
            break;
            default: {
                final TorsaRiaVpnService service = (TorsaRiaVpnService) this.target;
                TorsaRiaVpnService.runScheduledTask(service, this.id, this.code);
            }
            break;
        }
    }

    /**
     * The constructor stores all four values as they are and checks nothing, so a bad mode or
     * target shows up only when run executes.
     */
    public DispatchTask(final ContextWrapper target, final long id, final int code, final int mode) {
        this.mode = mode;
        this.target = target;
        this.id = id;
        this.code = code;
    }
}
