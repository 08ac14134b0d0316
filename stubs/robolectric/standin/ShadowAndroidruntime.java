// Stand-in for the Go engine's natives (Androidruntime, gomobile): no engine runs; starts, stops and transports are tracked so callers see a consistent state.
package standin;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import net.torsaria.androidruntime.Platform;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "net.torsaria.androidruntime.Androidruntime")
public class ShadowAndroidruntime {
    private static volatile boolean running;
    private static volatile Platform platform;
    /** The tun the engine holds while it runs, as the Platform's openTun handed it over. */
    public static volatile long tun = -1;
    private static volatile boolean tailscaleRunning;
    private static final AtomicLong lastTransport = new AtomicLong();
    private static final Set<Long> transports = ConcurrentHashMap.newKeySet();

    public static void reset() {
        running = false;
        platform = null;
        tun = -1;
        tailscaleRunning = false;
        lastTransport.set(0);
        transports.clear();
    }

    @Implementation protected static void _init() {}

    @Implementation protected static void setup(String token, Platform platform) { ShadowAndroidruntime.platform = platform; }
    @Implementation protected static void start(String config) throws Exception { tun = openTun(config, platform); running = true; }
    @Implementation protected static void startWithOwner(String config, long owner) throws Exception { start(config); }

    // A config with a tun inbound has the engine open the tun through the platform, with the inbound's own mtu and addresses.
    private static long openTun(String config, Platform platform) throws Exception {
        JSONObject inbound = tunInbound(new JSONObject(config));
        if (inbound == null || platform == null) return tun;
        JSONObject options = new JSONObject();
        if (inbound.has("mtu")) options.put("mtu", inbound.get("mtu"));
        if (inbound.has("address")) options.put("addresses", inbound.get("address"));
        return platform.openTun(options.toString());
    }

    private static JSONObject tunInbound(JSONObject config) {
        for (JSONObject part : new JSONObject[] {config, config.optJSONObject("xray_config")}) {
            org.json.JSONArray inbounds = part == null ? null : part.optJSONArray("inbounds");
            for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.optJSONObject(i);
                if (inbound != null && ("tun".equals(inbound.optString("type")) || "tun".equals(inbound.optString("protocol")))) {
                    return inbound;
                }
            }
        }
        return null;
    }
    @Implementation protected static boolean cancelStart(long id) { return false; }
    @Implementation protected static void stop() { running = false; tun = -1; }
    @Implementation protected static void stopReleasingLater() { stop(); }
    @Implementation protected static boolean isRunning() { return running; }
    @Implementation protected static void networkChanged() {}
    @Implementation protected static void setScreenInteractive(boolean interactive) {}
    @Implementation protected static String stats() { return "{}"; }
    @Implementation protected static String trafficStats() { return "{\"trafficAvailable\":false}"; }
    @Implementation protected static String networkDiagnostics() { return "{\"schema\":1,\"generations\":[]}"; }
    @Implementation protected static String balancerStatus() { return "{}"; }
    @Implementation protected static boolean profileGreActive() { return false; }
    @Implementation protected static String openFluxVerificationFailure() { return "{}"; }

    @Implementation protected static void applyMemoryPressure(int level) {}
    @Implementation protected static void awaitMemoryRelease() {}
    @Implementation protected static void releaseIdleMemory() {}
    @Implementation protected static String memoryStats() { return "{}"; }

    @Implementation protected static String checkHealthWithEvidence(String target, long timeoutMs) { return "{\"ok\":true}"; }
    @Implementation protected static String checkForwardingWithEvidence(String target, long timeoutMs) { return "{\"ok\":true}"; }
    @Implementation protected static String proveForwardingWithEvidence(String target, long timeoutMs, long maxRedirects) { return "{\"ok\":true}"; }
    @Implementation protected static long measureLatency(String target, long timeoutMs) { return 50; }
    @Implementation protected static String measureLatencyWithEvidence(String target, long timeoutMs) { return "{\"ok\":true,\"latencyMs\":50}"; }
    @Implementation protected static String measureConfigLatency(String config) { return "{}"; }
    @Implementation protected static void cancelConfigLatency(long id) {}
    @Implementation protected static String openProbeTunnel(String token) { return "{}"; }
    @Implementation protected static void closeProbeTunnel(long id) {}
    @Implementation protected static String fetchExternalIP(String probe) { return "{}"; }

    @Implementation
    protected static String dpiStart(String protectPath, String voicesJson) throws IOException, JSONException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        byte[] password = new byte[16];
        new SecureRandom().nextBytes(password);
        StringBuilder hex = new StringBuilder();
        for (byte b : password) hex.append(String.format("%02x", b));
        return new JSONObject().put("port", port).put("password", hex.toString()).toString();
    }

    @Implementation protected static void dpiStop() {}
    @Implementation protected static void dpiConfigure(String configJson) {}
    @Implementation protected static void dpiSetServices(String servicesJson) {}
    @Implementation protected static String dpiProbe(String requestJson) { return "{\"services\":{},\"inconclusive\":true}"; }
    @Implementation protected static void dpiCancelProbes() {}
    @Implementation protected static String dpiVoice() { return "{}"; }
    @Implementation protected static String dpiCounters() { return "{}"; }
    @Implementation protected static void dpiWaitBackend(int port, int timeoutMs) {}

    @Implementation
    protected static long gamingTransportStart(String config, String stateDir, String logDir, Platform platform) throws Exception {
        openTun(config, platform);
        long id = lastTransport.incrementAndGet();
        transports.add(id);
        return id;
    }

    @Implementation protected static boolean gamingTransportAlive(long id) { return transports.contains(id); }
    @Implementation protected static void gamingTransportStop(long id) { transports.remove(id); }
    @Implementation protected static void gamingTransportStopAll() { transports.clear(); }
    @Implementation protected static void gamingSetNetworks(long wifi, long cellular, long ethernet) {}
    @Implementation protected static void gamingNetworksChanged(String kinds, boolean defaultChanged) {}
    @Implementation protected static void gamingNetworkChanged() {}
    @Implementation protected static boolean gamingVpnRulesActive() { return false; }
    @Implementation protected static boolean gamingVpnOverlayStale() { return false; }

    @Implementation protected static boolean tailscaleAvailable() { return true; }
    @Implementation protected static void tailscaleStart(String configJson) { tailscaleRunning = true; }
    @Implementation protected static void tailscaleStop() { tailscaleRunning = false; }
    @Implementation protected static void tailscaleLogout() { tailscaleRunning = false; }
    @Implementation protected static void tailscaleNetworkChanged() {}
    @Implementation protected static boolean tailscaleRunning() { return tailscaleRunning; }

    @Implementation
    protected static String tailscaleStatus() {
        return "{\"state\":\"" + (tailscaleRunning ? "running" : "stopped") + "\",\"peers\":0,\"online_peers\":0}";
    }
}
