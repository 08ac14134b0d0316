package net.torsaria.mobile;

public final class CallReplyLost extends ProcessCallLost {
    /**
     * Same null argument as CallNotDelivered; only the type differs.
     */
    public CallReplyLost() {
        super(null);
    }
}
