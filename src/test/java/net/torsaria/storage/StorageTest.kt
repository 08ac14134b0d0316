/*
 * Checks the storage commands the web UI calls: the encrypted keychain, subscription caches,
 * per-revision proxy logins, the account session, the fallback API host, the OpenFlux credential
 * and the sign-out wipe. Every test goes through Program.value, or through Program.command when a
 * refusal is expected, whose reply holds ok and a value with a message; refused wraps that check.
 * Entries that are absent read back as JSONObject.NULL. Helpers at the end build the fixtures:
 * 64-character hex names, schema 1 cache bodies, an OpenFlux config with two transports, and
 * sessions whose access and refresh tokens expire an hour and a day ahead.
 */
package net.torsaria.storage

import java.security.MessageDigest
import net.torsaria.Program
import net.torsaria.mobile.PrivateStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystem

/** Credential storage, caches, the sign-out wipe and the account session, through the web-UI commands. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
  @Before
  fun start() {
    Program.start()
  }

  /**
   * Builds the arguments object from pairs, turning a Kotlin null into JSONObject.NULL, because
   * org.json's put with null removes the key instead of storing it.
   */
  private fun args(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { put(it.first, it.second ?: JSONObject.NULL) } }

  /**
   * Runs a command that must fail, fails the test with the reply if ok is true, and returns the
   * refusal message for the caller to compare.
   */
  private fun refused(name: String, args: JSONObject): String {
    val reply = Program.command(name, args)
    assertFalse("$name should be refused: $reply", reply.getBoolean("ok"))
    return reply.getJSONObject("value").getString("message")
  }

  @Test
  fun keychainKeepsASecretEncryptedAndDeletesIt() {
    Program.value("keychainSet", args("key" to "proxy-token", "value" to "s3cret-value"))
    assertEquals("s3cret-value", Program.value("keychainGet", args("key" to "proxy-token")))
    // The secret lives in Secrets/<key>.bin; decoding the raw bytes as ISO-8859-1 maps each byte
    // to one character, so a plain copy of the value would show up in the string.
    val onDisk = PrivateStore(Program.app).read("Secrets/proxy-token.bin")!!
    assertFalse(String(onDisk, Charsets.ISO_8859_1).contains("s3cret-value"))
    Program.value("keychainDelete", args("key" to "proxy-token"))
    assertEquals(JSONObject.NULL, Program.value("keychainGet", args("key" to "proxy-token")))
  }

  @Test
  fun keychainRefusesAKeyOutsideTheStore() {
    // A key with a parent-path step is refused, so keys cannot name files outside the store.
    assertEquals("Некорректный ключ защищённого хранилища", refused("keychainSet", args("key" to "../outside", "value" to "x")))
  }

  @Test
  fun subscriptionCachesAreWrittenReadAndPrunedByVersion() {
    val main = "subscription-${hex('a')}.json"
    val old = "subscription-cache-main-server-${hex('1')}.json"
    val kept = "subscription-cache-main-server-${hex('2')}.json"
    // Each cache's response carries its own name, so a read that returned the wrong file would
    // fail the equality check.
    for (name in listOf(main, old, kept)) Program.value("cacheWrite", args("name" to name, "value" to cache(name)))
    assertEquals(cache(main), Program.value("cacheRead", args("name" to main)))

    // Pruning for identity main deletes its versioned caches that keep does not list: old goes,
    // kept stays, and the unversioned main file is untouched.
    Program.value("cachePruneSubscriptionVersions", args("identity" to "main", "keep" to JSONArray().put(kept)))
    assertEquals(JSONObject.NULL, Program.value("cacheRead", args("name" to old)))
    assertEquals(cache(kept), Program.value("cacheRead", args("name" to kept)))
    assertEquals(cache(main), Program.value("cacheRead", args("name" to main)))

    Program.value("cacheDelete", args("name" to main))
    assertEquals(JSONObject.NULL, Program.value("cacheRead", args("name" to main)))
    // Deleting all also removes the cache that pruning had kept.
    Program.value("cacheDeleteAll")
    assertEquals(JSONObject.NULL, Program.value("cacheRead", args("name" to kept)))
  }

  @Test
  fun cacheRefusesUnknownNamesAndMalformedCaches() {
    // A name outside the accepted patterns is refused.
    assertEquals("Некорректное имя кэша", refused("cacheWrite", args("name" to "../account.json", "value" to "{}")))
    val name = "subscription-${hex('b')}.json"
    // A schema 2 body under a valid name is refused and leaves nothing behind, as the read that
    // follows shows.
    assertEquals(
      "Некорректный кэш подписки",
      refused("cacheWrite", args("name" to name, "value" to JSONObject(cache(name)).put("schema", 2).toString())),
    )
    assertEquals(JSONObject.NULL, Program.value("cacheRead", args("name" to name)))
  }

  @Test
  fun proxyCredentialsAreKeptPerRevisionAndPruned() {
    val login = JSONObject().put("user", "u").put("password", "p")
    // Logins are stored per revision; the metadata reports only whether one is present.
    for (revision in listOf("r1", "r2")) Program.value("proxyCredentialSet", args("revision" to revision, "value" to login))
    assertEquals(login.toString(), Program.value("proxyCredentialGet", args("revision" to "r1")).toString())
    assertEquals(true, (Program.value("proxyCredentialMetadata", args("revision" to "r2")) as JSONObject).getBoolean("present"))

    // Pruning with keep r2 returns 1, the count removed, which is r1.
    assertEquals(1, Program.value("proxyCredentialsPrune", args("keep" to JSONArray().put("r2"))))
    assertEquals(JSONObject.NULL, Program.value("proxyCredentialGet", args("revision" to "r1")))
    Program.value("proxyCredentialDelete", args("revision" to "r2"))
    assertEquals(false, (Program.value("proxyCredentialMetadata", args("revision" to "r2")) as JSONObject).getBoolean("present"))
  }

  @Test
  fun accountSessionIsKeptAndAnsweredWithoutTheServer() {
    // session-v1 is the keychain key the account session commands read.
    Program.value("keychainSet", args("key" to "session-v1", "value" to session("r1")))
    // The reference is 64 lowercase hex characters and changes when the stored session changes, as
    // the next test shows; setDynamicConfigIds is given it so that a replaced session is refused.
    val reference = Program.value("dynamicCredentialReference") as String
    assertTrue(reference.matches(Regex("[a-f0-9]{64}")))
    // Returns JSON null on success and records the ids in the stored session under
    // native_dynamic_config_ids.
    assertEquals(JSONObject.NULL, Program.value("setDynamicConfigIds", args("reference" to reference, "ids" to JSONArray().put(hex('c')))))
    val stored = JSONObject(Program.value("keychainGet", args("key" to "session-v1")) as String)
    assertEquals(hex('c'), stored.getJSONArray("native_dynamic_config_ids").getString(0))

    // Session r1's access token is still an hour from expiry, so it is answered from storage
    // without the server; the fixture names it access-r1.
    val access = Program.value("dynamicEnsureSession", args("kind" to "app", "refresh" to "r1")) as JSONObject
    assertEquals("access-r1", access.getJSONObject("access").getString("token"))
  }

  @Test
  fun expiredAccountSessionIsRefreshedByTheServerAndTheNewTokenStored() {
    // The session comes from Program.account.signIn with -1, and the test expects its access token
    // to be replaced, which needs a refresh through the server.
    val session = JSONObject(Program.account.signIn("console", -1))
    Program.value("keychainSet", args("key" to "session-v1", "value" to session.toString()))
    val refresh = session.getJSONObject("refresh").getString("token")
    val access = (Program.value("dynamicEnsureSession", args("kind" to "console", "refresh" to refresh)) as JSONObject).getJSONObject("access")
    assertNotEquals(session.getJSONObject("access").getString("token"), access.getString("token"))
    val stored = JSONObject(Program.value("keychainGet", args("key" to "session-v1")) as String)
    // The new access is written back, and the stored refresh token is rotated too.
    assertEquals(access.toString(), stored.getJSONObject("access").toString())
    assertNotEquals(refresh, stored.getJSONObject("refresh").getString("token"))
  }

  @Test
  fun accountSessionRefusesAnotherRefreshTokenAndAReplacedReference() {
    Program.value("keychainSet", args("key" to "session-v1", "value" to session("r1")))
    val reference = Program.value("dynamicCredentialReference") as String
    // A refresh token different from the stored one, or a kind other than the stored app, is
    // refused with the same message.
    assertEquals("Сессия аккаунта изменилась", refused("dynamicEnsureSession", args("kind" to "app", "refresh" to "other")))
    assertEquals("Сессия аккаунта изменилась", refused("dynamicEnsureSession", args("kind" to "console", "refresh" to "r1")))

    // Replacing the session changes the reference, so the earlier reference is refused by
    // setDynamicConfigIds.
    Program.value("keychainSet", args("key" to "session-v1", "value" to session("r2")))
    assertTrue(reference != Program.value("dynamicCredentialReference"))
    assertEquals(
      "Сессия аккаунта изменилась",
      refused("setDynamicConfigIds", args("reference" to reference, "ids" to JSONArray().put(hex('c')))),
    )
    Program.value("keychainDelete", args("key" to "session-v1"))
    // With no session stored the refusal message is "not authorized".
    assertEquals("not authorized", refused("dynamicEnsureSession", args("kind" to "app", "refresh" to "r2")))
  }

  @Test
  fun fallbackApiBaseTakesOnlyAPlainHttpsHost() {
    val hosts = Program.app.getSharedPreferences("torsaria_dynamic_hosts", 0)
    // An http URL, an explicit port and user info are each refused, and none leaves a stored
    // value.
    for (refused in listOf("http://api.example.org/", "https://api.example.org:8443/", "https://user@api.example.org/")) {
      Program.value("setDynamicFallbackApiBase", args("apiBase" to refused))
      assertNull(refused, hosts.getString("fallback_api_base", null))
    }
    // An accepted host is stored lowercased.
    Program.value("setDynamicFallbackApiBase", args("apiBase" to "https://API.Example.org/"))
    assertEquals("https://api.example.org/", hosts.getString("fallback_api_base", null))
  }

  @Test
  fun signOutWipesAccountDataButKeepsRouterKeysAndAutomationSettings() {
    // Seeds one item of each kind before the wipe: a session, a router key, another keychain
    // entry, a proxy login, a cache, and an automation action with automation on.
    Program.value("keychainSet", args("key" to "session-v1", "value" to session("r1")))
    Program.value("keychainSet", args("key" to "router-ssh-home", "value" to "key"))
    Program.value("keychainSet", args("key" to "account-note", "value" to "x"))
    Program.value("proxyCredentialSet", args("revision" to "r1", "value" to JSONObject().put("user", "u")))
    val name = "subscription-${hex('d')}.json"
    Program.value("cacheWrite", args("name" to name, "value" to cache(name)))
    Program.value("setAppleActionAuthenticated", args("authenticated" to true))
    Program.value("automationSetEnabled", args("enabled" to true))
    Program.value("automationCreate", args("delivery" to "intent", "operation" to "disconnect"))

    Program.value("clearPrivateData")

    // The session and the other keychain entry are gone, while router-ssh-home survives.
    for (key in listOf("session-v1", "account-note")) assertEquals(key, JSONObject.NULL, Program.value("keychainGet", args("key" to key)))
    assertEquals(JSONObject.NULL, Program.value("proxyCredentialGet", args("revision" to "r1")))
    assertEquals(JSONObject.NULL, Program.value("cacheRead", args("name" to name)))
    assertEquals("key", Program.value("keychainGet", args("key" to "router-ssh-home")))
    val automation = Program.value("automationState") as JSONObject
    // Automation actions are removed, but the enabled setting stays on.
    assertEquals(0, automation.getJSONArray("actions").length())
    assertTrue(automation.getBoolean("enabled"))
  }

  @Test
  fun openFluxCredentialIsStoredOfferedForVerificationAndPruned() {
    val config = openFlux()
    // The reference is the config's SHA-256 in lowercase hex; a reference like ABC is refused in
    // the next test.
    val reference = sha256(config)
    val stored = Program.value("openFluxStore", args("reference" to reference, "config" to config, "token" to "max-token")) as JSONObject
    assertTrue(stored.toString(), stored.getBoolean("ok"))
    PrivateStore(Program.app).openFluxCookieStore(reference)
    assertEquals(true, Program.value("openFluxVerificationAvailable", args("reference" to reference, "expiresAt" to null)))
    // An expiry one minute in the past, in seconds on Robolectric's clock, makes verification
    // unavailable.
    val expired = ShadowSystem.currentTimeMillis() / 1000 - 60
    assertEquals(false, Program.value("openFluxVerificationAvailable", args("reference" to reference, "expiresAt" to expired)))

    // Pruning returns the number of credentials removed: 0 while keep lists the reference, 1 once
    // keep is empty.
    assertEquals(0, Program.value("openFluxPrune", args("keep" to JSONArray().put(reference))))
    assertEquals(true, Program.value("openFluxVerificationAvailable", args("reference" to reference, "expiresAt" to null)))
    assertEquals(1, Program.value("openFluxPrune", args("keep" to JSONArray())))
    assertEquals(false, Program.value("openFluxVerificationAvailable", args("reference" to reference, "expiresAt" to null)))

    // Stored again so that openFluxDeleteAll has something to remove.
    Program.value("openFluxStore", args("reference" to reference, "config" to config, "token" to "max-token"))
    Program.value("openFluxDeleteAll")
    assertEquals(false, Program.value("openFluxVerificationAvailable", args("reference" to reference, "expiresAt" to null)))
  }

  @Test
  fun openFluxStoreRefusesAMissingMaxTokenAndABadReference() {
    val config = openFlux()
    // Without a token the value reports error missing_max_token; with optional true the same store
    // succeeds without one.
    val missing = Program.value("openFluxStore", args("reference" to sha256(config), "config" to config)) as JSONObject
    assertEquals("missing_max_token", missing.getString("error"))
    val optional = Program.value("openFluxStore", args("reference" to sha256(config), "config" to config, "optional" to true)) as JSONObject
    assertTrue(optional.getBoolean("ok"))
    // A reference that is not a SHA-256 hex string, such as ABC, is refused even with a token.
    assertEquals("Некорректная ссылка OpenFlux", refused("openFluxStore", args("reference" to "ABC", "config" to config, "token" to "t")))
  }

  /**
   * 64 copies of one hex digit, the length of a SHA-256 hex string, used for names and ids.
   */
  private fun hex(digit: Char) = digit.toString().repeat(64)

  /**
   * A schema 1 cache body whose response carries the file name, so every cache differs.
   */
  private fun cache(name: String) =
    JSONObject().put("schema", 1).put("key_sha256", hex('e')).put("response", JSONObject().put("name", name)).toString()

  /**
   * A version 3 config with a max transport, which the store asks a token for, and a web transport
   * pointing at the captcha page.
   */
  private fun openFlux() = JSONObject().put("version", 3).put(
    "transports",
    JSONArray().put(JSONObject().put("transport", "max"))
      .put(JSONObject().put("transport", "web").put("document_url", "https://yandex.ru/showcaptcha")),
  ).toString()

  private fun sha256(text: String) =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

  /**
   * Expiries are in seconds: access an hour ahead and refresh a day ahead, so the session is
   * current; the access token is access-<refresh>.
   */
  private fun session(refresh: String): String {
    val now = System.currentTimeMillis() / 1000
    return JSONObject().put("kind", "app")
      .put("access", JSONObject().put("token", "access-$refresh").put("expires_at", now + 3600))
      .put("refresh", JSONObject().put("token", refresh).put("expires_at", now + 86400))
      .toString()
  }
}
