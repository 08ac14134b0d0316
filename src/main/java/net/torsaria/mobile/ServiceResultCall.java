package net.torsaria.mobile;

import java.util.concurrent.Callable;

import org.json.JSONException;

// Computes a result from the service or controller, chosen by branch.
public final class ServiceResultCall implements Callable {
    public final int branch;
    public final Object target;

    public ServiceResultCall(int branch, Object target) {
        this.branch = branch;
        this.target = target;
    }

    @Override
    public final Object call() throws JSONException {
        // Branches 0 to 2 need a TorsaRiaVpnService target. Any other branch casts target to
        // DynamicConfigController and captures its binding.
        switch (this.branch) {
            case 0:
                return TorsaRiaVpnService.buildStatus((TorsaRiaVpnService)this.target);
            case 1:
                return TorsaRiaVpnService.buildStats((TorsaRiaVpnService)this.target);
            case 2:
                return TorsaRiaVpnService.buildDiagnostics((TorsaRiaVpnService)this.target);
        }
        return DynamicConfigController.captureBinding((DynamicConfigController)this.target);
    }
}
