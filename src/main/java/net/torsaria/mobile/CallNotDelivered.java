package net.torsaria.mobile;

public final class CallNotDelivered extends ProcessCallLost {
    /**
     * Passes null to ProcessCallLost; this type adds no state.
     */
    public CallNotDelivered() {
        super(null);
    }
}
