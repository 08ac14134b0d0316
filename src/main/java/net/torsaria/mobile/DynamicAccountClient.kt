/*
 * Keeps one account session (access and refresh tokens plus bookkeeping fields whose names start
 * with native_) in PrivateStore, renews it against an account API, and relays a narrow set of
 * dynamic-config and router requests with the current access token. Public entry points take the
 * shared lock, load the session through canonical, renew it through ensureAccess and refreshOnce,
 * and send through http, which tries each route and base pair in turn via httpOnce on a two-thread
 * pool limited by a semaphore. Static state in the companion (pendingSession,
 * credentialGeneration, authorityRevision, policyVeto, pendingCredentialWrites) lets readers
 * notice that credentials changed during an operation. Each attempt records in an AtomicInteger
 * whether its request left the device, so a PATCH whose outcome is unknown is never reported as
 * not applied.
 */
package net.torsaria.mobile

import android.content.Context
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.Proxy
import java.net.URL
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * All mutable session state lives in the companion object, so every instance serializes on the
 * same lock and sees the same pendingSession, whichever context built it.
 */
internal class DynamicAccountClient(context: Context) {
    /**
     * beforeMutation is true only when the server answered 401 to a dispatched request; refused
     * refreshes and business errorCode 69 use false. routerRequest replays a POST only when it is
     * true, and send counts it as a rejected PATCH.
     */
    class AuthorizationRefused(val beforeMutation: Boolean = false) : Exception("errorCode 69: unauthorized")

    /**
     * Base for failures where the request is known not to have taken effect; request turns one
     * into an outcome-unavailable error once any PATCH attempt was actually sent.
     */
    open class RequestNotApplied(message: String) : Exception(message)

    class RequestNotSent : RequestNotApplied("network error: account request not dispatched")

    /**
     * status is what request reports for a PATCH that never went through: 401 for an attempt
     * refused after sending, or 425/429 for a throttled one.
     */
    class RequestRejected(val status: Int = 401) : RequestNotApplied("api HTTP $status")

    /**
     * kind is the short category routerRequest maps every failure to; routerError carries the
     * router's own error text only for the 167/422 case in throwRouterError.
     */
    class RouterRelayError(val kind: String, val routerError: String? = null) : Exception(kind)

    /**
     * Single-entry memo for isAuthorized; it stays valid only while authorityRevision still equals
     * revision.
     */
    class Authorization(
        val revision: Long,
        val configId: String,
        val reference: String,
        val allowed: Boolean,
    )

    private val context = context.applicationContext
    internal val store = PrivateStore(this.context)
    /**
     * Read and written only inside isAuthorized, under lock.
     */
    private var lastAuthorization: Authorization? = null

    companion object {
        private const val API_BASE = "https://api.production.vpn-primary.example/"
        private const val SESSION = "session-v1"

        /**
         * Volatile, but written only while holding fallbackBaseLock; null until fallbackApiBase or
         * setFallbackApiBase first resolves a value.
         */
        @Volatile
        private var cachedFallbackBase: String? = null
        private val fallbackBaseLock = Any()
        private const val HOSTS_PREFS = "torsaria_dynamic_hosts"
        private const val FALLBACK_BASE_KEY = "fallback_api_base"
        private const val DEFAULT_FALLBACK_API_BASE = "https://api.vpn-fallback.example/"
        /**
         * When true, apiBases puts the fallback base ahead of the primary one; http flips it after
         * a request succeeds on a base that was not first.
         */
        private val alternateFirst = AtomicBoolean(false)
        /**
         * Caps the stored session and, in httpOnce, every request body.
         */
        private const val MAX_SESSION_BYTES = 256 * 1024
        /**
         * Checked against Content-Length before reading and again while the body is being read.
         */
        private const val MAX_RESPONSE_BYTES = 4 * 1024 * 1024
        /**
         * Guards every read-modify-write of the session. routerRequest holds it only while getting
         * a token, so its relay traffic runs outside the lock.
         */
        @JvmStatic
        val lock = Any()

        /**
         * Session already accepted in memory whose write may not have reached the store; canonical
         * prefers it and retries the write, so a failed persist is not lost for this process.
         */
        @JvmStatic
        var pendingSession: JSONObject? = null
        /**
         * 64 lowercase hex characters: the shape newReference produces. Credential references,
         * config ids and stored refresh-token hashes are all filtered against it.
         */
        private val identity = Regex("[a-f0-9]{64}")
        /**
         * Marker key; while it holds any value, authorized refuses every config, and the marker
         * survives a restart.
         */
        private const val POLICY_PENDING = "dynamic-policy-pending-v1"
        private const val MAX_REFRESH_BACKOFF_SECONDS = 300L
        /**
         * Shape of a version-4 UUID in any letter case, matching UUID.randomUUID in refreshOnce;
         * validSession rejects a stored pending refresh whose id does not fit.
         */
        private val refreshOperationId = Regex(
            "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-4[a-fA-F0-9]{3}-[89aAbB][a-fA-F0-9]{3}-[a-fA-F0-9]{12}"
        )
        /**
         * Only these values are accepted as the protocol query parameter in allowedPath.
         */
        private val protocols = setOf(
            "vless",
            "vless-2410",
            "trojan",
            "trojan-2901",
            "shadowsocks-2022",
            "outline",
            "hysteria2",
            "wg",
            "amnezia-wg-2",
        )
        /**
         * Two workers matched by two permits: httpOnce fails at once with RequestNotSent when both
         * permits are taken, instead of queueing behind a stuck request.
         */
        private val workers = Executors.newFixedThreadPool(2)
        private val capacity = Semaphore(2)
        /**
         * Server Date headers more than 30 days from the device clock are ignored, and the
         * previous offset is kept.
         */
        private const val MAX_SERVER_CLOCK_OFFSET_SECONDS = 30L * 24 * 60 * 60
        private val serverClockOffset = AtomicLong(0L)

        /**
         * Bumped by every credentialWrite, that is by setSession and deleteSession; ensureSession
         * compares it before and after a refresh to detect a replaced session.
         */
        internal fun credentialGeneration(): Long {
            return credentialGeneration.get()
        }

        private val credentialGeneration = AtomicLong(0L)
        /**
         * Incremented after every session persist, deletion and policy change, whether or not it
         * succeeded; isAuthorized keys its memo on it.
         */
        @JvmStatic
        val authorityRevision = AtomicLong(0L)
        /**
         * References to treat as unauthorized whatever the stored ids say: outgoing references
         * from vetoPreviousGeneration and references whose allowed ids are being rewritten. It
         * lives in memory only.
         */
        private val policyVeto = ConcurrentHashMap.newKeySet<String>()
        /**
         * Nonzero while a credentialWrite runs; the lock-free cached readers return null during
         * that window.
         */
        private val pendingCredentialWrites = AtomicInteger(0)

        /**
         * Whole-second offset, e.g. a Date 1,000 s ahead of the device gives +1000, which
         * serverNow adds so expiry checks follow server time; a missing header arrives as 0 and is
         * skipped.
         */
        private fun noteServerDate(dateMillis: Long) {
            if (dateMillis > 0) {
                val offset = dateMillis / 1000L - System.currentTimeMillis() / 1000L
                if (abs(offset) <= MAX_SERVER_CLOCK_OFFSET_SECONDS) {
                    serverClockOffset.set(offset)
                }
            }
        }

        private fun serverNow(): Long = System.currentTimeMillis() / 1000 + serverClockOffset.get()
    }

