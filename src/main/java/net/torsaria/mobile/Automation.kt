/*
 * Keeps a single JSON record of automation actions and checks the secret tokens that external
 * callers send to run them. The record holds action entries, hashes of revoked tokens, an enabled
 * flag and the status package list. create, revoke and authorize all change it by reading a copy
 * through read and saving it through write, under one shared lock. Tokens are returned once, when
 * an action is created, and only their hashes are stored. authorize matches a submitted token
 * against stored hashes, limits repeated failures in a rolling window, and reports each rejection
 * as an AutomationRejected category.
 */
package net.torsaria.mobile

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.os.SystemClock
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID

object Automation {
    const val EXTRA_TOKEN = "token"
    const val ACTION_CONNECT = "net.torsaria.android.action.CONNECT"
    const val ACTION_DISCONNECT = "net.torsaria.android.action.DISCONNECT"
    const val ACTION_TOGGLE = "net.torsaria.android.action.TOGGLE"
    const val ACTION_RECONNECT = "net.torsaria.android.action.RECONNECT"
    const val ACTION_STATE = "net.torsaria.android.action.STATE"

    const val MAX_ACTIONS = 32
    private const val MAX_LABEL = 64
    private const val MAX_SECRET_BYTES = 128 * 1024
    private const val MAX_STATUS_PACKAGES = 16
    private const val MAX_REVOKED = 64
    private const val MAX_FAILURES_PER_WINDOW = 20
    private const val FAILURE_WINDOW_MS = 60_000L
    private const val SECRET = "automation-v1"
    private const val SHORTCUT_PREFIX = "automation-"
    private const val OUTCOMES = "Automation/outcomes.json"
    /**
     * 32 random bytes in URL-safe Base64 without padding encode to exactly 43 characters, so any
     * token that create produces passes this check.
     */
    private val tokenFormat = Regex("[A-Za-z0-9_-]{43}")
    private val packageFormat = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
    /**
     * Built once, so the country check in target is a set lookup and does not call getISOCountries
     * each time.
     */
    private val isoCountries = Locale.getISOCountries().toHashSet()
    private val random = SecureRandom()
    /**
     * Guards the record and the cache; synchronized is reentrant, so public methods can call read
     * and write while already holding it.
     */
    private val lock = Any()
    /**
     * Holds the last record read or written; read hands out parsed copies, so callers can change
     * the result without touching the cache.
     */
    @Volatile private var cached: JSONObject? = null
    /**
     * Times of recent authorization failures from SystemClock.elapsedRealtime, oldest first; it is
     * guarded by its own monitor, not by lock.
     */
    private val failures = ArrayDeque<Long>()
    private val operations = linkedMapOf(
        "connect" to ACTION_CONNECT,
        "disconnect" to ACTION_DISCONNECT,
        "toggle" to ACTION_TOGGLE,
        "reconnect" to ACTION_RECONNECT,
    )
    private val outcomeCategories = setOf(
        "ok", "noop", "failed", "busy", "signed_out", "no_consent", "always_on",
        "unavailable", "disabled", "unknown", "revoked", "mismatch", "rate_limited",
        "invalid", "platform", "superseded",
    )

    /**
     * The action is the public form without its hash, and token is the only place the plain token
     * exists after creation.
     */
    class Created(val action: JSONObject, val token: String)

    fun available(context: Context): Boolean =
        !isAndroidTv(context) && !isHorizonOs(context)

    fun enabled(context: Context): Boolean = read(context).optBoolean("enabled")

    /**
     * Maps an intent action string back to its operation name; an unknown or null value gives
     * null.
     */
    fun operation(value: String?): String? = operations.entries.find { it.value == value }?.key

    /**
     * Builds the region name in the "ru" locale; an invalid code makes setRegion throw, and that
     * case, a blank name or a name equal to the code all fall back to the code itself.
     */
    fun countryName(code: String): String =
        runCatching { Locale.Builder().setRegion(code).build().getDisplayCountry(Locale.forLanguageTag("ru")) }
            .getOrNull()?.takeIf { it.isNotBlank() && it != code } ?: code

    /**
     * Adds a fixed offset to each character's code and converts the result with Character.toChars;
     * for 'R' (82) the sum is 127479, above 0xFFFF, so each character becomes a surrogate pair.
     */
    fun flag(code: String): String =
        code.map { character -> String(Character.toChars(character.code + 127397)) }.joinToString("")

