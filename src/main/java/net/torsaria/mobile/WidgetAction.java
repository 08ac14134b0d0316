package net.torsaria.mobile;

/**
 * The declaration order sets each constant's ordinal.
 */
public enum WidgetAction {
    CONNECT,
    RESUME,
    DISCONNECT,
    OPEN_APP;

    /**
     * Built once from `values()`, so it keeps the declaration order.
     */
    private static final k2.a $ENTRIES = r1.a.q(values());

    public static k2.a getEntries() {
        return $ENTRIES;
    }
}
