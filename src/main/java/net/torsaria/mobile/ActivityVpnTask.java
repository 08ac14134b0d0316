/*
 * Defers a boolean-carrying action on one of three targets to whatever runs it. The kind chosen at
 * construction fixes both the action and the type that target must have.
 */
package net.torsaria.mobile;

public final class ActivityVpnTask implements Runnable {
    public final int kind;
    public final boolean flag;
    public final Object target;

    public ActivityVpnTask(boolean flag, Object target, int kind) {
        this.kind = kind;
        this.flag = flag;
        this.target = target;
    }

    /**
     * Always kind 2, so target is always a TorsaRiaVpnService.
     */
    public ActivityVpnTask(TorsaRiaVpnService torsaRiaVpnService, boolean flag) {
        this.kind = 2;
        this.target = torsaRiaVpnService;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // target must match the kind: an OpenFluxVerificationActivity for 0, a
        // TorsaRiaMobilePlugin for 1.
        switch (kind) {
            case 0:
                OpenFluxVerificationActivity.invokeFinishUnlessReceived(this.flag, (OpenFluxVerificationActivity) this.target);
                return;
            case 1:
                TorsaRiaMobilePlugin.applyKeepScreenOn(this.flag, (TorsaRiaMobilePlugin) this.target);
                return;
            // Any kind other than 0 or 1 runs the VPN service's pause and resume step, so target
            // must then be a TorsaRiaVpnService. In this call the target comes first and the flag
            // second, unlike the two cases above.
            default:
                TorsaRiaVpnService$screenReceiver$1.resumePauseWhenDue((TorsaRiaVpnService) this.target, this.flag);
                return;
        }
    }
}