    /**
     * Accepts only four fixed GET paths, available-servers GET queries, and PATCH of one config's
     * settings. For example location_id=12&protocol=wg passes, but location_id=0, a leading zero,
     * extra parameters or an unknown protocol fail the exact match.
     */
    private fun allowedPath(method: String, path: String): Boolean {
        if (method == "GET" && (
            path in listOf(
                "configs",
                "locations",
                "paid-options",
                "paid-options/4/locations",
            ) ||
                (
                    Regex(
                        """^(?:configs|paid-options/4/configs)/available-servers\?location_id=([1-9][0-9]{0,15})&protocol=([a-z0-9-]+)$"""
                    ).matchEntire(path)?.groupValues?.let {
                        // The regex allows up to 16 digits, which can exceed this bound, so the
                        // numeric check stays in place.
                        val location = it[1].toLongOrNull()
                        location != null &&
                            location <= 9007199254740991L &&
                            it[2] in protocols
                    } == true
                    )
            )
        ) {
            return true
        }
        // PATCH paths such as configs/7/settings pass; ids get the same first-digit and
        // upper-bound rules as location_id.
        return method == "PATCH" &&
            Regex(
                """^(?:configs|paid-options/4/configs)/([1-9][0-9]{0,15})/settings$"""
            ).matchEntire(path)?.groupValues?.get(1)?.toLongOrNull()
            ?.let { it <= 9007199254740991L } == true
    }

    /**
     * When the configured fallback equals the primary base, only one candidate exists, so http
     * makes no second attempt on the same host.
     */
    private fun apiBases(): List<String> {
        val fallback = fallbackApiBase()
        return when {
            fallback == API_BASE -> listOf(API_BASE)
            alternateFirst.get() -> listOf(fallback, API_BASE)
            else -> listOf(API_BASE, fallback)
        }
    }

    /**
     * Cheap in-memory checks run first; the store is read for the pending marker only when the
     * reference and session already match.
     */
    private fun authorized(session: JSONObject, configId: String, reference: String): Boolean {
        if (!configId.matches(identity) || !reference.matches(identity) ||
            policyVeto.contains(reference)
        ) {
            return false
        }
        // A reference from a replaced or deleted session stops authorizing anything, because every
        // new session gets a fresh reference.
        if (session.optString("native_credential_ref") != reference) {
            return false
        }
        if (store.secretGet(POLICY_PENDING, 128) != null) {
            return false
        }
        // A missing id array or one longer than 128 means no config is allowed.
        val ids = session.optJSONArray("native_dynamic_config_ids") ?: return false
        if (ids.length() > 128) {
            return false
        }
        return (0 until ids.length()).any { ids.optString(it) == configId }
    }

    /**
     * Every caller holds lock. It returns null when no session is stored, which callers turn into
     * not authorized or no_account.
     */
    private fun canonical(): JSONObject? {
        pendingSession?.let {
            // If this persist throws, pendingSession stays set, so the next call retries the write
            // instead of falling back to older stored data.
            persist(it)
            pendingSession = null
            return copy(it)
        }
        val value = store.secretGet(SESSION, MAX_SESSION_BYTES) ?: return null
        // Unreadable or invalid stored JSON becomes an IllegalStateException rather than null, so
        // a corrupted session is not mistaken for a logged-out one.
        val session = try {
            validSession(JSONObject(value))
        } catch (_: Exception) {
            throw IllegalStateException("Повреждена сохранённая сессия аккаунта")
        }
        // A session without a valid reference gets a fresh one, with an empty hash history and no
        // allowed configs, so no earlier permission carries over.
        if (!identity.matches(session.optString("native_credential_ref"))) {
            session.put("native_credential_ref", newReference())
                .put("native_previous_refresh_hashes", JSONArray())
                .put("native_dynamic_config_ids", JSONArray())
            persist(session)
        }
        return session
    }

    /**
     * Deep copy by serializing and reparsing, so callers can change the result without touching
     * pendingSession or the stored value.
     */
    internal fun copy(value: JSONObject): JSONObject = JSONObject(value.toString())

    /**
     * The write counter rises before the generation changes and falls only after the operation, so
     * a cached reader that samples the generation and later sees a zero counter with the same
     * generation has seen no write.
     */
    private fun credentialWrite(operation: () -> Unit) {
        pendingCredentialWrites.incrementAndGet()
        try {
            credentialGeneration.incrementAndGet()
            TorsaRiaVpnService.cancelDynamicRecovery()
            operation()
        } finally {
            pendingCredentialWrites.decrementAndGet()
        }
    }

    /**
     * Returns the session unchanged when no refresh is pending, the access token is valid for more
     * than 60 s by server time, and it is not the token the caller reported as stale; otherwise it
     * runs up to two refresh rounds. For example, expires_at 30 s ahead forces a refresh.
     */
    private fun ensureAccess(
        session: JSONObject,
        staleToken: String?,
        deadlineMillis: Long = Long.MAX_VALUE,
        route: RequestRoute = RequestRoute.PHYSICAL,
        systemFallback: Boolean = false,
        isCurrent: () -> Boolean = { true },
    ): JSONObject {
        // An expired deadline fails before any store write or network use.
        if (deadlineMillis <= SystemClock.elapsedRealtime()) {
            throw IllegalStateException("network error: account request timed out")
        }
        val refreshToken = session.getJSONObject("refresh").getString("token")
        val refreshTokenHash = sha256(refreshToken.toByteArray(Charsets.UTF_8))
        // This refresh token was already refused by the server, so it is rejected locally without
        // another network call.
        if (session.optString("native_refresh_denied_hash") == refreshTokenHash) {
            throw AuthorizationRefused(false)
        }
        // A refresh for this token is marked in flight but no pending operation is stored to
        // resume under the same id, so none is started.
        if (session.optString("native_refresh_in_flight_hash") == refreshTokenHash &&
            session.optJSONObject("pending_refresh") == null
        ) {
            throw IllegalStateException(
                "session refresh unavailable: Не удалось восстановить прежнюю операцию обновления сессии"
            )
        }
        val access = session.getJSONObject("access")
        if (session.optJSONObject("pending_refresh") == null &&
            access.getLong("expires_at") > serverNow() + 60 &&
            (staleToken == null || staleToken != access.getString("token"))
        ) {
            return session
        }
        var current = session
        // A second round covers a server that returns an access token already within 60 s of
        // expiry.
        repeat(2) {
            current = refreshOnce(current, deadlineMillis, route, systemFallback, isCurrent)
            if (current.getJSONObject("access").getLong("expires_at") > serverNow() + 60) {
                return current
            }
        }
        throw IllegalStateException(
            "session refresh unavailable: Сервер вернул истёкший токен доступа — повторите попытку позже"
        )
    }

