/*
 * Stand-in for the account server, the product's backend that DynamicAccountClient reaches at
 * API_BASE and DEFAULT_FALLBACK_API_BASE. It answers the requests the app makes (token refresh,
 * the router list and the router relay, the dynamic config's reads of configs, locations and
 * servers, and the settings PATCH that moves a config to another server) with the account's state
 * kept in memory.
 *
 * It is an HTTPS server on port 443 of a loopback address: the JVM resolves the API hosts through
 * the hosts file that -Djdk.net.hosts.file names (surefire's argLine; written here with that
 * address), and the test host trusts its self-signed certificate as the default of
 * HttpsURLConnection. The app keeps its own addresses and checks.
 *
 * Its clock is the device's (Robolectric's System.currentTimeMillis), as a phone's is set from the
 * network, so both sides agree on when a token expires.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowSystem;

public final class AccountServer {
  /** The hosts of DynamicAccountClient's API_BASE and DEFAULT_FALLBACK_API_BASE. */
  private static final List<String> HOSTS = List.of("api.production.vpn-primary.example", "api.vpn-fallback.example");
  private static final char[] PASSWORD = "standin".toCharArray();
  private static final SecureRandom random = new SecureRandom();
  private static AccountServer running;

  /** The loopback address the API hosts resolve to. */
  public final InetAddress address;
  private final HttpsServer server;

  // access and refresh token -> expiry in seconds; refresh operation id -> its answer
  private final Map<String, Long> access = new HashMap<>();
  private final Map<String, Long> refresh = new HashMap<>();
  private final Map<String, JSONObject> operations = new HashMap<>();
  private final Map<String, Router> routers = new LinkedHashMap<>();
  private final Map<Long, JSONObject> configs = new LinkedHashMap<>();
  private final Map<Long, JSONObject> servers = new LinkedHashMap<>();

  /** Starts the server once per JVM and trusts its certificate; each start is a new account. */
  public static synchronized AccountServer start() {
    if (running == null) running = new AccountServer();
    synchronized (running) {
      running.access.clear();
      running.refresh.clear();
      running.operations.clear();
      running.routers.clear();
      running.configs.clear();
      running.servers.clear();
    }
    return running;
  }

  private AccountServer() {
    try {
      File hosts = new File(System.getProperty("jdk.net.hosts.file"));
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(certificate(new File(hosts.getPath() + ".p12")))) {
        keys.load(in, PASSWORD);
      }
      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(keys, PASSWORD);
      SSLContext serving = SSLContext.getInstance("TLS");
      serving.init(keyManagers.getKeyManagers(), null, null);
      TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trust.init(keys);
      SSLContext trusting = SSLContext.getInstance("TLS");
      trusting.init(null, trust.getTrustManagers(), null);

      // Another run may hold port 443 of one loopback address: each run takes one of its own.
      HttpsServer bound = null;
      InetAddress chosen = null;
      for (int attempt = 0; bound == null; attempt++) {
        chosen = InetAddress.getByAddress(new byte[] {127, (byte) random.nextInt(256), (byte) random.nextInt(256), (byte) (1 + random.nextInt(254))});
        try {
          bound = HttpsServer.create(new InetSocketAddress(chosen, 443), 0);
        } catch (BindException taken) {
          if (attempt == 20) throw taken;
        }
      }
      address = chosen;
      server = bound;
      server.setHttpsConfigurator(new HttpsConfigurator(serving));
      server.setExecutor(Executors.newCachedThreadPool(work -> {
        Thread thread = new Thread(work, "account-server");
        thread.setDaemon(true);
        return thread;
      }));
      server.createContext("/", this::handle);
      server.start();
      Files.writeString(hosts.toPath(), address.getHostAddress() + " " + String.join(" ", HOSTS) + "\n");
      HttpsURLConnection.setDefaultSSLSocketFactory(trusting.getSocketFactory());
    } catch (Exception error) {
      throw new IllegalStateException("account server stand-in: " + error, error);
    }
  }

  /** A self-signed certificate for the API hosts, made once per build with the JDK's keytool. */
  private static File certificate(File store) throws Exception {
    if (store.isFile()) return store;
    File made = new File(store.getPath() + ".tmp");
    made.delete();
    StringBuilder names = new StringBuilder();
    for (String host : HOSTS) names.append(names.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
    Process keytool = new ProcessBuilder(
        System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC", "-groupname", "secp256r1",
        "-alias", "account", "-dname", "CN=account-server", "-ext", names.toString(), "-validity", "30",
        "-storetype", "PKCS12", "-keystore", made.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
        .redirectErrorStream(true).start();
    String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (keytool.waitFor() != 0 || !made.renameTo(store)) throw new IOException("keytool: " + output);
    return store;
  }

  private static long now() {
    return ShadowSystem.currentTimeMillis() / 1000;
  }

  private static String token() {
    byte[] bytes = new byte[24];
    random.nextBytes(bytes);
    StringBuilder text = new StringBuilder();
    for (byte b : bytes) text.append(String.format("%02x", b));
    return text.toString();
  }

  /** Signs the user in (done by the Rust core in the app): the session the app stores, its access token valid for accessSeconds. */
  public synchronized String signIn(String kind, long accessSeconds) throws JSONException {
    JSONObject tokens = tokens(accessSeconds);
    return new JSONObject().put("kind", kind).put("access", tokens.get("access_token")).put("refresh", tokens.get("refresh_token")).toString();
  }

  private JSONObject tokens(long accessSeconds) throws JSONException {
    String accessToken = token();
    String refreshToken = token();
    access.put(accessToken, now() + accessSeconds);
    refresh.put(refreshToken, now() + 30L * 24 * 60 * 60);
    return new JSONObject()
        .put("access_token", new JSONObject().put("token", accessToken).put("expires_at", now() + accessSeconds))
        .put("refresh_token", new JSONObject().put("token", refreshToken).put("expires_at", refresh.get(refreshToken)));
  }

  /** The account signs out on every device: all its tokens are revoked. */
  public synchronized void revokeAll() {
    access.clear();
    refresh.clear();
  }

  public synchronized void addRouter(String id, String name, String model, boolean online, String... configs) throws JSONException {
    routers.put(id, new Router(id, name, model, online, configs));
  }

  /** A VPN server of the account's locations, dialled at host:port. */
  public synchronized void addServer(long id, long location, String host, int port) throws JSONException {
    servers.put(id, new JSONObject().put("id", id).put("location_id", location).put("ip", host).put("port", port));
  }

  /**
   * A config of the account on one of its servers: its share link names the server, and a paid
   * config is listed under paid option 4.
   */
  public synchronized void addConfig(long id, String protocol, String user, long server, boolean paid) throws JSONException {
    JSONObject row = new JSONObject().put("id", id).put("protocol", protocol).put("paid", paid)
        .put("connection_url", (protocol.startsWith("vless") ? "vless" : protocol.startsWith("trojan") ? "trojan" : protocol) + "://" + user + "@");
    configs.put(id, onServer(row, servers.get(server)));
  }

  /** The config as the account lists it now. */
  public synchronized JSONObject config(long id) throws JSONException {
    return withoutPaid(configs.get(id));
  }

  private static JSONObject onServer(JSONObject row, JSONObject server) throws JSONException {
    String link = row.getString("connection_url");
    return row.put("server_id", server.getLong("id")).put("location_id", server.getLong("location_id"))
        .put("connection_url", link.substring(0, link.lastIndexOf('@') + 1) + server.getString("ip") + ":" + server.getInt("port"));
  }

  private static final class Router {
    final String id;
    final String name;
    final String model;
    final boolean online;
    final JSONArray configs = new JSONArray();
    boolean cached;
    String phase = "disconnected";
    int index;

    Router(String id, String name, String model, boolean online, String[] configs) throws JSONException {
      this.id = id;
      this.name = name;
      this.model = model;
      this.online = online;
      for (String config : configs) this.configs.put(new JSONObject().put("key", config).put("remarks", config.toUpperCase()));
    }

    JSONObject listed() throws JSONException {
      JSONObject status = new JSONObject().put("phase", phase);
      if (phase.equals("connected")) status.put("configRemarks", configs.getJSONObject(index).getString("remarks"));
      return new JSONObject().put("routerId", id).put("name", name).put("model", model).put("online", online)
          .put("lastSeenAt", now()).put("status", status);
    }
  }

  /** A refusal: the HTTP status, the envelope's errorCode and the router's error, if any. */
  private static final class Refused extends Exception {
    final int status;
    final int code;
    final Object error;

    Refused(int status, int code, Object error) {
      super(null, null, false, false);
      this.status = status;
      this.code = code;
      this.error = error;
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      serve(exchange);
    } catch (JSONException error) {
      throw new IOException(error);
    }
  }

  private void serve(HttpExchange exchange) throws IOException, JSONException {
    int status = 200;
    JSONObject envelope;
    try {
      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().getRawPath().substring(1);
      String query = exchange.getRequestURI().getRawQuery();
      String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      JSONObject body = text.isEmpty() ? null : new JSONObject(text);
      String bearer = exchange.getRequestHeaders().getFirst("Authorization");
      Object data;
      synchronized (this) {
        data = answer(method, query == null ? path : path + "?" + query, body, bearer);
      }
      envelope = new JSONObject().put("status", true).put("data", data == null ? JSONObject.NULL : data);
    } catch (Refused refused) {
      status = refused.status;
      envelope = new JSONObject().put("status", false).put("errorCode", refused.code)
          .put("data", new JSONObject().put("error", refused.error == null ? JSONObject.NULL : refused.error));
    } catch (Exception malformed) {
      status = 400;
      envelope = new JSONObject().put("status", false).put("errorCode", 400);
    }
    byte[] reply = envelope.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, reply.length);
    exchange.getResponseBody().write(reply);
    exchange.close();
  }

  private static final Pattern INVOKE = Pattern.compile("routers/([0-9a-f-]+)/invoke");
  private static final Pattern SERVERS = Pattern.compile("(configs|paid-options/4/configs)/available-servers\\?location_id=([0-9]+)&protocol=([a-z0-9-]+)");
  private static final Pattern SETTINGS = Pattern.compile("(configs|paid-options/4/configs)/([0-9]+)/settings");

  private Object answer(String method, String path, JSONObject body, String bearer) throws Refused, JSONException {
    if (method.equals("POST") && (path.equals("auth/refresh") || path.equals("auth/connect/token"))) {
      return refreshed(path, body);
    }
    Long expires = bearer != null && bearer.startsWith("Bearer ") ? access.get(bearer.substring(7)) : null;
    if (expires == null || expires <= now()) throw new Refused(401, 69, null);
    Matcher invoke = INVOKE.matcher(path);
    if (method.equals("GET") && path.equals("routers")) {
      JSONArray list = new JSONArray();
      for (Router router : routers.values()) list.put(router.listed());
      return list;
    }
    if (method.equals("POST") && invoke.matches()) {
      Router router = routers.get(invoke.group(1));
      if (router == null) throw new Refused(404, 165, null);
      if (!router.online) throw new Refused(409, 166, null);
      return new JSONObject().put("value", command(router, body.getString("command"), body.optJSONObject("args")));
    }
    Matcher available = SERVERS.matcher(path);
    Matcher settings = SETTINGS.matcher(path);
    if (method.equals("GET") && (path.equals("configs") || path.equals("paid-options"))) {
      JSONArray rows = listed(path.equals("paid-options"));
      return path.equals("configs") ? rows : new JSONArray().put(new JSONObject().put("option_id", 4).put("configs", rows));
    }
    if (method.equals("GET") && (path.equals("locations") || path.equals("paid-options/4/locations"))) {
      Set<Long> ids = new LinkedHashSet<>();
      for (JSONObject server : servers.values()) ids.add(server.getLong("location_id"));
      JSONArray locations = new JSONArray();
      for (long id : ids) locations.put(new JSONObject().put("id", id).put("is_active", true).put("has_servers", true));
      return locations;
    }
    if (method.equals("GET") && available.matches()) {
      JSONArray found = new JSONArray();
      for (JSONObject server : servers.values()) {
        if (server.getLong("location_id") == Long.parseLong(available.group(2))) {
          found.put(new JSONObject().put("id", server.getLong("id")).put("ip", server.getString("ip")));
        }
      }
      return found;
    }
    if (method.equals("PATCH") && settings.matches()) {
      JSONObject row = configs.get(Long.parseLong(settings.group(2)));
      if (row == null || row.getBoolean("paid") != settings.group(1).startsWith("paid")) throw new Refused(404, 404, null);
      long location = body.getLong("location_id");
      long serverId = row.getBoolean("paid") ? body.getLong("server_id") : body.getJSONArray("server_ids").getLong(0);
      JSONObject server = servers.get(serverId);
      if (server == null || server.getLong("location_id") != location || !body.getString("protocol").equals(row.getString("protocol"))) {
        throw new Refused(422, 422, null);
      }
      // The settings other than the server are kept as the config's xray settings.
      JSONObject xray = new JSONObject(body.toString());
      for (String key : List.of("location_id", "server_id", "server_ids", "protocol", "is_extended_settings_enabled")) xray.remove(key);
      row.put("xray_config", xray).put("is_extended_settings_enabled", body.opt("is_extended_settings_enabled"));
      return withoutPaid(onServer(row, server));
    }
    throw new Refused(404, 404, null);
  }

  private JSONArray listed(boolean paid) throws JSONException {
    JSONArray rows = new JSONArray();
    for (JSONObject row : configs.values()) if (row.getBoolean("paid") == paid) rows.put(withoutPaid(row));
    return rows;
  }

  private static JSONObject withoutPaid(JSONObject row) throws JSONException {
    JSONObject copy = new JSONObject(row.toString());
    copy.remove("paid");
    return copy;
  }

  /**
   * A refresh token is used once: it gives a new access and refresh token. A repeated operation id
   * with the same refresh token gets the answer it had (the app resumes an operation whose answer
   * it lost).
   */
  private JSONObject refreshed(String path, JSONObject body) throws Refused, JSONException {
    String refreshToken = body.getString("refresh_token");
    String operation = body.getString("refresh_operation_id");
    if (path.equals("auth/connect/token") && !"refresh_token".equals(body.optString("grant_type"))) {
      throw new Refused(400, 400, null);
    }
    JSONObject done = operations.get(operation);
    if (done != null && done.getString("used").equals(refreshToken)) return done.getJSONObject("tokens");
    Long expires = refresh.remove(refreshToken);
    if (expires == null || expires <= now()) throw new Refused(401, 69, null);
    JSONObject tokens = tokens(3600);
    operations.put(operation, new JSONObject().put("used", refreshToken).put("tokens", tokens));
    return tokens;
  }

  /** The router's side of the relay: its VPN phase and the configs it caches. */
  private Object command(Router router, String command, JSONObject args) throws Refused, JSONException {
    switch (command) {
      case "get_bootstrap":
        return new JSONObject().put("status", new JSONObject().put("phase", router.phase))
            .put("settings", new JSONObject().put("last_config_index", router.index));
      case "load_cached_configs":
        return router.cached ? router.configs : new JSONArray();
      case "load_configs":
        router.cached = true;
        return router.configs;
      case "connect":
        int index = args.getInt("index");
        JSONObject row = router.configs.optJSONObject(index);
        if (row == null || !row.getString("key").equals(args.getString("expectedKey"))) {
          throw new Refused(422, 167, "Конфиг на роутере изменился");
        }
        router.index = index;
        router.phase = "connected";
        return new JSONObject().put("phase", router.phase);
      case "disconnect":
        router.phase = "disconnected";
        return new JSONObject().put("phase", router.phase);
      default:
        throw new Refused(422, 167, null);
    }
  }
}
