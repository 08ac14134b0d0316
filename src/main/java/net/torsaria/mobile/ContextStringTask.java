/*
 * Pairs a context with a string and runs one of five static actions on them, chosen by kind, when
 * the task is executed.
 */
package net.torsaria.mobile;

import android.content.Context;

public final class ContextStringTask implements Runnable {
    public final int kind;
    public final Context context;
    public final String name;

    public ContextStringTask(Context context, int kind, String name) {
        this.kind = kind;
        this.context = context;
        this.name = name;
    }

    @Override
    public final void run() {
        // Values 0 to 3 pick their own case, and any other value reaches the tile action. The
        // two-argument constructor relies on this by setting 4.
        switch (kind) {
            case 0:
                OpenFluxVerificationFlow$prepare$2.discardAsyncReceipt(this.context, this.name);
                return;
            case 1:
                GameMarks.signOutWithToken(this.context, this.name);
                return;
            case 2:
                GamingUiKeepAlive.dispatchGamingNetworksChanged(this.context, this.name);
                return;
            case 3:
                OpenFluxVerificationFlow.discardReceipt(this.context, this.name);
                return;
            default:
                String name = this.name;
                TorsaRiaTileService.Companion.runTileAction(this.context, name);
                return;
        }
    }

    public ContextStringTask(Context context, String name) {
        this.kind = 4;
        this.name = name;
        this.context = context;
    }
}
