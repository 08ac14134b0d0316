/*
 * Reacts to the death of a remote binder in one of two ways. Kind 0 disconnects a
 * VpnProcessService host, and any other kind fails a pending RPC future, so target must match the
 * kind.
 */
package net.torsaria.mobile;

import android.os.IBinder;

import java.util.concurrent.CompletableFuture;

public final class BinderDeathHandler implements IBinder.DeathRecipient {
    public final int kind;
    public final Object target;

    public BinderDeathHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void binderDied() {
        switch (kind) {
            case 0:
                VpnProcessService.Companion.disconnectHost((VpnProcessService.Companion.Host) this.target);
                return;
            default:
                VpnProcessRpc.failPendingCall((CompletableFuture) this.target);
                return;
        }
    }
}