    /**
     * Relays a router listing or command through the account API on the system route and maps
     * every failure to a RouterRelayError kind. routerFallback makes httpOnce keep the full
     * timeout for reading, pass a 504 body through, and raise RouterRelayRejected for failed
     * envelopes.
     */
    @Throws(RouterRelayError::class)
    fun routerRequest(
        method: String,
        path: String,
        data: JSONObject?,
        timeoutMillis: Long,
    ): Any? {
        if (!routerPathAllowed(method, path, data)) {
            throw RouterRelayError("failed", null)
        }
        // One deadline covers the token refresh, the first send and any retry.
        val deadline = SystemClock.elapsedRealtime() + timeoutMillis
        try {
            // token holds lock only while it loads and renews the session; the relay request
            // itself runs outside the lock.
            val accessToken = token(deadline, null)
            val result = try {
                http(
                    method,
                    path,
                    accessToken,
                    data,
                    deadline,
                    RequestRoute.SYSTEM,
                    boundTimeoutMillis = timeoutMillis,
                    routerFallback = true,
                )
            } catch (error: AuthorizationRefused) {
                // A POST that may already have reached the router is not replayed.
                if (method == "POST" && !error.beforeMutation) {
                    throw error
                }
                // Passing the rejected token as stale forces ensureAccess to refresh before this
                // single retry.
                http(
                    method,
                    path,
                    token(deadline, accessToken),
                    data,
                    deadline,
                    RequestRoute.SYSTEM,
                    boundTimeoutMillis = timeoutMillis,
                    routerFallback = true,
                )
            }
            // A POST returns only the envelope's value field, and JSON null becomes Kotlin null.
            if (method == "POST") {
                return (result as? JSONObject)?.opt("value")?.takeUnless { it == JSONObject.NULL }
            }
            return result
        } catch (error: RouterRelayRejected) {
            throwRouterError(error.code, error.status, error.error)
        } catch (_: AuthorizationRefused) {
            throw RouterRelayError("session", null)
        } catch (error: RouterRelayError) {
            throw error
        } catch (error: RequestRejected) {
            val kind = if (error.status == 401) "session" else "busy"
            throw RouterRelayError(kind, null)
        } catch (_: RequestNotSent) {
            throw RouterRelayError("network", null)
        } catch (error: Exception) {
            // Remaining failures are sorted by message prefix, e.g. api HTTP 404 becomes
            // unsupported, and the post-dispatch timeout message becomes sent_timeout; anything
            // unmatched counts as network.
            val message = error.message.orEmpty()
            val kind = when {
                message == "not authorized" -> "no_account"
                message.startsWith("session refresh unavailable:") ||
                    message.startsWith("errorCode 69:") ||
                    message.startsWith("session persistence error:") -> "session"
                message == "api HTTP 404" -> "unsupported"
                message == "network error: account request timed out" -> "sent_timeout"
                else -> "network"
            }
            throw RouterRelayError(kind, null)
        }
    }

    /**
     * Conditions are checked in order, so the business code wins over a contradicting HTTP status.
     * Code 167 or status 422 gives router when the router sent a string error, which is passed on
     * as routerError, and failed otherwise; unknown codes fall to network.
     */
    private fun throwRouterError(code: Int, status: Int, value: Any?): Nothing {
        val kind = when {
            code == 167 || status == 422 -> if (value is String) "router" else "failed"
            code == 166 || status == 409 -> "offline"
            code == 168 || status == 504 -> "timeout"
            code == 169 || status == 429 -> "busy"
            code == 165 -> "not_found"
            code == 164 -> "not_allowed"
            code == 170 || status == 413 -> "too_large"
            code == 69 -> "session"
            else -> "network"
        }
        throw RouterRelayError(kind, value as? String)
    }

    /**
     * Lazily loads the stored fallback base once; a read failure or an invalid stored value gives
     * the default, and the cached result is changed afterwards only by setFallbackApiBase.
     */
    private fun fallbackApiBase(): String {
        synchronized(fallbackBaseLock) {
            cachedFallbackBase?.let { return it }
            val cached = runCatching {
                context.getSharedPreferences(HOSTS_PREFS, Context.MODE_PRIVATE)
                    .getString(FALLBACK_BASE_KEY, null)
            }.getOrNull()
            val resolved = cached?.let { validApiBase(it) } ?: DEFAULT_FALLBACK_API_BASE
            cachedFallbackBase = resolved
            return resolved
        }
    }

    /**
     * Normalizes to the lower-case https host with one trailing slash, e.g. an upper-case scheme
     * and host with surrounding spaces; an explicit port, credentials, a query, a fragment or any
     * non-root path gives null.
     */
    private fun validApiBase(value: String?): String? {
        val trimmed = value?.trim().orEmpty()
        if (trimmed.isEmpty()) {
            return null
        }
        // 255 bytes after trimming, counted in UTF-8, not in characters.
        if (trimmed.toByteArray(Charsets.UTF_8).size > 255) {
            return null
        }
        val url = runCatching { URL(trimmed) }.getOrNull() ?: return null
        if (!url.protocol.equals("https", ignoreCase = true)) {
            return null
        }
        val host = url.host
        if (host == null || host.isBlank() || url.userInfo != null || url.port != -1 ||
            url.query != null || url.ref != null
        ) {
            return null
        }
        if (url.path.isNotEmpty() && url.path != "/") {
            return null
        }
        return "https://" + url.host.lowercase(Locale.ROOT) + "/"
    }

    /**
     * Accepts only kind app or console with both access and refresh parts, each holding a
     * non-blank token of at most 65,536 characters without control characters and a numeric
     * expires_at. It returns the same object, not a copy.
     */
    @Throws(JSONException::class)
    internal fun validSession(session: JSONObject): JSONObject {
        if (session.optString("kind") !in setOf("app", "console")) {
            throw IllegalArgumentException("Некорректный тип сессии")
        }
        for (key in listOf("access", "refresh")) {
            val part = session.optJSONObject(key)
                ?: throw IllegalStateException("Повреждена сессия аккаунта")
            val token = part.opt("token") as? String
                ?: throw IllegalStateException("Повреждена сессия аккаунта")
            if (token.isBlank() || token.length > 65536 || token.any { Character.isISOControl(it) }) {
                throw IllegalArgumentException("Повреждена сессия аккаунта")
            }
            if (part.opt("expires_at") !is Number) {
                throw IllegalArgumentException("Повреждена сессия аккаунта")
            }
        }
        // An explicit JSON null for pending_refresh counts as no pending refresh.
        if (session.has("pending_refresh") && !session.isNull("pending_refresh")) {
            val pending = session.optJSONObject("pending_refresh")
                ?: throw IllegalStateException("Повреждена операция обновления сессии")
            // Missing attempts or retry_not_before default to zero. attempts must be a whole
            // number from 0 to 7, matching the cap in refreshOnce, so 2.5 fails because its double
            // and long forms differ; the operation must also belong to the stored refresh token.
            val attempts = pending.opt("attempts") ?: 0
            val retryNotBefore = pending.opt("retry_not_before") ?: 0L
            if (refreshOperationId.matches(pending.optString("id")) &&
                pending.opt("refresh_token") == session.getJSONObject("refresh").getString("token") &&
                attempts is Number &&
                attempts.toLong() in 0L until 8L &&
                attempts.toDouble() == attempts.toLong().toDouble() &&
                retryNotBefore is Number &&
                retryNotBefore.toLong() >= 0L &&
                retryNotBefore.toDouble() == retryNotBefore.toLong().toDouble()
            ) {
                return session
            }
            throw IllegalArgumentException("Повреждена операция обновления сессии")
        }
        return session
    }

