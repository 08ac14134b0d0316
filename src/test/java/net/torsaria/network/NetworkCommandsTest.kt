/*
 * Drives the web UI's network, device, DPI, private-DNS and diagnostics commands end to end under
 * Robolectric: each test fakes phone state through shadows, then reads the JSON replies. Each test
 * first brings the app up with Program.start or Device.start, then shapes connectivity, packages,
 * permissions or settings before calling Program.value, Program.command or Program.core. The
 * helpers network and dpiSettings build the shared fake state: a single connected network with one
 * DNS server, and a settings.json holding one custom strategy. Replies carry an ok flag and a
 * value, and the failure helpers assert ok is false and return the value's message so refusal text
 * can be matched. The suppression covers the deprecated NetworkInfo and connectivity calls the
 * fakes are built from.
 */
@file:Suppress("DEPRECATION")

package net.torsaria.network

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.os.Build
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyCallback.ActiveDataSubscriptionIdListener
import android.telephony.TelephonyManager
import java.io.File
import java.net.InetAddress
import net.torsaria.Program
import net.torsaria.mobile.PrivateStore
import net.torsaria.tunnel.Device
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.util.ReflectionHelpers

/** The web UI's network, device and diagnostics commands, through the plugin and the ":vpn" process. */
@RunWith(RobolectricTestRunner::class)
class NetworkCommandsTest {
  /**
   * A getter, so every use reads whatever Program.app holds at that moment rather than a value
   * captured when the test object was built.
   */
  private val app get() = Program.app

  /**
   * A command whose value is not a JSONObject ends the test with a cast exception here, before any
   * assertion runs.
   */
  private fun obj(name: String, args: JSONObject = JSONObject()) = Program.value(name, args) as JSONObject

  /**
   * Asserts the command was refused and returns the message held inside its value, where these
   * commands put refusal text.
   */
  private fun failure(name: String, args: JSONObject = JSONObject()): String {
    val reply = Program.command(name, args)
    assertFalse("$name should fail: $reply", reply.getBoolean("ok"))
    return reply.getJSONObject("value").getString("message")
  }

