/*
 * Delays one of two name-and-time notifications. Both constructors take a long and a String, so
 * argument order alone sets the mode: (time, name) gives mode 0, the transparent-proxy-lost
 * notice, and (name, time) gives mode 1, the gaming hint.
 */
package net.torsaria.mobile;

public final class StartGroupRunnable implements Runnable {
    public final int mode;
    public final long timeMillis;
    public final String name;

    public StartGroupRunnable(long timeMillis, String name) {
        this.mode = 0;
        this.timeMillis = timeMillis;
        this.name = name;
    }

    public StartGroupRunnable(String name, long timeMillis) {
        this.mode = 1;
        this.name = name;
        this.timeMillis = timeMillis;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                TorsaRiaVpnService$startGroup$8.notifyTransparentProxyLost(timeMillis, name);
                break;
            default:
                GamingVpnService.Companion.showHint(timeMillis, name);
        }
    }
}
