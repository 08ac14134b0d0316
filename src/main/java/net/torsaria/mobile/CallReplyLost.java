package net.torsaria.mobile;

public final class CallReplyLost extends ProcessCallLost {
    /**
     * Same as CallNotDelivered; only the type differs.
     */
    public CallReplyLost() {
        super();
    }
}