  /** The phone's only network: Wi-Fi (or cellular) with the given DNS server and, if known, SSID. */
  private fun network(dns: String, ssid: String? = null, transport: Int = NetworkCapabilities.TRANSPORT_WIFI) {
    // Clearing first makes the network built below the only one, so a second call replaces the
    // earlier network instead of adding another.
    val manager = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    manager.clearAllNetworks()
    val network = ShadowNetwork.newInstance(7)
    manager.addNetwork(
      network,
      ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
      ),
    )
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(transport)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // NOT_VPN marks this as the underlying network rather than a VPN.
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    // Transport info is attached only when an SSID is given, so without one the network has no
    // Wi-Fi details at all.
    ssid?.let { shadowOf(capabilities).setTransportInfo(WifiInfo.Builder().setSsid(it.toByteArray()).build()) }
    manager.setNetworkCapabilities(network, capabilities)
    manager.setLinkProperties(network, LinkProperties().apply { setDnsServers(listOf(InetAddress.getByName(dns))) })
  }

  private fun dpiSettings(youtube: Boolean) {
    // The strategy's id is CUSTOM, so pins naming CUSTOM can resolve, while any other id such as
    // custom-ffffffff cannot.
    val strategy = JSONObject().put("", CUSTOM).put("name", "Mine").put("args", JSONArray().put("--drop-sack"))
    // The whole file is rewritten, so calling again with youtube = false replaces the earlier
    // settings rather than merging into them.
    File(app.dataDir, "settings.json").writeText(
      JSONObject().put("zapret_youtube", youtube).put("zapret_strategies", JSONArray().put(strategy)).toString(),
    )
  }

  @Test
  fun dpiPinsAStrategyToTheCurrentNetworkAndResetForgetsIt() {
    Program.start()
    dpiSettings(youtube = true)
    network("192.168.1.1")
    // networkId is the token dpiPin expects back; it ties a pin to the network seen when the
    // details were read.
    val details = obj("dpiDetails")
    assertEquals("wifi", details.getString("network"))
    val pinned = obj("dpiPin", JSONObject().put("service", "youtube").put("strategy", CUSTOM).put("network", details.getString("networkId")))
    assertEquals(CUSTOM, pinned.getJSONObject("pins").getString("youtube"))
    assertEquals(CUSTOM, obj("dpiDetails").getJSONObject("pins").getString("youtube"))
    // Reset clears every pin, so the pins object comes back with no keys.
    assertEquals(0, obj("dpiReset").getJSONObject("pins").length())
  }

  @Test
  fun dpiRefusesPinsItCannotPlaceAndChecksWithoutASession() {
    Program.start()
    dpiSettings(youtube = true)
    network("192.168.1.1")
    val token = obj("dpiDetails").getString("networkId")
    fun pin(service: String, strategy: String) =
      failure("dpiPin", JSONObject().put("service", service).put("strategy", strategy).put("network", token))
    // Each refusal isolates one cause: an unknown service, a strategy id missing from
    // settings.json, a token from an earlier network, then no network at all.
    assertTrue(pin("netflix", CUSTOM).startsWith("Неизвестный сервис"))
    assertTrue(pin("youtube", "custom-ffffffff").startsWith("Способ обхода не найден"))
    // Same handle, different DNS server; the old token now gets the network-changed refusal.
    network("10.0.0.1")
    assertTrue(pin("youtube", CUSTOM).startsWith("Сеть изменилась"))
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
    assertTrue(pin("youtube", CUSTOM).startsWith("Нет подключения к сети"))
    // A recheck is refused while no VPN session is connected.
    assertTrue(failure("dpiRecheck").startsWith("Проверка доступна, пока подключён VPN"))
    // With the youtube switch off, dpiStatus reports disabled and phase off.
    dpiSettings(youtube = false)
    val status = Program.core("dpiStatus").getJSONObject("value")
    assertFalse(status.getBoolean("enabled"))
    assertEquals("off", status.getString("phase"))
  }

  @Test
  fun dpiRankerForgetsTheCurrentNetworkOnlyWhenItIsStillTheOneShown() {
    Program.start()
    network("192.168.1.1")
    // The current hash comes from the core, so the history written below is keyed exactly as the
    // ranker looks it up.
    val hash = Program.core("dpiRankerStats").getJSONObject("value").getString("currentNetworkHash")
    // Schema 2 with an empty arms entry under the current hash is enough for
    // currentNetworkHasHistory to read true.
    PrivateStore(app).jsonWrite(
      "dpi-ranker-v1.json",
      JSONObject().put("schema", 2).put("networks", JSONObject().put(hash, JSONObject().put("arms", JSONObject()))),
    )
    assertTrue(Program.core("dpiRankerStats").getJSONObject("value").getBoolean("currentNetworkHasHistory"))
    // An expectedNet of 24 zeros does not match the current hash, so the reset is refused and the
    // history stays.
    assertEquals("Network_changed", failure("dpiRankerResetNetwork", JSONObject().put("expectedNet", "0".repeat(24))))
    // With the matching hash the reset reports changed and the history for this network is gone.
    assertTrue(obj("dpiRankerResetNetwork", JSONObject().put("expectedNet", hash)).getBoolean("changed"))
    assertFalse(Program.core("dpiRankerStats").getJSONObject("value").getBoolean("currentNetworkHasHistory"))
    assertEquals("Unknown_dpi_domain", failure("dpiRankerResetDomain", JSONObject().put("domain", "other")))
    assertTrue(obj("dpiRankerReset").getBoolean("ok"))
  }

  @Test
  fun measuresConfigLatencyOverThePhonesNetworkAndTunnelLatencyNeedsTheTunnel() {
    Program.start()
    // With no network at all, measuring is refused before the config is used.
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
    assertEquals("Нет доступного подключения к интернету", failure("measureConfigLatency", JSONObject().put("id", 7).put("config", "{}")))
    network("192.168.1.1")
    // A cancel that arrives when the run is over must not cancel a later run under the same id.
    assertTrue(Program.command("cancelConfigLatency", JSONObject().put("id", 7)).getBoolean("ok"))
    // Same id 7 as the earlier cancel; ok here shows that cancel did not carry over to this run.
    val measured = Program.command("measureConfigLatency", JSONObject().put("id", 7).put("config", "{}"))
    assertTrue("$measured", measured.getBoolean("ok"))
    // A probe tunnel opened under id 8 is closed under the same id.
    assertTrue(Program.command("openProbeTunnel", JSONObject().put("id", 8).put("config", "{}")).getBoolean("ok"))
    assertTrue(Program.command("closeProbeTunnel", JSONObject().put("id", 8)).getBoolean("ok"))
    // Tunnel latency needs a connected VPN, and none was started here.
    assertEquals("VPN не подключён", failure("measureTunnelLatency"))
  }

  @Test
  fun proxyServerAddressesStartWithLoopbackThenLanIpv4() {
    Program.start()
    val addresses = Program.value("proxyServerAddresses") as JSONArray
    assertEquals("127.0.0.1", addresses.getString(0))
    // The range 1..8 also allows a list holding loopback alone.
    assertTrue(addresses.length() in 1..8)
    for (index in 1 until addresses.length()) {
      val address = InetAddress.getByName(addresses.getString(index))
      // Every later entry must be four bytes long and either site-local (such as 192.168.x.x) or
      // link-local (169.254.x.x).
      assertTrue("$address", address.address.size == 4 && (address.isSiteLocalAddress || address.isLinkLocalAddress))
    }
  }

  @Test
  fun listsOtherAppsByNameWithSharedUidsSystemFlagAndIcons() {
    Program.start()
    val packages = shadowOf(app.packageManager)
    // Installs a package with a label, uid and flags but no launcher activity.
    fun install(id: String, label: String, uid: Int, flags: Int = 0) {
      val info = ApplicationInfo().apply {
        packageName = id; nonLocalizedLabel = label; this.uid = uid; this.flags = flags
      }
      packages.installPackage(PackageInfo().apply { packageName = id; applicationInfo = info })
    }
    // maps and maps.extra share uid 10102, which is what sharedUid reports; only maps carries
    // FLAG_SYSTEM.
    install("org.example.mail", "beta mail", 10101)
    install("org.example.maps", "Alpha maps", 10102, ApplicationInfo.FLAG_SYSTEM)
    install("org.example.maps.extra", "Gamma", 10102)
    // Only mail gets a launcher activity, yet all three are expected in the list, so listing does
    // not depend on having one.
    packages.addResolveInfoForIntent(
      Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
      ResolveInfo().apply {
        activityInfo = ActivityInfo().apply {
          packageName = "org.example.mail"; name = "org.example.mail.Main"
          applicationInfo = app.packageManager.getApplicationInfo("org.example.mail", 0)
        }
      },
    )
    val apps = Program.value("listApps") as JSONArray
    // The listing can hold packages not installed here, so only the org.example ones are compared.
    val ours = (0 until apps.length()).map { apps.getJSONObject(it) }.filter { it.getString("id").startsWith("org.example.") }
    // beta mail sits between Alpha maps and Gamma, so names are ordered without regard to case; a
    // plain code-point sort would put the lowercase b last.
    assertEquals(listOf("Alpha maps", "beta mail", "Gamma"), ours.map { it.getString("name") })
    // The app's own package is left out of the listing.
    assertFalse((0 until apps.length()).any { apps.getJSONObject(it).getString("id") == app.packageName })
    assertEquals(listOf(true, false, true), ours.map { it.getBoolean("sharedUid") })
    assertEquals(listOf(true, false, false), ours.map { it.getBoolean("system") })
    // Each icon is sent as a PNG data URI, including apps with no launcher activity.
    assertTrue(ours.all { it.getString("icon").startsWith("data:image/png;base64,") })
  }

  @Test
  fun deviceInfoAndBuildNumberDescribeThisDevice() {
    Program.start()
    // The leanback feature is what makes tv read true.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
    val device = obj("deviceInfo")
    assertEquals(Build.MODEL, device.getString("model"))
    // 35 is the SDK_INT the other tests restore after changing it.
    assertEquals(35, device.getInt("sdk"))
    assertTrue(device.getBoolean("tv"))
    assertFalse(device.getBoolean("desktop"))
    assertEquals(1000132L, (Program.value("appBuildNumber") as Number).toLong())
  }

  @Test
  fun samsungLiveUpdatesHintOnlyOnSamsungWithApi36() {
    Device.start()
    // On the default build the hint is unsupported and dismissing it is refused.
    val plain = obj("getSamsungLiveUpdatesInfo")
    assertFalse(plain.getBoolean("supported"))
    assertEquals("unavailable", plain.getString("allApps"))
    assertEquals("Подсказка доступна только на Samsung", failure("dismissSamsungLiveUpdatesHint"))
    // The manufacturer and SDK 36 must both be set for supported to turn true.
    ShadowBuild.setManufacturer("samsung")
    // SDK_INT is a static final field, so it is written by reflection and put back in the finally
    // block.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 36)
    try {
      // With this secure setting at 1, allApps reads enabled.
      Settings.Secure.putString(app.contentResolver, "enable_notification_nowbar_test", "1")
      // Development settings at 0 give developerOptionsEnabled false.
      Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
      val info = obj("getSamsungLiveUpdatesInfo")
      assertTrue(info.getBoolean("supported"))
      assertEquals("enabled", info.getString("allApps"))
      assertFalse(info.getBoolean("developerOptionsEnabled"))
      assertFalse(info.getBoolean("dismissed"))
      assertTrue(obj("dismissSamsungLiveUpdatesHint").getBoolean("dismissed"))
      // Connecting a tunnel is what sets connectedBefore.
      Device.settings()
      Device.grantConsent()
      Device.value("connectTunnel", Device.activate(1, "alpha"))
      assertTrue(obj("getSamsungLiveUpdatesInfo").getBoolean("connectedBefore"))
    } finally {
      // Runs even when an assertion fails, so later tests still see SDK 35.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
      Device.reset()
    }
  }

  @Test
  fun wifiSsidOnlyWithPreciseLocationAndOnWifi() {
    Program.start()
    network("192.168.1.1", ssid = "Home")
    val denied = obj("currentWifiSsid")
    assertFalse(denied.getBoolean("permissionGranted"))
    assertTrue(denied.isNull("ssid"))
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val granted = obj("currentWifiSsid")
    assertTrue(granted.getBoolean("permissionGranted"))
    assertFalse(granted.getBoolean("backgroundGranted"))
    assertEquals("Home", granted.getString("ssid"))
    network("192.168.1.1", transport = NetworkCapabilities.TRANSPORT_CELLULAR)
    assertTrue(obj("currentWifiSsid").isNull("ssid"))
  }

  @Test
  fun simCardsListedWithPermissionAndHiddenWithout() {
    Device.start()
    // Both the subscription feature and READ_PHONE_STATE are needed for the list to be filled.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_SUBSCRIPTION, true)
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    fun sim(id: Int, slot: Int, name: String) = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
      .setId(id).setSimSlotIndex(slot).setDisplayName(name).buildSubscriptionInfo()
    shadowOf(app.getSystemService(SubscriptionManager::class.java))
      .setActiveSubscriptionInfos(sim(3, 0, "Work\u0007"), sim(5, 1, "  "), sim(-1, 2, "Broken"))
    ShadowSubscriptionManager.setActiveDataSubscriptionId(5)
    val cards = obj("simCards")
    assertTrue(cards.getBoolean("permissionGranted"))
    assertEquals(5, cards.getInt("activeSubscriptionId"))
    val sims = cards.getJSONArray("sims")
    assertEquals(2, sims.length())
    assertEquals("Work", sims.getJSONObject(0).getString("label"))
    assertEquals("SIM 2", sims.getJSONObject(1).getString("label"))
    // On API 29 the data SIM is the one the VPN service hears of from the system.
    Device.settings()
    Device.grantConsent()
    // A connected tunnel is what registers the telephony callback fired below.
    Device.value("connectTunnel", Device.activate(1, "alpha"))
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
    try {
      (shadowOf(app.getSystemService(TelephonyManager::class.java)).lastTelephonyCallback as ActiveDataSubscriptionIdListener).onActiveDataSubscriptionIdChanged(3)
      // At SDK 29 the reply follows that callback and reports 3, although the subscription manager
      // still says 5.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
      assertEquals(3, obj("simCards").getInt("activeSubscriptionId"))
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
      Device.value("disconnectTunnel")
    }
    // Without the permission the list is empty and activeSubscriptionId is null.
    shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
    val hidden = obj("simCards")
    assertFalse(hidden.getBoolean("permissionGranted"))
    assertEquals(0, hidden.getJSONArray("sims").length())
    assertTrue(hidden.isNull("activeSubscriptionId"))
  }

  @Test
  fun diagnosticsKeepHostEntriesScrubbedOnOneLine() {
    Program.start()
    // The message holds a token value and a line break.
    Program.value("appendHostDiagnostic", JSONObject().put("message", "probe failed token=abc123secret\nnext"))
    val diagnostics = obj("readDiagnostics")
    val host = diagnostics.getString("host")
    // The token value becomes [redacted] and the line break a space, so the entry stays on one
    // line.
    assertTrue(host, host.contains("probe failed token=[redacted] next"))
    assertFalse(host.contains("abc123secret"))
    // No tunnel was started, so the status is disconnected; a dpi section is present anyway.
    assertEquals("disconnected", diagnostics.getJSONObject("tunnel").getString("status"))
    assertTrue(diagnostics.has("dpi"))
  }

  /** The value of a Rust-core command that must succeed. */
  private fun core(name: String, args: JSONObject = JSONObject()): Any? {
    // Core replies share the ok/value shape; the value is returned as is, since it may be an
    // object, an array or a scalar.
    val reply = Program.core(name, args)
    assertTrue("$name: $reply", reply.getBoolean("ok"))
    return reply.get("value")
  }

  /**
   * Same as failure, but for commands sent through Program.core.
   */
  private fun coreFailure(name: String, args: JSONObject = JSONObject()): String {
    val reply = Program.core(name, args)
    assertFalse("$name should fail: $reply", reply.getBoolean("ok"))
    return reply.getJSONObject("value").getString("message")
  }

  /**
   * Null when the setting was never written, as the later check on private_dns_specifier relies
   * on.
   */
  private fun global(name: String): String? = Settings.Global.getString(app.contentResolver, name)

  @Test
  fun privateDnsSwitchesToSmartDnsAndClearingRestoresTheUsersServer() {
    Program.start()
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
    // The user's own private DNS, which clearing must bring back.
    Settings.Global.putString(app.contentResolver, "private_dns_mode", "hostname")
    Settings.Global.putString(app.contentResolver, "private_dns_specifier", "dns.example.org")
    assertTrue((core("secureSettingsStatus") as JSONObject).getBoolean("granted"))
    // A hostname that fails the SmartDNS check is refused with a message asking to reload the
    // page.
    assertEquals(
      "Адрес SmartDNS не прошёл проверку. Обновите страницу",
      coreFailure("setPrivateDns", JSONObject().put("hostname", "dns.example.net")),
    )
    // Stored normalised: ABCDEFGHJKMNP.Example.net. becomes abcdefghjkmnp.example.net, lowercased
    // and without the trailing dot.
    core("setPrivateDns", JSONObject().put("hostname", "ABCDEFGHJKMNP.Example.net."))
    assertEquals("abcdefghjkmnp.example.net", global("private_dns_specifier"))
    val shown = core("privateDnsSetting") as JSONObject
    assertEquals("hostname", shown.getString("mode"))
    assertEquals("abcdefghjkmnp.example.net", shown.getString("hostname"))
    // Moving to another SmartDNS address must not make it the setting that clearing gives back.
    core("setPrivateDns", JSONObject().put("hostname", "0123456789abcdefghijklmn.example.net"))
    // Clearing brings back dns.example.org in hostname mode, not the first SmartDNS address.
    core("clearPrivateDns")
    assertEquals("hostname", global("private_dns_mode"))
    assertEquals("dns.example.org", (core("privateDnsSetting") as JSONObject).getString("hostname"))
  }

  @Test
  fun withoutSecureSettingsAccessTheSystemSettingsStayAndTheStatusSaysSo() {
    Program.start()
    // WRITE_SECURE_SETTINGS is not granted in this test.
    val status = core("secureSettingsStatus") as JSONObject
    assertFalse(status.getBoolean("granted"))
    // The status spells out the adb command with this app's package name.
    assertEquals("adb shell pm grant ${app.packageName} android.permission.WRITE_SECURE_SETTINGS", status.getString("adbCommand"))
    assertEquals(
      "Нет доступа к системным настройкам: выдайте его в настройках приложения",
      coreFailure("setPrivateDns", JSONObject().put("hostname", "abcdefghjkmnp.example.net")),
    )
    // The refused call wrote nothing.
    assertNull(global("private_dns_specifier"))
    // With no mode stored, the reply shows opportunistic.
    assertEquals("opportunistic", (core("privateDnsSetting") as JSONObject).getString("mode"))
  }

  @Test
  fun russianAppsOfferFindsInstalledCatalogAppsAndStoreInstallsButNotVpns() {
    Program.start()
    val packages = shadowOf(app.packageManager)
    // Installs a launchable app under the given installer; with vpn it also resolves for the
    // VpnService intent.
    fun install(id: String, label: String, installer: String, vpn: Boolean = false) {
      val info = ApplicationInfo().apply { packageName = id; nonLocalizedLabel = label }
      packages.installPackage(PackageInfo().apply { packageName = id; applicationInfo = info })
      packages.setInstallSourceInfo(id, installer, installer)
      packages.addResolveInfoForIntent(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = id; name = "$id.Main"; applicationInfo = info } },
      )
      if (vpn) {
        packages.addResolveInfoForIntent(
          Intent("android.net.VpnService"),
          ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = id; name = "$id.Vpn"; applicationInfo = info } },
        )
      }
    }
    // Its installer is not in the request's list, so it can appear only through the catalog.
    install("ru.example.bank", "Банк", "com.android.vending")
    install("ru.example.shop", "Магазин", "ru.vk.store")
    // Installed by a listed installer, yet its VpnService entry keeps it out of every list.
    install("ru.example.vpn", "Туннель", "ru.vk.store", vpn = true)
    // labels asks for names; ru.example.absent is in the catalog but not installed.
    val request = JSONObject().put("labels", true)
      .put("catalog", JSONArray().put("ru.example.bank").put("ru.example.absent"))
      .put("installers", JSONArray().put("ru.vk.store"))
    val found = core("ruAppsDiscover", request) as JSONObject
    assertEquals("""[{"id":"ru.example.bank","name":"Банк"}]""", found.getJSONArray("apps").toString())
    // Only shop comes through the installer list, since the VPN app is filtered out.
    assertEquals("""[{"id":"ru.example.shop","name":"Магазин"}]""", found.getJSONArray("rustore").toString())
    assertFalse(found.getBoolean("offerAnswered"))
    // Answering the offer is stored, so the next discovery reports offerAnswered.
    core("ruAppsAnswerOffer")
    assertTrue((core("ruAppsDiscover", request) as JSONObject).getBoolean("offerAnswered"))
  }

  private companion object {
    /**
     * The id dpiSettings gives its only strategy.
     */
    const val CUSTOM = "custom-0a1b2c3d"
  }
}