    /**
     * 32 random bytes as 64 lowercase hex characters, the identity shape; a negative byte still
     * formats as two unsigned digits.
     */
    internal fun newReference(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Any store failure becomes one persistence error whose prefix routerRequest maps to session.
     * The revision is bumped in finally so the isAuthorized memo is dropped even when the write
     * failed.
     */
    internal fun persist(session: JSONObject) {
        try {
            store.secretSetVerified(SESSION, session.toString(), MAX_SESSION_BYTES)
        } catch (_: Exception) {
            throw IllegalStateException("session persistence error: Не удалось сохранить сессию аккаунта")
        } finally {
            authorityRevision.incrementAndGet()
        }
    }

    /**
     * 5 s doubled per attempt after the first and capped at 300 s: attempts 1, 2, 3 give 5, 10,
     * 20, and attempt 7 would give 320, which is cut to 300.
     */
    private fun refreshBackoffSeconds(attempts: Int): Long = minOf(
        5L shl attempts.minus(1).coerceIn(0, 6),
        MAX_REFRESH_BACKOFF_SECONDS,
    )

    /**
     * Performs one refresh round trip, persisting the operation before dispatch, the outcome after
     * it, and rechecking isCurrent at the end.
     */
    private fun refreshOnce(
        session: JSONObject,
        deadlineMillis: Long,
        route: RequestRoute,
        systemFallback: Boolean = false,
        isCurrent: () -> Boolean,
    ): JSONObject {
        if (!isCurrent()) {
            throw IllegalStateException("Сессия аккаунта изменилась")
        }
        val currentRefreshToken = session.getJSONObject("refresh").getString("token")
        val refreshTokenHash = sha256(currentRefreshToken.toByteArray(Charsets.UTF_8))
        // A stored pending operation is resumed with its id and refresh token; otherwise a new one
        // starts with zero attempts.
        val pending = session.optJSONObject("pending_refresh")?.let(::copy)
            ?: JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("refresh_token", currentRefreshToken)
                .put("attempts", 0)
                .put("retry_not_before", 0L)
        // Backoff uses the device clock, not serverNow.
        val now = System.currentTimeMillis() / 1000L
        val retryAt = pending.optLong("retry_not_before")
        // Only a wait of up to 300 s blocks the refresh; a longer wait, which backoff alone never
        // produces, is ignored and the refresh goes ahead.
        if (retryAt > now) {
            val waitSeconds = retryAt - now
            if (waitSeconds <= 300L) {
                throw IllegalStateException(
                    "session refresh unavailable: Повторное обновление сессии доступно через $waitSeconds с",
                )
            }
        }
        // Capped at 7 so the stored value stays inside the range validSession accepts.
        val attempts = (pending.optInt("attempts") + 1).coerceAtMost(7)
        pending.put("attempts", attempts)
            .put("retry_not_before", now + refreshBackoffSeconds(attempts))
        // The refresh operation is recorded before dispatch so that it can be resumed with the same id.
        val pendingValue = copy(session).put("pending_refresh", pending)
        // If this write fails, the exception propagates and nothing is sent.
        persist(pendingValue)
        pendingSession = null
        // Sessions of kind app use the token endpoint with a grant_type field; console sessions
        // use auth/refresh.
        val legacyRefresh = session.getString("kind") == "app"
        val body = JSONObject()
            .put("refresh_token", pending.getString("refresh_token"))
            .put("refresh_operation_id", pending.getString("id"))
        if (legacyRefresh) {
            body.put("grant_type", "refresh_token")
        }
        val endpoint = if (legacyRefresh) "auth/connect/token" else "auth/refresh"
        val value = try {
            val data = http(
                "POST",
                endpoint,
                null,
                body,
                deadlineMillis,
                route,
                isCurrent,
                cellularRouteHint = systemFallback,
            ) as? JSONObject
                ?: throw IllegalStateException("bad response: invalid refresh response")
            // Built from the persisted pending state with refresh markers cleared; validSession
            // then checks that the server really sent usable access and refresh objects.
            val refreshed = copy(pendingValue)
            refreshed.put("access", data.optJSONObject("access_token"))
            refreshed.put("refresh", data.optJSONObject("refresh_token"))
            refreshed.remove("pending_refresh")
            refreshed.remove("native_refresh_in_flight_hash")
            refreshed.remove("native_refresh_denied_hash")
            try {
                validSession(refreshed)
            } catch (_: Exception) {
                throw IllegalStateException("bad response: invalid refresh response")
            }
            refreshed
        } catch (error: Exception) {
            // A refusal, or errorCode 4 on the non-legacy endpoint, records this token's hash as
            // denied so ensureAccess refuses it locally from then on.
            if (error is AuthorizationRefused ||
                (
                    !legacyRefresh &&
                        error.message?.startsWith("errorCode 4:") == true
                    )
            ) {
                val denied = copy(pendingValue).put("native_refresh_denied_hash", refreshTokenHash)
                // Set before persisting so a failed write still keeps the denial in memory for
                // canonical to retry.
                pendingSession = denied
                runCatching {
                    persist(denied)
                    pendingSession = null
                }
                if (!isCurrent()) throw IllegalStateException("Сессия аккаунта изменилась")
                throw AuthorizationRefused(false)
            }
            // pending is the same object stored inside pendingValue, so this new retry time is
            // what gets persisted next.
            pending.put("retry_not_before", System.currentTimeMillis() / 1000L + refreshBackoffSeconds(attempts))
            pendingSession = copy(pendingValue)
            persist(pendingValue)
            pendingSession = null
            // Network errors, bad responses and 408, 425, 429 or 5xx are rethrown unchanged;
            // anything else, e.g. api HTTP 400, becomes a refresh-unavailable error.
            val message = error.message.orEmpty()
            val transient = error is RequestNotSent ||
                message.startsWith("network error:") ||
                message.startsWith("bad response:") ||
                message.matches(Regex("""api HTTP (?:408|425|429|5[0-9]{2})"""))
            if (!transient) {
                throw IllegalStateException(
                    "session refresh unavailable: Не удалось завершить обновление сессии"
                )
            }
            throw error
        }
        // The consumed token's hash goes first, followed by up to 63 earlier distinct valid
        // hashes, so at most 64 are kept for ensureSession to accept.
        val previous = session.optJSONArray("native_previous_refresh_hashes") ?: JSONArray()
        val previousHashes = (0 until minOf(previous.length(), 64)).map {
            previous.optString(it)
        }.filter {
            it.matches(identity)
        }.filter { it != refreshTokenHash }.takeLast(63)
        value.put(
            "native_previous_refresh_hashes",
            JSONArray(listOf(refreshTokenHash) + previousHashes),
        )
        // The same pending-then-persist order as above keeps the refreshed tokens in memory if the
        // write fails.
        pendingSession = copy(value)
        persist(value)
        pendingSession = null
        if (!isCurrent()) throw IllegalStateException("Сессия аккаунта изменилась")
        return value
    }

    /**
     * Allows GET of the router list with no body, or POST to one router's invoke path with one of
     * five commands; the router id is 8 to 128 lowercase hex digits or hyphens.
     */
    private fun routerPathAllowed(method: String, path: String, data: JSONObject?): Boolean {
        return when (method) {
            "GET" -> path == "routers" && data == null
            "POST" -> path.matches(Regex("routers/[0-9a-f-]{8,128}/invoke")) &&
                data?.optString("command") in listOf(
                    "get_bootstrap",
                    "load_cached_configs",
                    "load_configs",
                    "connect",
                    "disconnect",
                )
            else -> false
        }
    }

    /**
     * Validates the new ids and checks that the reference still belongs to the current session
     * before writing.
     */
    private fun setAllowedIdsGuarded(
        reference: String,
        ids: List<String>,
    ) = synchronized(lock) {
        if (!identity.matches(reference) || ids.size > 128 ||
            !ids.all { it.matches(identity) }
        ) {
            throw IllegalArgumentException("Некорректные разрешения динамического конфига")
        }
        val session = canonical() ?: throw IllegalStateException("not authorized")
        if (session.getString("native_credential_ref") != reference) {
            throw IllegalStateException("Сессия аккаунта изменилась")
        }

        // If persist throws, the veto and the marker remain in place, so the reference stays
        // unauthorized rather than keeping ids that may be out of date.
        try {
            // The veto and the pending marker keep the reference unauthorized until the new ids are stored.
            policyVeto.add(reference)
            store.secretSetVerified(POLICY_PENDING, reference, 128)
            val value = copy(session).put("native_dynamic_config_ids", JSONArray(ids))
            persist(value)
            store.secretDeleteVerified(POLICY_PENDING)
            policyVeto.remove(reference)
        } finally {
            authorityRevision.incrementAndGet()
        }
    }

    /**
     * SYSTEM opens the URL with no proxy on the process's default routing; PHYSICAL opens it
     * through the object physicalNetwork returns and counts as not sent when that is null.
     */
    enum class RequestRoute {
        SYSTEM,
        PHYSICAL,
    }

    /**
     * Raised only for routerFallback requests whose envelope status is false; error is the
     * envelope's data.error, with JSON null dropped.
     */
    class RouterRelayRejected(
        val status: Int,
        val code: Int,
        val error: Any?,
    ) : Exception("router relay rejected")

    /**
     * Lock-free read for callers that cannot wait: the generation is sampled first and rechecked
     * along with the write counter after the read, and any failure gives null.
     */
    internal fun cachedCredentialReference(): String? = runCatching {
        val generation = credentialGeneration.get()
        if (pendingCredentialWrites.get() != 0) {
            return@runCatching null
        }
        val stored = store.secretGet(SESSION, MAX_SESSION_BYTES) ?: return@runCatching null
        val reference = validSession(JSONObject(stored)).opt("native_credential_ref") as? String
            ?: return@runCatching null
        reference.takeIf {
            identity.matches(it) &&
                pendingCredentialWrites.get() == 0 &&
                credentialGeneration.get() == generation
        }
    }.getOrNull()

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class,
    )
    /**
     * Same lock-free pattern as cachedCredentialReference, plus the full authorized check and a
     * final veto check for writes that began meanwhile.
     */
    internal fun cachedPolicyReference(configId: String): String? {
        val generation = credentialGeneration.get()
        if (pendingCredentialWrites.get() != 0) {
            return null
        }
        val session = store.secretGet(
            SESSION,
            MAX_SESSION_BYTES,
        )?.let { validSession(JSONObject(it)) } ?: return null
        val reference = session.stringOrNull("native_credential_ref") ?: return null
        if (!authorized(session, configId, reference)) {
            return null
        }
        return reference.takeIf {
            pendingCredentialWrites.get() == 0 &&
                credentialGeneration.get() == generation &&
                !policyVeto.contains(it)
        }
    }

