// Stand-in for the Go engine's natives (Androidruntime, gomobile): no engine runs; starts, stops and transports are tracked so callers see a consistent state.
// A started config opens its tun through the Platform and listens on its loopback inbounds until stopped; health, forwarding
// and latency checks reach the config's proxy server with a TCP connect; the traffic counted is what clients send into its inbounds.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import net.torsaria.androidruntime.Platform;
import org.json.JSONArray;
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
    /** The config the engine runs, and the listeners of its loopback inbounds meanwhile. */
    public static volatile JSONObject config;
    private static final Map<Integer, ServerSocket> listeners = new ConcurrentHashMap<>();
    private static final Set<Thread> acceptors = ConcurrentHashMap.newKeySet();
    private static final long PROBE_TIMEOUT_MS = 5_000;
    /** The engine's runs (its traffic revision) and the bytes clients sent into its inbounds, the uplink traffic. */
    private static final AtomicLong starts = new AtomicLong();
    private static final AtomicLong uplink = new AtomicLong();

    public static void reset() {
        stop();
        platform = null;
        tailscaleRunning = false;
        lastTransport.set(0);
        transports.clear();
    }

    @Implementation protected static void _init() {}

    @Implementation protected static void setup(String token, Platform platform) { ShadowAndroidruntime.platform = platform; }
    @Implementation
    protected static void start(String config) throws Exception {
        stop();
        JSONObject candidate = new JSONObject(config);
        tun = openTun(candidate, platform);
        starts.incrementAndGet();
        running = true;
        ShadowAndroidruntime.config = candidate;
        try {
            for (Map.Entry<Integer, String> port : ports(candidate).entrySet()) listen(port.getKey(), port.getValue());
        } catch (IOException busy) {
            stop();
            throw busy;
        }
    }

    @Implementation protected static void startWithOwner(String config, long owner) throws Exception { start(config); }

    // A config with a tun inbound has the engine open the tun through the platform, with the inbound's own mtu and addresses.
    private static long openTun(JSONObject config, Platform platform) throws Exception {
        JSONObject inbound = tunInbound(config);
        if (inbound == null || platform == null) return tun;
        JSONObject options = new JSONObject();
        if (inbound.has("mtu")) options.put("mtu", inbound.get("mtu"));
        if (inbound.has("address")) options.put("addresses", inbound.get("address"));
        return platform.openTun(options.toString());
    }

    private static JSONObject tunInbound(JSONObject config) {
        for (JSONObject part : parts(config)) {
            for (JSONObject inbound : objects(part.optJSONArray("inbounds"))) {
                if ("tun".equals(inbound.optString("type")) || "tun".equals(inbound.optString("protocol"))) return inbound;
            }
        }
        return null;
    }

    // The engine configs each candidate kind carries: xray_tun's xray_config, sing_box_direct's config, mihomo_bridge's
    // bridge_config (sing-box) and mihomo_config, a helper's helper_config; or the config itself.
    private static List<JSONObject> parts(JSONObject config) {
        List<JSONObject> parts = new ArrayList<>(List.of(config));
        for (String key : new String[] {"xray_config", "config", "bridge_config", "helper_config", "mihomo_config"}) {
            JSONObject part = config.optJSONObject(key);
            if (part != null) parts.add(part);
        }
        return parts;
    }

    private static List<JSONObject> objects(JSONArray... arrays) {
        List<JSONObject> objects = new ArrayList<>();
        for (JSONArray array : arrays) {
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object != null) objects.add(object);
            }
        }
        return objects;
    }

    // The loopback ports of the inbounds (sing-box listen_port, xray port) and mihomo listeners, with their addresses.
    private static Map<Integer, String> ports(JSONObject config) {
        Map<Integer, String> ports = new LinkedHashMap<>();
        for (JSONObject part : parts(config)) {
            for (JSONObject inbound : objects(part.optJSONArray("inbounds"), part.optJSONArray("listeners"))) {
                int port = inbound.optInt("listen_port", inbound.optInt("port"));
                if (port > 0 && loopback(inbound.optString("listen"))) ports.put(port, inbound.optString("listen"));
            }
        }
        return ports;
    }

    private static boolean loopback(String host) {
        return host.startsWith("127.") || host.equals("::1") || host.equals("localhost");
    }

    private static void listen(int port, String host) throws IOException {
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName(host));
        listeners.put(port, listener);
        Thread accepting = new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (true) {
                try (Socket client = listener.accept()) {
                    client.setSoTimeout(1_000);
                    // Each client's bytes are read, added to uplink and dropped. No engine
                    // forwards or answers them, so a client gets no reply, and trafficStats always
                    // reports downlinkTotal as 0.
                    for (int read; (read = client.getInputStream().read(buffer)) > 0; ) uplink.addAndGet(read);
                } catch (IOException error) {
                    if (listener.isClosed()) return;
                }
            }
        }, "EngineListener-" + port);
        accepting.setDaemon(true);
        accepting.start();
        acceptors.add(accepting);
    }

    // The proxy servers a config names (sing-box outbounds: server, server_port; mihomo proxies: server, port; xray
    // outbounds: settings.vnext or settings.servers, address, port), less the hops into its own listeners.
    private static List<InetSocketAddress> servers(JSONObject config) {
        Set<Integer> own = ports(config).keySet();
        List<InetSocketAddress> servers = new ArrayList<>();
        for (JSONObject part : parts(config)) {
            for (JSONObject outbound : objects(part.optJSONArray("outbounds"), part.optJSONArray("proxies"))) {
                JSONObject settings = outbound.optJSONObject("settings");
                List<JSONObject> named = settings == null ? List.of(outbound) : objects(settings.optJSONArray("vnext"), settings.optJSONArray("servers"));
                for (JSONObject server : named) {
                    String host = server.optString("server", server.optString("address"));
                    int port = server.optInt("server_port", server.optInt("port"));
                    if (!host.isEmpty() && port > 0 && !(loopback(host) && own.contains(port))) servers.add(new InetSocketAddress(host, port));
                }
            }
        }
        return servers;
    }

    // A check through one of the engine's local ports reaches the running config's proxy server.
    private static JSONObject reach(String target, long timeoutMs) throws JSONException {
        JSONObject running = config;
        if (running == null || !listeners.containsKey(URI.create(target).getPort())) {
            return new JSONObject().put("ok", false).put("errorCode", "failed").put("message", "connection refused: " + target);
        }
        return reach(running, timeoutMs);
    }

    // A TCP connect to each server in turn within the timeout: ok with the time taken once one answers.
    private static JSONObject reach(JSONObject config, long timeoutMs) throws JSONException {
        long started = System.nanoTime();
        JSONObject failure = new JSONObject().put("ok", false).put("errorCode", "failed").put("message", "no proxy server");
        for (InetSocketAddress server : servers(config)) {
            long left = timeoutMs - (System.nanoTime() - started) / 1_000_000;
            if (left <= 0) return failure.put("errorCode", "timeout");
            try (Socket socket = new Socket()) {
                socket.connect(server, (int) Math.min(left, Integer.MAX_VALUE));
                return new JSONObject().put("ok", true).put("latencyMs", (System.nanoTime() - started) / 1_000_000);
            } catch (IOException error) {
                failure.put("errorCode", error instanceof SocketTimeoutException ? "timeout" : "failed").put("message", server + ": " + error.getMessage());
            }
        }
        return failure;
    }

    @Implementation protected static boolean cancelStart(long id) { return false; }
    @Implementation
    protected static void stop() {
        running = false;
        config = null;
        try {
            for (ServerSocket listener : listeners.values()) listener.close();
            if (tun >= 0) ShadowTunDescriptor.close(tun);
        } catch (IOException ignored) {
            // Closing gives up the port or descriptor even when it reports an error.
        }
        listeners.clear();
        // A closed listener keeps its port until the thread blocked in its accept() has left it, so a restart can bind it again.
        for (Thread acceptor : acceptors) {
            try {
                acceptor.join();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        acceptors.clear();
        tun = -1;
    }
    @Implementation protected static void stopReleasingLater() { stop(); }
    @Implementation protected static boolean isRunning() { return running; }
    @Implementation protected static void networkChanged() {}
    @Implementation protected static void setScreenInteractive(boolean interactive) {}
    @Implementation protected static String stats() { return "{}"; }
    @Implementation
    protected static String trafficStats() throws JSONException {
        if (!running) return new JSONObject().put("trafficAvailable", false).toString();
        return new JSONObject().put("trafficAvailable", true).put("revision", starts.get())
            .put("uplinkTotal", uplink.get()).put("downlinkTotal", 0).toString();
    }
    @Implementation protected static String networkDiagnostics() { return "{\"schema\":1,\"generations\":[]}"; }
    @Implementation protected static String balancerStatus() { return "{}"; }
    @Implementation protected static boolean profileGreActive() { return false; }
    @Implementation protected static String openFluxVerificationFailure() { return "{}"; }

    @Implementation protected static void applyMemoryPressure(int level) {}
    @Implementation protected static void awaitMemoryRelease() {}
    @Implementation protected static void releaseIdleMemory() {}
    @Implementation protected static String memoryStats() { return "{}"; }

    @Implementation protected static String checkHealthWithEvidence(String target, long timeoutMs) throws JSONException { return reach(target, timeoutMs).toString(); }
    @Implementation protected static String checkForwardingWithEvidence(String target, long timeoutMs) throws JSONException { return reach(target, timeoutMs).toString(); }
    /**
     * maxRedirects is ignored. This check is the same TCP connect to the running config's proxy
     * server as the health check, with nothing sent through the proxy.
     */
    @Implementation protected static String proveForwardingWithEvidence(String target, long timeoutMs, long maxRedirects) throws JSONException { return reach(target, timeoutMs).toString(); }
    @Implementation protected static long measureLatency(String target, long timeoutMs) throws JSONException { return reach(target, timeoutMs).optLong("latencyMs", -1); }
    @Implementation protected static String measureLatencyWithEvidence(String target, long timeoutMs) throws JSONException { return reach(target, timeoutMs).toString(); }
    @Implementation protected static String measureConfigLatency(String config) throws JSONException { return reach(new JSONObject(config), PROBE_TIMEOUT_MS).toString(); }
    @Implementation protected static void cancelConfigLatency(long id) {}
    @Implementation protected static String openProbeTunnel(String config) throws JSONException { return reach(new JSONObject(config), PROBE_TIMEOUT_MS).toString(); }
    @Implementation protected static void closeProbeTunnel(long id) {}
    @Implementation protected static String fetchExternalIP(String probe) { return "{}"; }

    @Implementation
    protected static String dpiStart(String protectPath, String voicesJson) throws IOException, JSONException {
        int port;
        // The port comes from a socket bound to port 0 and closed straight away, so nothing
        // listens on it afterwards and no DPI backend runs behind it. dpiWaitBackend returns
        // without checking it.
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
        openTun(new JSONObject(config), platform);
        // No transport runs. The id only enters the set that gamingTransportAlive reads, until
        // gamingTransportStop or gamingTransportStopAll removes it.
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

    /**
     * No tailnet is joined. Start, stop and logout only flip the flag that tailscaleRunning and
     * tailscaleStatus report, and the status shows zero peers either way.
     */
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
