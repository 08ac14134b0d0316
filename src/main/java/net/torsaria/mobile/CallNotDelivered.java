package net.torsaria.mobile;

public final class CallNotDelivered extends ProcessCallLost {
    /**
     * This type adds no state.
     */
    public CallNotDelivered() {
        super();
    }
}