    /**
     * Runs under lock on the system route; no stored session becomes RouterRelayError no_account,
     * which routerRequest passes through unchanged.
     */
    private fun token(
        deadlineMillis: Long,
        staleToken: String?,
    ): String = synchronized(lock) {
        val session = canonical() ?: throw RouterRelayError("no_account", null)
        ensureAccess(
            session,
            staleToken,
            deadlineMillis,
            route = RequestRoute.SYSTEM,
        ).getJSONObject("access").getString("token")
    }

    /**
     * The outgoing references are vetoed before deletion, so cached readers and isAuthorized
     * reject them at once; the pending marker is cleared as well.
     */
    fun deleteSession() {
        credentialWrite {
            synchronized(lock) {
                try {
                    vetoPreviousGeneration()
                    store.secretDeleteVerified(SESSION)
                    pendingSession = null
                    store.secretDeleteVerified(POLICY_PENDING)
                } finally {
                    authorityRevision.incrementAndGet()
                }
            }
        }
    }

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class,
    )
    /**
     * Returns early when the stored ids already match, reading first without the lock and
     * confirming under it; only a real change cancels dynamic recovery and rewrites the ids. Ids
     * are compared without regard to order.
     */
    fun setAllowedIds(reference: String, ids: List<String>): Any {
        val matchesReference = runCatching {
            val session = store.secretGet(SESSION, MAX_SESSION_BYTES)
            session != null && sameIds(
                reference,
                ids,
                JSONObject(session),
            )
        }.getOrDefault(false)
        if (matchesReference) {
            synchronized(lock) {
                if (identity.matches(reference) && ids.size <= 128 &&
                    ids.all { it.matches(identity) } &&
                    !policyVeto.contains(reference) &&
                    store.secretGet(POLICY_PENDING, 128) == null
                ) {
                    val session = canonical()
                    if (session != null && sameIds(reference, ids, session)) {
                        return Unit
                    }
                }
            }
        }
        TorsaRiaVpnService.cancelDynamicRecovery()
        setAllowedIdsGuarded(reference, ids)
        return Unit
    }

    /**
     * Each new session gets a fresh reference and empty history and ids, so permissions never
     * carry over; pendingSession is cleared first so canonical cannot bring back the replaced one.
     */
    fun setSession(raw: String) {
        credentialWrite {
            synchronized(lock) {
                try {
                    vetoPreviousGeneration()
                    val session = validSession(JSONObject(raw))
                        .put("native_credential_ref", newReference())
                        .put("native_previous_refresh_hashes", JSONArray())
                        .put("native_dynamic_config_ids", JSONArray())
                    pendingSession = null
                    persist(session)
                } finally {
                    authorityRevision.incrementAndGet()
                }
            }
        }
    }

    /**
     * Invalid or null input is ignored; the cached base changes only after the preference commit
     * succeeds.
     */
    fun setFallbackApiBase(raw: String?) {
        val normalized = validApiBase(raw) ?: return
        synchronized(fallbackBaseLock) {
            if (cachedFallbackBase == normalized) return
            val persisted = runCatching {
                context.getSharedPreferences(HOSTS_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(FALLBACK_BASE_KEY, normalized)
                    .commit()
            }.getOrDefault(false)
            if (persisted) {
                cachedFallbackBase = normalized
            }
        }
    }

    /**
     * Vetoes both the in-memory pending reference and the stored one, since either may be what
     * readers currently see.
     */
    internal fun vetoPreviousGeneration() {
        pendingSession?.stringOrNull("native_credential_ref")?.let { policyVeto.add(it) }
        runCatching {
            store.secretGet(SESSION, MAX_SESSION_BYTES)?.let {
                JSONObject(it).stringOrNull("native_credential_ref")
            }
        }.getOrNull()?.let { policyVeto.add(it) }
    }

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class,
    )
    /**
     * Serialized current session, or null when none is stored.
     */
    fun getSession(): String? = synchronized(lock) { canonical()?.toString() }

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class,
    )
    fun credentialReference(): String? = synchronized(lock) {
        canonical()?.getString("native_credential_ref")
    }

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        AuthorizationRefused::class,
        JSONException::class,
    )
    /**
     * The caller proves which session it holds with kind and a refresh token; the current token or
     * any of the up to 64 recorded previous hashes is accepted, so a caller holding an already
     * rotated token still receives the current session.
     */
    fun ensureSession(
        kind: String,
        refresh: String,
        staleToken: String?,
        preferPhysicalRoute: Boolean = false,
        apiBaseHint: String? = null,
        systemFallback: Boolean = false,
    ): JSONObject {
        setFallbackApiBase(apiBaseHint)
        val generation = credentialGeneration.get()
        return synchronized(lock) {
            val session = canonical() ?: throw IllegalStateException("not authorized")
            val storedRefresh = session.getJSONObject("refresh").getString("token")
            val storedPrevious = session.optJSONArray("native_previous_refresh_hashes") ?: JSONArray()
            val refreshHash = sha256(refresh.toByteArray(Charsets.UTF_8))
            val previousMatches = (0 until minOf(storedPrevious.length(), 64)).any {
                storedPrevious.optString(it) == refreshHash
            }
            if (kind != session.getString("kind") || (
                    refresh != storedRefresh &&
                        !previousMatches
                    )
            ) {
                throw IllegalStateException("Сессия аккаунта изменилась")
            }
            // The physical route is used only when requested and a physical network exists, and a
            // system fallback is added only on that route.
            val routeHint = if (
                preferPhysicalRoute &&
                TorsaRiaVpnService.physicalNetwork(context) != null
            ) {
                RequestRoute.PHYSICAL
            } else {
                RequestRoute.SYSTEM
            }
            val accessSession = ensureAccess(
                session,
                staleToken,
                route = routeHint,
                systemFallback = systemFallback && routeHint == RequestRoute.PHYSICAL,
            ) {
                // A setSession or deleteSession during the refresh makes refreshOnce fail at its
                // isCurrent checks.
                credentialGeneration.get() == generation
            }
            if (credentialGeneration.get() != generation) {
                throw IllegalStateException("Сессия аккаунта изменилась")
            }
            copy(accessSession)
        }
    }

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class,
    )
    /**
     * The memo is neither used nor stored while pendingSession is set, because stored state may
     * still change when canonical retries the write.
     */
    fun isAuthorized(configId: String, reference: String): Boolean = synchronized(lock) {
        val revision = authorityRevision.get()
        val cached = lastAuthorization
            ?.takeIf {
                pendingSession == null &&
                    it.revision == revision &&
                    it.configId == configId &&
                    it.reference == reference
            }
        if (cached != null) {
            cached.allowed
        } else {
            val allowed = canonical()?.let { authorized(it, configId, reference) } ?: false
            if (pendingSession == null) {
                lastAuthorization = Authorization(
                    revision,
                    configId,
                    reference,
                    allowed,
                )
            }
            allowed
        }
    }

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        AuthorizationRefused::class,
        RequestNotSent::class,
        RequestRejected::class,
        JSONException::class,
    )
    /**
     * Checks the path, the connection and authorization, renews access, sends once, and after a
     * 401 renews with the rejected token as stale and sends once more. isCurrent is rechecked
     * around every blocking step.
     */
    fun request(
        reference: String,
        configId: String,
        method: String,
        path: String,
        data: JSONObject? = null,
        deadlineMillis: Long = Long.MAX_VALUE,
        onMutationRejected: () -> Unit = {},
        beforeMutationRetry: () -> Unit = {},
        isCurrent: () -> Boolean = { true },
    ): Any? {
        synchronized(lock) {
            // One dispatch state per send, in order: 0 not started, 1 sent, 2 abandoned before
            // sending, 3 refused after sending, or 425/429 throttled.
            val attempts = mutableListOf<AtomicInteger>()
            try {
                if (!allowedPath(method, path)) {
                    throw IllegalArgumentException("Недоступная операция динамического конфига")
                }
                if (!isCurrent()) {
                    throw IllegalStateException("Подключение изменилось")
                }
                val initial = canonical() ?: throw IllegalStateException("not authorized")
                // Authorization is checked before a refresh can persist anything and again on the
                // refreshed session.
                if (!authorized(initial, configId, reference)) {
                    throw IllegalStateException("Динамический конфиг отключён")
                }
                val session = ensureAccess(
                    initial,
                    staleToken = null,
                    deadlineMillis = deadlineMillis,
                    isCurrent = isCurrent,
                )
                if (!isCurrent()) {
                    throw IllegalStateException("Подключение изменилось")
                }
                if (!authorized(session, configId, reference)) {
                    throw IllegalStateException("Динамический конфиг отключён")
                }
                val token = session.getJSONObject("access").getString("token")
                try {
                    return send(
                        method,
                        attempts,
                        isCurrent,
                        beforeMutationRetry,
                        path,
                        data,
                        deadlineMillis,
                        onMutationRejected,
                        token,
                    )
                } catch (_: AuthorizationRefused) {
                    // Retried once below with a renewed access token.
                }
                if (!isCurrent()) {
                    throw IllegalStateException("Подключение изменилось")
                }
                val renewed = ensureAccess(
                    session,
                    token,
                    deadlineMillis,
                    isCurrent = isCurrent,
                )
                if (!isCurrent()) {
                    throw IllegalStateException("Подключение изменилось")
                }
                if (!authorized(renewed, configId, reference)) {
                    throw IllegalStateException("Динамический конфиг отключён")
                }
                return send(
                    method,
                    attempts,
                    isCurrent,
                    beforeMutationRetry,
                    path,
                    data,
                    deadlineMillis,
                    onMutationRejected,
                    renewed.getJSONObject("access").getString("token"),
                )
            } catch (error: Exception) {
                // Every PATCH failure ends here, including validation before any attempt. For
                // example, a first attempt refused after sending (3) and a retry never dispatched
                // (2) give null for 2, then 401 for 3, so RequestRejected(401).
                if (method != "PATCH") throw error
                // A dispatched PATCH has an unknown outcome and must not be reported as not applied.
                if (attempts.any { it.get() == 1 }) {
                    if (error is RequestNotApplied) {
                        throw IllegalStateException("network error: account request outcome unavailable")
                    }
                    throw error
                }
                attempts.asReversed().forEach { attempt ->
                    rejectedStatus(attempt.get())?.let { throw RequestRejected(it) }
                }
                throw RequestNotSent()
            }
        }
    }

    /**
     * Sends one attempt and records its dispatch state in attempts; for PATCH it calls
     * onMutationRejected only while no attempt is left in the sent state.
     */
    @Throws(RequestRejected::class, AuthorizationRefused::class)
    private fun send(
        method: String,
        attempts: MutableList<AtomicInteger>,
        isCurrent: () -> Boolean,
        beforeMutationRetry: () -> Unit,
        path: String,
        data: JSONObject?,
        deadlineMillis: Long,
        onMutationRejected: () -> Unit,
        accessToken: String,
    ): Any? {
        // A repeated PATCH rechecks the connection and lets the caller prepare before a second
        // mutation goes out.
        if (method == "PATCH" && attempts.isNotEmpty()) {
            if (!isCurrent()) {
                throw IllegalStateException("Подключение изменилось")
            }
            beforeMutationRetry()
        }
        val status = AtomicInteger(0)
        attempts += status
        return try {
            http(method, path, accessToken, data, deadlineMillis, isCurrent = isCurrent, statusCode = status)
        } catch (error: AuthorizationRefused) {
            if (method == "PATCH" && error.beforeMutation) {
                // A 401 already marks the state 3 in httpOnceWorker; this covers a state still at
                // 1.
                status.compareAndSet(1, 3)
                if (attempts.none { it.get() == 1 }) onMutationRejected()
            }
            throw error
        } catch (error: RequestRejected) {
            if (method == "PATCH" && attempts.none { it.get() == 1 }) onMutationRejected()
            throw error
        }
    }

    /**
     * Compares ids as sorted lists, so order is ignored but duplicates count.
     */
    private fun sameIds(
        reference: String,
        ids: List<String>,
        session: JSONObject,
    ): Boolean {
        val stored = session.optJSONArray("native_dynamic_config_ids") ?: return false
        return session.optString("native_credential_ref") == reference &&
            stored.length() <= 128 &&
            (0 until stored.length()).map { stored.optString(it) }
                .sorted() == ids.sorted()
    }

    /**
     * A request that never left the device may go to the next candidate for any method; otherwise
     * only GET moves on, and only for network errors, 408 or 5xx.
     */
    private fun shouldFallbackHttpError(method: String, error: Exception): Boolean {
        if (error is RequestNotSent) {
            return true
        }
        if (method != "GET") {
            return false
        }
        if (error is AuthorizationRefused || error is RequestRejected || error is RouterRelayRejected) {
            return false
        }
        val message = error.message.orEmpty()
        return message.startsWith("network error:") ||
            message.matches(Regex("""api HTTP (?:408|5[0-9]{2})"""))
    }

    /**
     * Tries route and base pairs in order until one succeeds. For example, PHYSICAL with
     * cellularRouteHint and two bases gives four candidates, physical then system, each with a
     * 3,500 ms connect cap; a GET with 8,000 ms left gives its first candidate 2,000 ms.
     */
    private fun http(
        method: String,
        path: String,
        token: String?,
        data: JSONObject?,
        deadlineMillis: Long = Long.MAX_VALUE,
        route: RequestRoute = RequestRoute.PHYSICAL,
        isCurrent: () -> Boolean = { true },
        statusCode: AtomicInteger = AtomicInteger(0),
        boundTimeoutMillis: Long = 15_000L,
        routerFallback: Boolean = false,
        cellularRouteHint: Boolean = false,
    ): Any? {
        val effectiveDeadline = minOf(deadlineMillis, SystemClock.elapsedRealtime() + boundTimeoutMillis)
        val bases = apiBases()
        val physicalFirstRequest = route == RequestRoute.PHYSICAL && cellularRouteHint
        val routes = if (physicalFirstRequest) {
            listOf(RequestRoute.PHYSICAL, RequestRoute.SYSTEM)
        } else {
            listOf(route)
        }
        val candidates = routes.flatMap { candidateRoute ->
            bases.map { base -> candidateRoute to base }
        }
        // If the primary base went first, a success on the fallback makes the fallback go first
        // next time; a success on the primary after the fallback resets the order.
        val alternateFallback = bases.first() == API_BASE
        val networkTimeoutMillis = if (routes.size > 1) 3_500L else 7_000L
        // Dispatch state of the latest attempt; it is reported back through statusCode.
        var lastStatus = AtomicInteger(0)
        var pending: Exception? = null
        try {
            candidates.forEachIndexed { index, (candidateRoute, candidateBase) ->
                var remaining = effectiveDeadline - SystemClock.elapsedRealtime()
                if (remaining <= 0L) throw RequestNotSent()
                if (index + 1 < candidates.size && method == "GET") {
                    remaining = maxOf(1L, remaining / (candidates.size - index))
                }
                val candidateDeadline = SystemClock.elapsedRealtime() + remaining
                val candidateStatus = AtomicInteger(0)
                lastStatus = candidateStatus
                try {
                    val result = httpOnce(
                        baseUrl = candidateBase,
                        method = method,
                        path = path,
                        token = token,
                        data = data,
                        deadlineMillis = candidateDeadline,
                        route = candidateRoute,
                        beforeDispatch = isCurrent,
                        dispatch = candidateStatus,
                        connectTimeoutMillis = minOf(boundTimeoutMillis, remaining),
                        routerFallback = routerFallback,
                        networkTimeoutMillis = networkTimeoutMillis,
                    )
                    // Base order is updated only from successes on the requested route, not on the
                    // added system route.
                    if (candidateRoute == route && candidateBase != bases.first()) {
                        alternateFirst.set(alternateFallback)
                    }
                    statusCode.set(candidateStatus.get())
                    return result
                } catch (error: Exception) {
                    if (index + 1 >= candidates.size || !shouldFallbackHttpError(method, error)) {
                        throw error
                    }
                    pending = error
                }
            }
            // Reached only when the last candidate was skipped without an exception.
            throw pending ?: RequestNotSent()
        } catch (error: Throwable) {
            statusCode.set(lastStatus.get())
            throw error
        }
    }

    // Dispatch states: 1 = sent, 2 = abandoned before sending, 3 = unauthorized after sending, 425/429 = rejected.
    private fun rejectedStatus(status: Int): Int? = when (status) {
        // A refusal after sending is reported as HTTP 401.
        3 -> 401
        425, 429 -> status
        else -> null
    }

    /**
     * Final gate before bytes leave the device: it fails if the deadline passed, the caller is no
     * longer current, or httpOnce already marked the attempt abandoned, so the 0-to-1 step happens
     * at most once.
     */
    private fun beginDispatch(
        deadlineMillis: Long,
        beforeDispatch: () -> Boolean,
        dispatch: AtomicInteger,
    ) {
        if (SystemClock.elapsedRealtime() >= deadlineMillis ||
            !beforeDispatch() ||
            !dispatch.compareAndSet(0, 1)
        ) {
            throw RequestNotSent()
        }
    }

    /**
     * Runs httpOnceWorker on the pool and waits at most remaining ms, then turns the dispatch
     * state and failure into this class's exceptions. It never waits for a permit.
     */
    private fun httpOnce(
        baseUrl: String,
        method: String,
        path: String,
        token: String?,
        data: JSONObject?,
        deadlineMillis: Long = Long.MAX_VALUE,
        route: RequestRoute = RequestRoute.PHYSICAL,
        beforeDispatch: () -> Boolean = { true },
        dispatch: AtomicInteger = AtomicInteger(0),
        connectTimeoutMillis: Long = 15_000L,
        routerFallback: Boolean = false,
        networkTimeoutMillis: Long = 7_000L,
    ): Any? {
        val remaining = minOf(connectTimeoutMillis, deadlineMillis - SystemClock.elapsedRealtime())
        if (remaining <= 0L) throw RequestNotSent()
        val hardDeadline = SystemClock.elapsedRealtime() + remaining
        val body = data?.toString()?.toByteArray(Charsets.UTF_8)
        // Oversized bodies fail before a permit is taken.
        require(body == null || body.size <= MAX_SESSION_BYTES) { "Запрос слишком велик" }

        if (!capacity.tryAcquire()) throw RequestNotSent()
        val connection = AtomicReference<HttpsURLConnection?>()

        // 0 = queued, 1 = running, 2 = finished or abandoned; the side that leaves 0 or 1 releases the slot.
        val admission = AtomicInteger(0)

        val worker = workers.submit<Any?> {
            httpOnceWorker(
                admission,
                baseUrl,
                path,
                route,
                connection,
                networkTimeoutMillis,
                remaining,
                routerFallback,
                method,
                token,
                body,
                dispatch,
                hardDeadline,
                beforeDispatch,
            )
        }
        return try {
            // If the caller gives up first, the worker later sees admission moved from 0 and
            // returns null without opening a connection.
            worker.get(remaining, TimeUnit.MILLISECONDS)
        } catch (error: ExecutionException) {
            // Failure before dispatch: marking 2 blocks any later dispatch and reports not sent.
            if (dispatch.compareAndSet(0, 2)) {
                throw RequestNotSent()
            }
            if (dispatch.get() == 3) {
                throw AuthorizationRefused(true)
            }
            rejectedStatus(dispatch.get())?.let { status ->
                throw RequestRejected(status)
            }
            // Known exception types keep their type; only whitelisted messages pass through, and
            // everything else collapses to a certificate or a generic network error.
            when (val cause = error.cause) {
                is AuthorizationRefused,
                is RouterRelayRejected,
                is RequestNotSent,
                -> throw cause
            }
            val message = error.cause?.message.orEmpty()
            if (message.matches(
                    Regex(
                        """(?:api HTTP [0-9]{3}|errorCode -?[0-9]+: account request rejected|bad response: (?:invalid envelope|account response too large)|network error: (?:physical network unavailable|protected connection unavailable))"""
                    ),
                )
            ) {
                throw IllegalStateException(message)
            }
            if (rejectsCertificate(error.cause)) {
                throw IllegalStateException("network error: account request certificate rejected")
            }
            throw IllegalStateException("network error: account request failed")
        } catch (_: Exception) {
            val dispatchTerminated = dispatch.compareAndSet(0, 2)
            connection.getAndSet(null)?.disconnect()
            worker.cancel(true)

            // The caller releases the permit only when the worker never started; otherwise the
            // worker's finally does it.
            if (admission.compareAndSet(0, 2)) {
                capacity.release()
            }
            if (dispatch.get() == 3) {
                throw AuthorizationRefused(true)
            }
            rejectedStatus(dispatch.get())?.let { status ->
                throw RequestRejected(status)
            }
            // A state moved from 0 here means nothing was sent; a state left at 1 means the
            // request went out and its outcome is unknown.
            throw if (dispatchTerminated) {
                RequestNotSent()
            } else {
                IllegalStateException("network error: account request timed out")
            }
        }
    }

    /**
     * Returns null without any network use when httpOnce already gave up while the task was
     * queued.
     */
    private fun httpOnceWorker(
        admission: AtomicInteger,
        baseUrl: String,
        path: String,
        route: RequestRoute,
        connection: AtomicReference<HttpsURLConnection?>,
        networkTimeoutMillis: Long,
        timeoutMillis: Long,
        routerFallback: Boolean,
        method: String,
        token: String?,
        body: ByteArray?,
        dispatch: AtomicInteger,
        hardDeadline: Long,
        beforeDispatch: () -> Boolean,
    ): Any? {
        if (!admission.compareAndSet(0, 1)) return null
        return try {
            val target = URL(baseUrl + path)
            val response = when (route) {
                RequestRoute.SYSTEM -> target.openConnection(Proxy.NO_PROXY)
                RequestRoute.PHYSICAL -> {
                    val network = TorsaRiaVpnService.physicalNetwork(context)
                        ?: throw RequestNotSent()
                    network.openConnection(
                        target,
                        Proxy.NO_PROXY,
                    )
                }
            } as? HttpsURLConnection
                ?: throw IllegalStateException("network error: protected connection unavailable")
            connection.set(response)
            response.instanceFollowRedirects = false
            // Connecting gets at most networkTimeoutMillis; reading gets the whole remaining time
            // for router relays and at most 7 s otherwise.
            response.connectTimeout = minOf(networkTimeoutMillis, timeoutMillis).toInt()
            response.readTimeout = (
                if (routerFallback) {
                    timeoutMillis
                } else {
                    minOf(7_000L, timeoutMillis)
                }
                ).toInt()

            response.useCaches = false
            response.requestMethod = method
            response.setRequestProperty("Accept", "application/json")
            response.setRequestProperty("User-Agent", "ExampleVpnAndroid")
            token?.let { response.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                response.doOutput = true
                response.setRequestProperty("Content-Type", "application/json")
                response.setFixedLengthStreamingMode(body.size)
                // Opening the output stream connects; the dispatch gate runs after that and before
                // any body byte is written.
                response.outputStream.use {
                    beginDispatch(hardDeadline, beforeDispatch, dispatch)
                    it.write(body)
                }
            } else {
                // Without a body, the gate runs before responseCode opens the connection and sends
                // the request.
                beginDispatch(hardDeadline, beforeDispatch, dispatch)
            }
            val code = response.responseCode
            noteServerDate(response.getHeaderFieldDate("Date", 0L))
            // Throttling is recorded in the dispatch state, so request can report it even after
            // later attempts.
            if (code == 425 || code == 429) {
                dispatch.compareAndSet(1, code)
                throw RequestRejected(code)
            }
            // Redirects are not followed and count as errors, as do 408 and 5xx, except a 504 on a
            // router relay, whose body is still read.
            if (code in 300..399 ||
                code == 408 ||
                (code >= 500 && (!routerFallback || code != 504))
            ) {
                throw IllegalStateException("api HTTP $code")
            }
            // Marks the attempt refused after sending, which send and request report as 401.
            if (code == 401) {
                dispatch.compareAndSet(1, 3)
                throw AuthorizationRefused(true)
            }

            if (response.contentLengthLong > MAX_RESPONSE_BYTES) {
                throw IllegalArgumentException("bad response: account response too large")
            }
            val stream = if (code in 200..299) {
                response.inputStream
            } else {
                response.errorStream
            }
            val output = ByteArrayOutputStream()
            stream?.use {
                val buffer = ByteArray(8192)
                while (true) {
                    val count = it.read(buffer)
                    if (count < 0) break
                    if (output.size() + count > MAX_RESPONSE_BYTES) {
                        throw IllegalArgumentException("bad response: account response too large")
                    }
                    output.write(buffer, 0, count)
                }
            }
            // A non-JSON body on a non-2xx reply is reported by its status, e.g. api HTTP 404.
            val envelope = try {
                JSONObject(output.toString(Charsets.UTF_8.name()))
            } catch (_: Exception) {
                throw IllegalStateException(
                    if (code !in 200..299) "api HTTP $code" else "bad response: invalid envelope"
                )
            }
            // For relays a failed envelope carries the router's own code and error to
            // routerRequest.
            if (routerFallback && envelope.opt("status") == false) {
                throw RouterRelayRejected(
                    code,
                    envelope.optInt("errorCode", -1),
                    envelope.optJSONObject("data")?.opt("error")?.takeUnless { it == JSONObject.NULL },
                )
            }
            if (envelope.opt("status") == false) {
                val businessCode = envelope.optInt("errorCode", -1)
                // Business code 69 means refused, except for PATCH, where it stays an ordinary
                // rejection message.
                if (businessCode == 69 && method != "PATCH") {
                    throw AuthorizationRefused(false)
                }
                throw IllegalStateException("errorCode $businessCode: account request rejected")
            }
            if (code !in 200..299) throw IllegalStateException("api HTTP $code")
            if (envelope.opt("status") != true) {
                throw IllegalStateException("bad response: invalid envelope")
            }
            val data = envelope.opt("data")
            if (data == JSONObject.NULL) null else data
        } finally {
            // Runs even on failure; the permit is released here only if this worker moved
            // admission from 1 to 2.
            connection.getAndSet(null)?.disconnect()
            if (admission.compareAndSet(1, 2)) {
                capacity.release()
            }
        }
    }

    /**
     * Follows at most eight causes, so a cyclic or very deep chain still ends.
     */
    private fun rejectsCertificate(error: Throwable?): Boolean =
        generateSequence(error) { it.cause }
            .take(8)
            .any { it is CertificateException || it is SSLPeerUnverifiedException }
}
