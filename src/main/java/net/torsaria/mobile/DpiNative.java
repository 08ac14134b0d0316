/*
 * Loads torsaria_dpi at class initialization and exposes its native run entry point.
 */
package net.torsaria.mobile;

public final class DpiNative {
    public static final DpiNative INSTANCE;

    public static final native int run(String[] args);

    private DpiNative() {
    }

    static {
        INSTANCE = new DpiNative();
        System.loadLibrary("torsaria_dpi");
    }
}
