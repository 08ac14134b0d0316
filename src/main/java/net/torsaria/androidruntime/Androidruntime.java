/*
 * A static binding to a native runtime reached through go.Seq. Nearly every method is native, and
 * loading the class runs Seq.touch and then _init before any of them can be called. Platform
 * crosses the boundary in both directions: setup and gamingTransportStart take a Java Platform,
 * while proxyPlatform wraps an object held on the native side, identified by a refnum. Structured
 * results come back as String values, and several inputs take JSON text in parameters named that
 * way.
 */
package net.torsaria.androidruntime;

import go.Seq;

/**
 * The class is abstract and its constructor private, so it is never instantiated. Every method is
 * static.
 */
public abstract class Androidruntime {
    /**
     * Called exactly once, from the static block, after Seq.touch.
     */
    private static native void _init();
    
    private Androidruntime() {
    }
    
    public static native void applyMemoryPressure(int level);
    
    public static native void awaitMemoryRelease();
    
    public static native String balancerStatus();
    
    public static native void cancelConfigLatency(long id);
    
    public static native boolean cancelStart(long id);
    
    public static native String checkForwardingWithEvidence(String target, long timeoutMs);
    
    public static native String checkHealthWithEvidence(String target, long timeoutMs);
    
    public static native void closeProbeTunnel(long id);
    
    public static native void dpiCancelProbes();
    
    public static native void dpiConfigure(String configJson);
    
    public static native String dpiCounters();
    
    public static native String dpiProbe(String requestJson);
    
    public static native void dpiSetServices(String servicesJson);
    
    public static native String dpiStart(String protectPath, String voicesJson);
    
    public static native void dpiStop();
    
    public static native String dpiVoice();
    
    public static native void dpiWaitBackend(int port, int timeoutMs);
    
    public static native String fetchExternalIP(String probe);
    
    public static native void gamingNetworkChanged();
    
    public static native void gamingNetworksChanged(String kinds, boolean defaultChanged);
    
    public static native void gamingSetNetworks(long wifi, long cellular, long ethernet);
    
    public static native boolean gamingTransportAlive(long id);
    
    /**
     * Returns a long handle, which gamingTransportStop takes back to end that transport.
     * gamingTransportStopAll takes no handle at all.
     */
    public static native long gamingTransportStart(String config, String stateDir, String logDir, Platform platform);
    
    public static native void gamingTransportStop(long handle);
    
    public static native void gamingTransportStopAll();
    
    public static native boolean gamingVpnOverlayStale();
    
    public static native boolean gamingVpnRulesActive();
    
    public static native boolean isRunning();
    
    public static native String measureConfigLatency(String config);
    
    public static native long measureLatency(String target, long timeoutMs);
    
    public static native String measureLatencyWithEvidence(String target, long timeoutMs);
    
    public static native String memoryStats();
    
    public static native void networkChanged();
    
    public static native String networkDiagnostics();
    
    public static native String openFluxVerificationFailure();
    
    public static native String openProbeTunnel(String config);
    
    public static native boolean profileGreActive();
    
    public static native String proveForwardingWithEvidence(String target, long timeoutMs, long maxRedirects);
    
    public static native void releaseIdleMemory();
    
    public static native void setScreenInteractive(boolean interactive);
    
    /**
     * Hands the runtime a home directory string together with a Java Platform implementation.
     */
    public static native void setup(String home, Platform platform);
    
    public static native void start(String config);
    
    public static native void startWithOwner(String config, long owner);
    
    public static native String stats();
    
    public static native void stop();
    
    public static native void stopReleasingLater();
    
    public static native boolean tailscaleAvailable();
    
    public static native void tailscaleLogout();
    
    public static native void tailscaleNetworkChanged();
    
    public static native boolean tailscaleRunning();
    
    public static native void tailscaleStart(String configJson);
    
    public static native String tailscaleStatus();
    
    public static native void tailscaleStop();
    
    /**
     * Does nothing itself. Calling it forces class initialization, which runs the static block and
     * so prepares the native side.
     */
    public static void touch() {
    }
    
    public static native String trafficStats();
    
    static {
        // Seq.touch comes first, so Seq is initialized before _init runs any native code.
        Seq.touch();
        Androidruntime._init();
    }
    
    /**
     * A Java-side Platform for an object held on the native side. The int refnum names that
     * object, and each Platform method here is native and acts on it.
     */
    public static final class proxyPlatform implements Seq.Proxy, Platform {
        public final int refnum;
        
        @Override
        public final int incRefnum() {
            // Registers one more reference for this proxy with Seq, then returns the unchanged
            // refnum so the same native object can be named again.
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        @Override
        public native String findConnectionOwner(long protocol, String sourceAddress, long sourcePort, String destinationAddress, long destinationPort);
        
        @Override
        public native String networkInterfaces();
        
        @Override
        public native long openTun(String options);
        
        @Override
        public native boolean protectSocket(long fd);
        
        @Override
        public native String resolveHost(String host);
        
        /**
         * The constructor tracks the proxy with Seq under refnum, linking this Java object to the
         * native one.
         */
        public proxyPlatform(final int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }
    }
}
