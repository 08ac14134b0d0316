/*
 * Computes a value from the VPN service on demand. Kind 0 returns WearBridge.measureLatency, and
 * any other kind returns WearBridge.fetchCountryCode.
 */
package net.torsaria.mobile;

import java.util.function.Supplier;

public final class WearBridgeSupplier implements Supplier {
    public final int kind;
    public final TorsaRiaVpnService service;

    public WearBridgeSupplier(TorsaRiaVpnService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        switch (kind) {
            case 0:
                return WearBridge.measureLatency(this.service);
            default:
                return WearBridge.fetchCountryCode(this.service);
        }
    }
}
