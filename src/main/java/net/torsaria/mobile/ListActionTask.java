/*
 * Runs an action that takes a context and a list. Kind 0 sends automation status to the listed
 * items, and kind 1 discards the listed verification records.
 */
package net.torsaria.mobile;

import android.content.Context;

import java.util.List;

public final class ListActionTask implements Runnable {
    public final int kind;
    public final Context context;
    public final List items;

    /**
     * The choice of constructor sets the kind, not an argument: context first gives 0, and list
     * first gives 1.
     */
    public ListActionTask(Context context, List items) {
        this.kind = 0;
        this.context = context;
        this.items = items;
    }

    public ListActionTask(List items, Context context) {
        this.kind = 1;
        this.items = items;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AutomationStatus.sendStatusTo(this.context, this.items);
                return;
            default:
                List items = this.items;
                OpenFluxVerificationFlow.discardRecords(this.context, items);
                return;
        }
    }
}
