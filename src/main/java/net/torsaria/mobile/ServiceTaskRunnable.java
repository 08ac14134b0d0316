/*
 * Defers one of three multi-argument tasks. Modes 0 and 1 continue TorsaRiaVpnService network
 * recovery, the second on a specific Network, and mode 2 runs a router action. Each constructor
 * fixes its own mode, so the argument types at the call site decide which task runs.
 */
package net.torsaria.mobile;

import android.content.Context;
import android.net.Network;

public final class ServiceTaskRunnable implements Runnable {
    public final int mode;
    /**
     * Typed as Context so mode 2 can hold any Context, while modes 0 and 1 store a
     * TorsaRiaVpnService and cast it back in run.
     */
    public final Context owner;
    /**
     * Field use differs by mode: in mode 2, first is an r2.a and second and third are Strings; in
     * modes 0 and 1, second is the NetworkRecovery and third is a Boolean or a Network.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final long timeMillis;

    /**
     * Mode 0: third is held boxed, so a null Boolean is passed on to continueRecovery as is.
     */
    public ServiceTaskRunnable(
            TorsaRiaVpnService owner,
            Object first,
            TorsaRiaVpnService.NetworkRecovery second,
            long timeMillis,
            Boolean third
    ) {
        this.mode = 0;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.timeMillis = timeMillis;
        this.third = third;
    }

    /**
     * Mode 1 takes its parameters in a different order than mode 0, but run reads them back by
     * field, so continueRecoveryOnNetwork gets the Network right after the service.
     */
    public ServiceTaskRunnable(
            TorsaRiaVpnService owner,
            Network third,
            Object first,
            long timeMillis,
            TorsaRiaVpnService.NetworkRecovery second
    ) {
        this.mode = 1;
        this.owner = owner;
        this.third = third;
        this.first = first;
        this.timeMillis = timeMillis;
        this.second = second;
    }

    public ServiceTaskRunnable(
            Context owner,
            r2.a first,
            String second,
            String third,
            long timeMillis
    ) {
        this.mode = 2;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
        this.timeMillis = timeMillis;
    }

    @Override
    public final void run() {
        // Any mode other than 0 or 1 runs the router action, which receives owner as a plain
        // Context without a cast.
        switch (mode) {
            case 0:
                TorsaRiaVpnService.continueRecovery(
                        (TorsaRiaVpnService) owner,
                        first,
                        (TorsaRiaVpnService.NetworkRecovery) second,
                        timeMillis,
                        (Boolean) third
                );
                break;
            case 1:
                TorsaRiaVpnService.continueRecoveryOnNetwork(
                        (TorsaRiaVpnService) owner,
                        (Network) third,
                        first,
                        timeMillis,
                        (TorsaRiaVpnService.NetworkRecovery) second
                );
                break;
            default:
                RouterActions.runRouterAction(
                        owner,
                        (r2.a) first,
                        (String) second,
                        (String) third,
                        timeMillis
                );
                break;
        }
    }
}