    /**
     * Returns a machine key and a display name. The checks run in order: a null identity, the
     * Tasker prefix, the exact MacroDroid package, the current default home app, and then the app
     * label, which is trimmed, rejected if it has control characters, and cut to 64 characters.
     * Any lookup failure falls back to the shortcut pair.
     */
    fun callerSource(context: Context, identity: String?): Pair<String, String> {
        if (identity == null) return Pair("shortcut", "Ярлык")
        if (identity.startsWith("net.dinglisch.android.tasker")) return Pair("tasker", "Tasker")
        if (identity == "com.arlosoft.macrodroid") return Pair("macrodroid", "MacroDroid")
        val manager = context.packageManager
        val homePackage = runCatching {
            manager.resolveActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY,
            )?.activityInfo?.packageName
        }.getOrNull()
        if (identity == homePackage) return Pair("launcher", "Рабочий стол")
        val name = runCatching {
            manager.getApplicationInfo(identity, 0).loadLabel(manager).toString().trim()
        }.getOrNull()?.takeIf { it.isNotEmpty() && it.none(Char::isISOControl) }
        return if (name != null) Pair("app", name.take(64))
        else Pair("shortcut", "Ярлык")
    }

    fun state(context: Context): JSONObject {
        val value = read(context)
        val manager = context.getSystemService(ShortcutManager::class.java)
        // Newest actions come first; publicAction drops the hash and turns shortcutId into a
        // boolean.
        val actions = actions(value).sortedByDescending { it.optLong("createdAt") }.map(::publicAction)
        return JSONObject()
            .put("available", available(context))
            .put("enabled", value.optBoolean("enabled"))
            .put("actions", JSONArray(actions))
            .put("statusPackages", value.optJSONArray("statusPackages") ?: JSONArray())
            .put("maxActions", MAX_ACTIONS)
            .put("maxStatusPackages", MAX_STATUS_PACKAGES)
            .put("pinSupported", manager?.isRequestPinShortcutSupported == true)
            .put("package", context.packageName)
            .put("activity", AutomationActionActivity::class.java.name)
            .put("stateAction", ACTION_STATE)
    }

    /**
     * Every check runs before anything is saved, so a rejected request leaves the record
     * unchanged. If the stored record could not be read, read returns a placeholder with no
     * actions, and write then throws, so nothing is created.
     */
    fun create(context: Context, request: JSONObject, source: String, sourceName: String): Created {
        synchronized(lock) {
            check(available(context)) { "Автоматизация недоступна на этом устройстве" }
            check(WidgetState.actions(context).optBoolean("authenticated")) { "Сначала войдите в приложение" }
            val operation = request.optString("operation")
            require(operation in operations) { "Выберите действие" }
            val target = target(context, operation, request.optJSONObject("target"))
            val value = read(context)
            val items = value.getJSONArray("actions")
            check(items.length() < MAX_ACTIONS) {
                "Можно создать не больше $MAX_ACTIONS действий. Отзовите ненужные в настройках автоматизации"
            }
            // Only the SHA-256 of the token goes into the record; authorize finds the action by
            // decoding this field with hexHash and comparing it to the digest of the submitted
            // token.
            val bytes = ByteArray(32).also(random::nextBytes)
            val token = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            val id = UUID.randomUUID().toString()
            val action = JSONObject()
                .put("id", id)
                .put("hash", token.toByteArray(StandardCharsets.UTF_8).sha256())
                .put("operation", operation)
                .put("target", target ?: JSONObject.NULL)
                .put("label", label(request.stringOrNull("label"), operation, target))
                .put("source", source.take(32))
                .put("sourceName", sourceName.take(64))
                .put("createdAt", System.currentTimeMillis())
            // The shortcut id is the prefix plus the action id, the same id that shortcut builds,
            // so retire can later disable the pinned shortcut.
            if (request.optBoolean("shortcut")) action.put("shortcutId", SHORTCUT_PREFIX + id)
            items.put(action)
            write(context, value)
            return Created(publicAction(action), token)
        }
    }

    /**
     * The intent path returns the token together with the package, activity, action and extra name
     * that a caller needs to build the intent itself. The pin path creates the action first and
     * then asks the launcher to pin it.
     */
    fun createFromSettings(context: Context, args: JSONObject): JSONObject {
        val delivery = args.optString("delivery")
        require(delivery in setOf("pin", "intent")) { "Некорректный способ создания" }
        val provider = JSONObject()
            .put("operation", args.optString("operation"))
            .put("target", args.optJSONObject("target") ?: JSONObject.NULL)
            .put("label", args.opt("label") ?: JSONObject.NULL)
        if (delivery == "intent") {
            val created = create(context, provider, "intent", "Send Intent")
            return JSONObject()
                .put("action", created.action)
                .put("token", created.token)
                .put("intentAction", intentAction(created.action.getString("operation")))
                .put("package", context.packageName)
                .put("activity", AutomationActionActivity::class.java.name)
                .put("extra", EXTRA_TOKEN)
                .put("state", state(context))
        }
        val manager = context.getSystemService(ShortcutManager::class.java)
        if (manager == null || !manager.isRequestPinShortcutSupported) {
            throw IllegalStateException("Рабочий стол не поддерживает добавление ярлыков")
        }
        provider.put("shortcut", true)
        val created = create(context, provider, "launcher", "Рабочий стол")
        // create has already saved the action, so a thrown error or a false result removes it
        // again with forget; forget does not add the hash to the revoked list.
        val added = try {
            manager.requestPinShortcut(shortcut(context, created), null)
        } catch (_: Exception) {
            forget(context, created.action.getString("id"))
            throw IllegalStateException("Не удалось добавить ярлык на рабочий стол")
        }
        if (!added) {
            forget(context, created.action.getString("id"))
            throw IllegalStateException("Рабочий стол не поддерживает добавление ярлыков")
        }
        return JSONObject().put("action", created.action).put("state", state(context))
    }

    /**
     * The checks run in a fixed order: platform, operation, rate limit, token format, hash lookup,
     * revoked list, enabled flag, operation match. Only a malformed token, an unknown token or a
     * revoked token records a failure. A rate-limited request is turned away before the token is
     * even looked at.
     */
    fun authorize(context: Context, operationValue: String?, token: String?): JSONObject {
        synchronized(lock) {
            if (!available(context)) throw AutomationRejected("platform")
            val operation = operation(operationValue) ?: throw AutomationRejected("invalid")
            if (throttled()) throw AutomationRejected("rate_limited")
            if (token == null || !tokenFormat.matches(token)) {
                recordFailure()
                throw AutomationRejected("unknown")
            }
            // Compares raw digest bytes with MessageDigest.isEqual, whose running time does not
            // depend on where the arrays differ; stored hashes that fail to decode never match.
            val submitted = MessageDigest.getInstance("SHA-256").digest(token.toByteArray(StandardCharsets.UTF_8))
            val value = read(context)
            val action = actions(value).firstOrNull { item ->
                item.optString("hash").hexHash()?.let { MessageDigest.isEqual(it, submitted) } == true
            }
            if (action == null) {
                val revoked = value.optJSONArray("revoked")?.let { array ->
                    (0 until array.length()).mapNotNull { array.optJSONObject(it) }
                }?.find { item ->
                    item.optString("hash").hexHash()?.let { MessageDigest.isEqual(it, submitted) } == true
                }
                recordFailure()
                val item = revoked ?: throw AutomationRejected("unknown")
                val now = System.currentTimeMillis()
                // Sends the revoked notice at most once a day per revoked entry: 24*60*60*1000 is
                // 86,400,000 ms since notifiedAt, which is 0 when the field is absent. A failed
                // save only means the notice may repeat.
                if (now - item.optLong("notifiedAt") > 24 * 60 * 60 * 1000) {
                    item.put("notifiedAt", now)
                    runCatching { write(context, value) }
                    AutomationNotifications.revoked(context)
                }
                throw AutomationRejected("revoked")
            }
            if (!value.optBoolean("enabled")) {
                AutomationNotifications.disabled(context)
                throw AutomationRejected("disabled")
            }
            // The token is valid but belongs to another operation; for example, a connect token
            // sent with the disconnect intent action is rejected as mismatch.
            if (action.optString("operation") != operation) {
                AutomationNotifications.mismatch(context, action.getString("label"))
                throw AutomationRejected("mismatch")
            }
            action.put("lastUsedAt", System.currentTimeMillis())
            runCatching { write(context, value) }
            // Returns a copy without the hash but with the new lastUsedAt; that save is best
            // effort, so a storage error does not block the action.
            return JSONObject(action.toString()).also { it.remove("hash") }
        }
    }

    /**
     * Checks an entry again against the current record: it returns "revoked" when the id is gone
     * or now has a different operation, "disabled" when automation is off, and null when the entry
     * is still valid. An entry with an empty id always counts as revoked.
     */
    fun recheck(context: Context, entry: JSONObject): String? {
        synchronized(lock) {
            if (!available(context)) return "platform"
            val value = read(context)
            val id = entry.optString("id")
            val current = actions(value).find { item -> id.isNotEmpty() && item.optString("id") == id }
            return when {
                current == null || current.optString("operation") != entry.optString("operation") -> "revoked"
                !value.optBoolean("enabled") -> "disabled"
                else -> null
            }
        }
    }

    fun revoke(context: Context, id: String) {
        synchronized(lock) {
            val value = read(context)
            val items = actions(value)
            val removed = items.filter { it.optString("id") == id }
            val kept = items.filterNot { it.optString("id") == id }
            // Checked only after both lists are built, so an unknown id throws before the record
            // is saved.
            check(removed.isNotEmpty()) { "Действие уже отозвано" }
            value.put("actions", JSONArray(kept))
            retire(context, value, removed)
            write(context, value)
        }
    }

    /**
     * Removing the unreadable marker lets write replace a record that could not be read; such a
     * placeholder has no actions, so retire does nothing, and a fresh empty record with automation
     * off is saved.
     */
    fun revokeAll(context: Context) {
        synchronized(lock) {
            val value = read(context)
            value.remove("unreadable")
            retire(context, value, actions(value))
            value.put("actions", JSONArray())
            write(context, value)
        }
    }

    /**
     * Drops the action without adding its hash to the revoked list or disabling shortcuts, so its
     * token later gets "unknown" instead of "revoked".
     */
    fun forget(context: Context, id: String) {
        synchronized(lock) {
            val value = read(context)
            value.put("actions", JSONArray(actions(value).filterNot { it.optString("id") == id }))
            write(context, value)
        }
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        synchronized(lock) {
            check(available(context)) { "Автоматизация недоступна на этом устройстве" }
            write(context, read(context).put("enabled", enabled))
        }
    }

    /**
     * Duplicates are removed before the size check. A name must have at least two dot-separated
     * segments, each starting with a letter, and the app's own package is refused. Returns only
     * the names that are new, so [a.b] followed by [a.b, c.d, c.d] returns [c.d].
     */
    fun setStatusPackages(context: Context, packages: List<String>): List<String> {
        synchronized(lock) {
            check(available(context)) { "Автоматизация недоступна на этом устройстве" }
            val requested = packages.distinct()
            require(
                requested.size <= MAX_STATUS_PACKAGES &&
                    requested.all { it.length <= 255 && packageFormat.matches(it) } &&
                    context.packageName !in requested
            ) { "Некорректный список приложений" }
            val value = read(context)
            val current = value.optJSONArray("statusPackages")?.strings() ?: emptyList()
            write(context, value.put("statusPackages", JSONArray(requested)))
            return requested.filterNot { it in current }
        }
    }

    /** The packages that receive the STATE broadcast, as stored by setStatusPackages. */
    fun statusPackages(context: Context): List<String> =
        read(context).optJSONArray("statusPackages")?.strings().orEmpty()

    /**
     * Any category outside outcomeCategories is counted as "failed"; storage errors are ignored,
     * so the counters may miss updates.
     */
    fun recordOutcome(context: Context, category: String) {
        val key = category.takeIf { it in outcomeCategories } ?: "failed"
        synchronized(lock) {
            runCatching {
                val store = PrivateStore(context)
                val values = store.jsonMirror(OUTCOMES) ?: JSONObject()
                values.put(key, values.optLong(key) + 1)
                store.jsonWrite(OUTCOMES, values)
            }
        }
    }

    /**
     * Reports only counts and outcome totals, never hashes or labels; the outcome file may be
     * missing or unreadable, and then it appears as an empty object.
     */
    fun diagnostics(context: Context): JSONObject {
        val value = read(context)
        return JSONObject()
            .put("enabled", value.optBoolean("enabled"))
            .put("actions", value.optJSONArray("actions")?.length() ?: 0)
            .put("revoked", value.optJSONArray("revoked")?.length() ?: 0)
            .put("statusPackages", value.optJSONArray("statusPackages")?.length() ?: 0)
            .put("outcomes", runCatching { PrivateStore(context).jsonMirror(OUTCOMES) }.getOrNull() ?: JSONObject())
    }

    /**
     * Builds a record with every action retired and the status packages cleared but does not save
     * it; the caller receives it as a value. Disabling shortcuts inside retire still happens right
     * away.
     */
    fun signedOutRecord(context: Context): JSONObject {
        synchronized(lock) {
            val value = read(context)
            value.remove("unreadable")
            retire(context, value, actions(value))
            return value.put("actions", JSONArray()).put("statusPackages", JSONArray())
        }
    }

    /**
     * The cache is set before the save is tried, so the given record takes effect in memory even
     * if PrivateStore.secretSet fails.
     */
    fun restore(context: Context, record: JSONObject?) {
        synchronized(lock) {
            val value = record ?: emptyRecord()
            cached = JSONObject(value.toString())
            runCatching { PrivateStore(context).secretSet(SECRET, value.toString(), MAX_SECRET_BYTES) }
            AutomationStatus.forget()
        }
    }

    /**
     * The explicit component means the intent only reaches AutomationActionActivity, and the
     * operation is carried in the action string, not in an extra.
     */
    fun intent(context: Context, operation: String, token: String): Intent =
        Intent(intentAction(operation))
            .setComponent(ComponentName(context, AutomationActionActivity::class.java))
            .putExtra(EXTRA_TOKEN, token)

    /**
     * Throws for any name outside the four operations.
     */
    fun intentAction(operation: String): String =
        operations[operation] ?: error("Некорректное действие")

    fun shortcut(context: Context, created: Created): ShortcutInfo {
        val action = created.action
        val label = action.getString("label")
        val target = action.optJSONObject("target")
        // The short label is cut to 25 characters, while the long label keeps the full label of up
        // to 64.
        return ShortcutInfo.Builder(context, SHORTCUT_PREFIX + action.getString("id"))
            .setShortLabel(label.take(25))
            .setLongLabel(label)
            .setIcon(ShortcutIcons.forAutomation(context, action.getString("operation"), target))
            .setIntent(intent(context, action.getString("operation"), created.token))
            .build()
    }

    /**
     * Only connect and toggle have a target; other operations return null. A missing or empty kind
     * means "selected". The country and config kinds must match an entry in the current
     * WidgetState catalog.
     */
    fun target(context: Context, operation: String, request: JSONObject?): JSONObject? {
        if (operation !in setOf("connect", "toggle")) return null
        val configs = WidgetState.catalog(WidgetState.actions(context))
        return when (request?.optString("kind")?.ifEmpty { "selected" } ?: "selected") {
            "selected" -> JSONObject().put("kind", "selected")
            "country" -> {
                // Upper-cased with Locale.ROOT, so "de" becomes "DE" no matter what the device
                // locale is.
                val location = request?.stringOrNull("location")?.uppercase(Locale.ROOT)
                require(
                    location != null &&
                        location.length == 2 &&
                        location in isoCountries &&
                        configs.any { it.location == location }
                ) { "Выберите страну из списка" }
                JSONObject().put("kind", "country").put("location", location)
                    .put("title", countryName(location)).put("icon", flag(location))
            }
            "config" -> {
                val id = request?.stringOrNull("configId")
                val config = configs.find { it.id == id } ?: error("Выберите конфиг из списка")
                JSONObject().put("kind", "config").put("configId", config.id)
                    .put("title", config.title).put("icon", config.icon ?: JSONObject.NULL)
                    .put("location", config.location ?: JSONObject.NULL)
            }
            else -> error("Некорректная цель действия")
        }
    }

    /**
     * A blank custom label falls back to the default. Length is counted in code points, so
     * characters outside the BMP count once, and any ISO control character is rejected.
     */
    private fun label(value: String?, operation: String, target: JSONObject?): String {
        val custom = value?.trim().orEmpty()
        if (custom.isEmpty()) return defaultLabel(operation, target)
        require(
            custom.codePointCount(0, custom.length) <= MAX_LABEL &&
                custom.none(Char::isISOControl)
        ) { "Название — до $MAX_LABEL символов без управляющих символов" }
        return custom
    }

    /**
     * A title is used only for non-"selected" targets; for example, a country target titled "X"
     * gives "Подключить: X". Any unknown operation falls to the reconnect label.
     */
    fun defaultLabel(operation: String, target: JSONObject?): String {
        val title = target?.takeIf { it.optString("kind") != "selected" }?.stringOrNull("title")
        return when (operation) {
            "connect" -> title?.let { "Подключить: $it" } ?: "Подключить VPN"
            "disconnect" -> "Отключить VPN"
            "toggle" -> title?.let { "Вкл/выкл: $it" } ?: "Вкл/выкл VPN"
            else -> "Переподключить VPN"
        }.take(MAX_LABEL)
    }

    private fun publicAction(action: JSONObject) = JSONObject()
        .put("id", action.getString("id"))
        .put("operation", action.getString("operation"))
        .put("target", action.optJSONObject("target")?.let { JSONObject(it.toString()) } ?: JSONObject.NULL)
        .put("label", action.getString("label"))
        .put("source", action.optString("source"))
        .put("sourceName", action.optString("sourceName"))
        .put("createdAt", action.optLong("createdAt"))
        .put("lastUsedAt", action.opt("lastUsedAt") ?: JSONObject.NULL)
        .put("shortcut", action.has("shortcutId"))

    /**
     * A cached record is returned as a parsed copy. A missing secret becomes an empty record and
     * is cached. A parse error or a schema other than 1 gives an empty record marked unreadable,
     * which is not cached, so each later read tries storage again.
     */
    private fun read(context: Context): JSONObject = synchronized(lock) {
        cached?.let { return JSONObject(it.toString()) }
        val value = try {
            PrivateStore(context).secretGet(SECRET, MAX_SECRET_BYTES)?.let {
                JSONObject(it).also { item -> require(item.optInt("schema") == 1) }
            } ?: emptyRecord()
        } catch (_: Exception) {
            return emptyRecord().put("unreadable", true)
        }
        cached = value
        JSONObject(value.toString())
    }

    /**
     * Refusing a marked record keeps the empty placeholder from overwriting stored data that could
     * not be read; revokeAll removes the marker to make that overwrite on purpose.
     */
    private fun write(context: Context, value: JSONObject) {
        synchronized(lock) {
            check(!value.has("unreadable")) {
                "Хранилище действий недоступно. Отзовите все действия и создайте их заново"
            }
            PrivateStore(context).secretSet(SECRET, value.toString(), MAX_SECRET_BYTES)
            cached = JSONObject(value.toString())
        }
    }

    private fun emptyRecord() = JSONObject()
        .put("schema", 1).put("enabled", false).put("actions", JSONArray())
        .put("revoked", JSONArray()).put("statusPackages", JSONArray())

    private fun actions(value: JSONObject) = value.optJSONArray("actions")?.let { array ->
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    } ?: emptyList()

    /**
     * Appends one hash-and-time entry per retired action and keeps only the newest 64; for
     * example, 60 existing plus 10 new gives 70, and the 6 oldest are dropped. Shortcut disabling
     * is best effort, and failures are ignored.
     */
    private fun retire(context: Context, value: JSONObject, retired: List<JSONObject>) {
        if (retired.isEmpty()) return
        val now = System.currentTimeMillis()
        val existing = value.optJSONArray("revoked")?.let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        } ?: emptyList()
        val next = (existing + retired.map { item ->
            JSONObject().put("hash", item.getString("hash")).put("revokedAt", now)
        }).takeLast(MAX_REVOKED)
        value.put("revoked", JSONArray(next))
        val shortcuts = retired.mapNotNull { it.stringOrNull("shortcutId") }
        if (shortcuts.isNotEmpty()) {
            runCatching {
                context.getSystemService(ShortcutManager::class.java)
                    ?.disableShortcuts(shortcuts, "Действие отключено")
            }
        }
    }

    /**
     * Drops failures older than 60 s first; with 20 or more left, authorize refuses until the
     * oldest one ages out of the window.
     */
    private fun throttled(): Boolean = synchronized(failures) {
        val now = SystemClock.elapsedRealtime()
        while (failures.isNotEmpty() && now - failures.first() > FAILURE_WINDOW_MS) failures.removeFirst()
        failures.size >= MAX_FAILURES_PER_WINDOW
    }

    /**
     * Uses the same pruning as throttled, then records the current time.
     */
    private fun recordFailure(): Boolean = synchronized(failures) {
        val now = SystemClock.elapsedRealtime()
        while (failures.isNotEmpty() && now - failures.first() > FAILURE_WINDOW_MS) failures.removeFirst()
        failures.addLast(now)
        failures.size > MAX_FAILURES_PER_WINDOW
    }

    // Decodes a 64-character hex SHA-256 digest; null when malformed.
    private fun String.hexHash(): ByteArray? = runCatching {
        require(length == 64)
        // Each pair of characters is read as one byte in base 16, so "ff" gives -1; a character
        // that is not hex makes toInt throw, and the call returns null.
        ByteArray(32) { index -> substring(index * 2, index * 2 + 2).toInt(16).toByte() }
    }.getOrNull()
}
