/*
 * Loads torsaria_desktop_lib at class initialization and exposes native instance methods. Because
 * the constructor is private, they are reachable only through INSTANCE.
 */
package net.torsaria.mobile;

import android.content.Context;

public final class GamingNative {
    public static final GamingNative INSTANCE;

    public final native boolean initializeTls(Context context);

    public final native int runAgent(String agent, String args);

    public final native int agentsRunning();

    private GamingNative() {
    }

    static {
        INSTANCE = new GamingNative();
        System.loadLibrary("torsaria_desktop_lib");
    }
}
