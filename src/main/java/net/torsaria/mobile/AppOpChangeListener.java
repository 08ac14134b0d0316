package net.torsaria.mobile;

import android.app.AppOpsManager;

public final class AppOpChangeListener implements AppOpsManager.OnOpChangedListener {
    public final int kind;
    public final Object target;

    public AppOpChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onOpChanged(String op, String packageName) {
        // Kind 0 needs a SimCardsObserver target and every other kind a TorsaRiaVpnService. op
        // and packageName are forwarded as received.
        switch (kind) {
            case 0:
                SimCardsObserver.invokePermissionListener((SimCardsObserver) this.target, op, packageName);
                return;
            default:
                TorsaRiaVpnService.handleAppOpChanged((TorsaRiaVpnService) this.target, op, packageName);
                return;
        }
    }
}
