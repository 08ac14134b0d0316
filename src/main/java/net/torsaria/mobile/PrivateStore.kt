/*
 * Keeps the app's private state in a no-backup directory: atomic file reads and writes, secrets
 * sealed with AES-GCM, subscription caches with provenance index files, openflux credential and
 * expiry bookkeeping, geo database staging checked by SHA-256, and VPN snapshot activation. Every
 * relative path goes through path(), which confines it to root. Small secrets are sealed with an
 * Android Keystore key. Values of 64 KiB or more are sealed with a software bulk key that is
 * itself wrapped by the Keystore key. Locks, in-memory sets, the decrypted-secret cache and the
 * bulk-key cache live in the companion object, so all instances share them. Public secret and
 * openflux methods nest the instance monitor, then openFluxUpdateLock, then a fileLocks stripe.
 */
package net.torsaria.mobile

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.ProviderException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PrivateStore(context: Context) {
    private val application: Context = context.applicationContext
    /**
     * Root is canonicalized once, so the prefix check in path() compares canonical forms on both
     * sides; the result of mkdirs is not checked here.
     */
    val root: File = File(context.noBackupFilesDir, "driftline-mobile").canonicalFile.apply { mkdirs() }
    /**
     * Alias of the Keystore entry used by key(); if no entry exists under this alias, key()
     * generates a fresh one, and values sealed under the old key then fail to open.
     */
    private val keyAlias = "net.driftline.android.private.v1"

    /**
     * One decrypted secret kept in memory; secretGetCached serves it only when the name, the key
     * generation and the exact on-disk ciphertext all still match.
     */
    class CachedSecret(val name: String, val ciphertext: ByteArray, val value: String, val keyGeneration: Long)

    /**
     * Read-modify-write of the log under the path's lock stripe, so concurrent appends from this
     * process are not lost; read throws if the existing log exceeds 256 KiB.
     */
    fun appendDiagnostic(message: String) {
        synchronized(fileLocks[lockIndex(path("Diagnostics/host.log").path)]) {
            val existing = read("Diagnostics/host.log", 256 * 1024)?.toString(Charsets.UTF_8).orEmpty()
            // Each entry is the epoch-millisecond time plus the scrubbed message with newlines
            // flattened, so every entry stays on one line, cut to 600 characters.
            val entry = "${System.currentTimeMillis()} ${scrub(message).replace('\n', ' ').take(600)}\n"
            // takeLast trims by characters rather than bytes, keeping the newest 131,072
            // characters; for example, 131,000 existing characters plus a 100-character entry
            // drops the oldest 28.
            write("Diagnostics/host.log", (existing + entry).takeLast(128 * 1024).toByteArray())
        }
    }

    /**
     * Strips .new and .bak so each snapshot is deleted once by its base name; AtomicFile.delete
     * then removes the base file together with its backup.
     */
    fun clearSnapshots() {
        delete("manager.json")
        path("Snapshots").listFiles()?.mapTo(mutableSetOf()) { it.name.removeSuffix(".new").removeSuffix(".bak") }?.forEach { delete("Snapshots/$it") }
    }

    fun deleteFileVerified(relative: String) = deleteVerified(relative)

    /**
     * Plain atomic write: AtomicFile writes to a side file and renames it over the target, and
     * failWrite discards the partial file on error; unlike writeVerified, nothing is read back.
     */
    fun write(relative: String, bytes: ByteArray) {
        val target = path(relative)
        synchronized(fileLocks[lockIndex(target.path)]) {
            // The parent directory must exist after this line, either newly created or already
            // present, or the write is refused with IllegalStateException.
            check(target.parentFile.mkdirs() || target.parentFile.isDirectory)
            val atomic = AtomicFile(target)
            val output = atomic.startWrite()
            try { output.write(bytes); atomic.finishWrite(output) } catch (error: Exception) { atomic.failWrite(output); throw error }
        }
    }

    fun delete(relative: String) {
        val target = path(relative)
        synchronized(fileLocks[lockIndex(target.path)]) { AtomicFile(target).delete() }
    }

    /**
     * Returns null only when neither the file nor its .bak exists; a file larger than maximum (8
     * MiB by default) throws instead of being truncated.
     */
    fun read(relative: String, maximum: Int = 8 * 1024 * 1024): ByteArray? {
        val target = path(relative)
        return synchronized(fileLocks[lockIndex(target.path)]) { readFile(target, maximum) }
    }

    /**
     * Parse errors propagate as JSONException; jsonMirror turns only those into null, while size
     * errors from read still throw.
     */
    fun json(relative: String): JSONObject? = read(relative)?.let { JSONObject(it.toString(Charsets.UTF_8)) }
    fun jsonMirror(relative: String): JSONObject? = try { json(relative) } catch (_: JSONException) { null }

    fun jsonWrite(relative: String, value: JSONObject) = write(relative, value.toString().toByteArray(Charsets.UTF_8))

    /**
     * Unlike jsonWrite, the written bytes are read back and compared, and the given message is
     * thrown if they differ.
     */
    fun jsonWriteVerified(relative: String, value: JSONObject) =
        writeVerified(relative, value.toString().toByteArray(Charsets.UTF_8), "Не удалось сохранить конфигурацию запуска VPN")

    /**
     * For subscription caches, a leftover .bak or .new beside the sealed file means an earlier
     * write did not finish. beginCacheUpdate then records a pending update on disk and in
     * failedCacheUpdates, which keeps cacheOwnersConfirmed returning false until cacheSet or a
     * delete completes. The value is still read and returned.
     */
    @Synchronized fun secretGet(name: String, maximum: Int = 8 * 1024 * 1024): String? {
        if (isSubscriptionCache(name)) {
            synchronized(openFluxUpdateLock) {
                val target = path(secretPath(name))
                val pending = synchronized(fileLocks[lockIndex(target.path)]) {
                    File(target.path + ".bak").exists() || File(target.path + ".new").exists()
                }
                if (pending) beginCacheUpdate(name)
                return readSecretValue(name, maximum)
            }
        }
        return readSecretValue(name, maximum)
    }
    /**
     * Cache names are size-checked in UTF-8 bytes here and then handed to cacheSet without the
     * "cache-" prefix; cacheSet adds it back and validates the content. "cache-account.json" is
     * not a subscription cache and takes the plain sealed path.
     */
    @Synchronized fun secretSet(name: String, value: String, maximum: Int = 8 * 1024 * 1024) {
        if (isSubscriptionCache(name)) {
            require(value.toByteArray(Charsets.UTF_8).size <= maximum) { "Значение защищённого хранилища слишком велико" }
            cacheSet(name.removePrefix("cache-"), value)
        } else {
            writeVerified(secretPath(name), encryptedSecret(name, value, maximum), "Не удалось сохранить данные защищённого хранилища")
        }
    }
    /**
     * Three cases: subscription caches drop the sealed file, the index and the pending marker;
     * openflux-<hash> names also revoke records and remove the cookie directory; any other name
     * removes only its sealed file.
     */
    @Synchronized fun secretDelete(name: String) {
        if (isSubscriptionCache(name)) synchronized(openFluxUpdateLock) { deleteSubscriptionCache(name) } else if (
            OPENFLUX_SECRET_NAME.matcher(name).matches()
        ) synchronized(openFluxUpdateLock) {
            deleteVerified(secretPath(name)); deleteOpenFluxCookies(name)
        } else deleteVerified(secretPath(name))
    }
    @Synchronized fun secretSetVerified(name: String, value: String, maximum: Int) =
        writeVerified(secretPath(name), encryptedSecret(name, value, maximum), "Не удалось сохранить защищённую сессию")
    @Synchronized fun secretDeleteVerified(name: String) = deleteVerified(secretPath(name))
    /**
     * The generation is read before encrypting. If key() has to create a new key during
     * encryption, the cached entry carries the older generation, and the next secretGetCached
     * decrypts from disk instead of trusting it.
     */
    @Synchronized fun secretSetVerifiedCached(name: String, value: String, maximum: Int) {
        val generation = keyGeneration
        val ciphertext = encryptedSecret(name, value, maximum)
        writeVerified(secretPath(name), ciphertext, "Не удалось сохранить защищённую сессию")
        // The UTF-8 round trip makes the cached text equal to what decryptSecret would return; a
        // lone surrogate, for example, is encoded as '?' and cached as '?'.
        synchronized(cachedSecretLock) { cachedSecret = CachedSecret(name, ciphertext, value.toByteArray(Charsets.UTF_8).toString(Charsets.UTF_8), generation) }
    }

    /**
     * Subscription caches are excluded because their writes also maintain index and pending files,
     * which this path does not touch.
     */
    @Synchronized fun secretGetCached(name: String, maximum: Int): String? {
        require(!isSubscriptionCache(name))
        // The read allows SEAL_OVERHEAD extra bytes beyond the plaintext limit for the nonce, tag
        // and optional header. A missing file also evicts a cached entry for the same name, so a
        // deleted secret is never served from memory.
        val bytes = read(secretPath(name), maximum + SEAL_OVERHEAD) ?: run {
            synchronized(cachedSecretLock) { if (cachedSecret?.name == name) cachedSecret = null }
            return null
        }
        val generation = keyGeneration
        synchronized(cachedSecretLock) {
            // A cache hit needs the same name, the same key generation and byte-equal ciphertext;
            // any rewrite of the file, even with the same plaintext, produces new ciphertext and
            // forces a decrypt.
            cachedSecret?.let { if (it.name == name && it.keyGeneration == generation && it.ciphertext.contentEquals(bytes)) return it.value }
        }
        val value = decryptSecret(name, bytes)
        // Only one entry is kept, so reading a different name replaces the previous one.
        synchronized(cachedSecretLock) { cachedSecret = CachedSecret(name, bytes, value, generation) }
        return value
    }

    /**
     * Lists every router-ssh- secret and passes the list as the preserved set with an empty
     * prefix, so all other secrets are deleted. Because that set is not empty, clearOpenFluxExpiry
     * is passed as true explicitly, which also wipes all openflux data.
     */
    @Synchronized fun pruneAccountSecrets(): Int = pruneSecrets("", staleSecrets("router-ssh-", emptySet()).toSet(), true)

    /**
     * Counts what pruneSecrets with the same arguments would delete, without deleting anything.
     */
    fun remainingSecrets(prefix: String, preserving: Set<String>): Int = staleSecrets(prefix, preserving).size

    fun cacheGet(name: String): String? = secretGet(cacheName(name), cacheMaximum(name))

    /**
     * account.json is stored as an ordinary sealed secret with a 2 MiB limit. Other caches follow
     * a fixed order: validate, seal, build the index, write the pending marker, write the sealed
     * file, write the index, then clear the marker. A crash between steps leaves the marker on
     * disk, and cacheOwnersConfirmed then refuses.
     */
    @Synchronized fun cacheSet(name: String, value: String) {
        val key = cacheName(name)
        if (name == "account.json") return secretSet(key, value, cacheMaximum(name))
        synchronized(openFluxUpdateLock) {
            val bytes = value.toByteArray(Charsets.UTF_8)
            require(bytes.size <= cacheMaximum(name)) { "Кэш подписки слишком велик" }
            val cache = JSONObject(value)
            val keyHash = cache.getString("key_sha256")
            // Only schema 1 with a 64-hex key_sha256 and an object under "response" is accepted;
            // getString and getInt throw JSONException when a field is missing.
            require(cache.getInt("schema") == 1 && OPENFLUX_IDENTITY.matches(keyHash) && cache.get("response") is JSONObject) {
                "Некорректный кэш подписки"
            }
            // A missing openflux_refs is stored as null references, which cacheOwnersConfirmed
            // treats as unconfirmed rather than as "no owners".
            val references = if (cache.has("openflux_refs")) cacheReferences(cache.getJSONArray("openflux_refs")) else null
            val ciphertext = encryptedSecret(key, value, cacheMaximum(name))
            // The index binds the cache name and key hash to the hash of the exact ciphertext
            // written below.
            val index = JSONObject()
                .put("schema", 1).put("cache_name", key).put("key_sha256", keyHash)
                .put("content_sha256", ciphertext.sha256())
                .put("references", if (references == null) JSONObject.NULL else JSONArray(references))
                .toString().toByteArray(Charsets.UTF_8)
            require(index.size <= MAX_CACHE_INDEX_BYTES) { "Владельцы кэша подписки слишком велики" }
            // The marker must exist before the sealed file changes, so a failure anywhere after
            // this point stays visible after a restart.
            beginCacheUpdate(key)
            writeVerified(secretPath(key), ciphertext, "Не удалось сохранить кэш подписки")
            writeVerified(cacheProvenancePath(key, "index"), index, "Не удалось сохранить владельцев кэша подписки")
            // Reached only when both writes were verified; the in-memory failure entry is cleared
            // after the marker is gone.
            deleteVerified(cacheProvenancePath(key, "pending")); failedCacheUpdates.remove(key)
        }
    }

    /**
     * Deletes secrets whose names start with prefix and are not in preserving. By default the
     * openflux expiry data is cleared only when both the prefix and the preserved set are empty,
     * which means a full wipe.
     */
    @Synchronized fun pruneSecrets(prefix: String, preserving: Set<String>, clearOpenFluxExpiry: Boolean = prefix.isEmpty() && preserving.isEmpty()): Int = synchronized(openFluxUpdateLock) {
        val stale = staleSecrets(prefix, preserving)
        stale.forEach {
            // deleteOpenFluxCookies ignores names that are not openflux-<hash>, so calling it for
            // every stale secret is harmless.
            deleteVerified(secretPath(it)); deleteOpenFluxCookies(it)
        }
        // The cache namespace is handled only when prefix and "cache-" overlap, meaning one starts
        // with the other. "router-ssh-" returns here; "ca" and "cache-sub" continue.
        if (!prefix.startsWith("cache-") && !"cache-".startsWith(prefix)) return@synchronized stale.size
        // Adds caches known only from provenance files or from failed in-memory updates, so an
        // index or marker left without its sealed file is removed as well.
        val cacheStale = (cacheProvenanceFiles().mapNotNull { cacheProvenanceName(it.name) } + failedCacheUpdates)
            .filter { it.startsWith(prefix) && it !in preserving }
        (stale + cacheStale).distinct().forEach { secret -> if (isSubscriptionCache(secret)) deleteSubscriptionCache(secret) }
        // If prefix covers the whole cache namespace but at least one subscription cache is
        // preserved, the namespace-wide wipe below is skipped.
        val namespaceFullyRetained = "cache-".startsWith(prefix) && preserving.any(::isSubscriptionCache)
        if ("cache-".startsWith(prefix) && !namespaceFullyRetained) {
            // Confirms that no cache secret other than cache-account.json survived before wiping
            // every provenance resource, including names cacheProvenanceName would not recognize.
            check(staleSecrets("cache-", setOf("cache-account.json")).isEmpty()) { "Не удалось удалить кэш подписок" }
            cacheProvenanceFiles().map { it.name.removeSuffix(".new").removeSuffix(".bak") }.distinct()
                .forEach { resource -> deleteVerified("OpenFlux/cache-authorities/$resource") }
            failedCacheUpdates.clear()
        }
        if (clearOpenFluxExpiry) deleteAllOpenFluxSecrets()
        stale.size
    }

    /**
     * Accepts the three fixed names and the two subscription patterns, then adds the prefix; for
     * example "subscription.json" becomes "cache-subscription.json", and anything else throws.
     */
    fun cacheName(name: String): String {
        if (name !in setOf("account.json", "subscription.json", "subscription-local.json") &&
            !SUBSCRIPTION_CACHE.matcher(name).matches() &&
            !SNAPSHOT_CACHE.matcher(name).matches()
        ) {
            throw IllegalArgumentException("Некорректное имя кэша")
        }
        return "cache-$name"
    }

    /**
     * Copies a geo database into Geo/<generation>/<name>, or accepts an existing copy there only
     * if its size and SHA-256 match. A generation directory is never reused for different content.
     */
    fun stageGeo(args: JSONObject): JSONObject = synchronized(geoLock) {
        val name = args.getString("name")
        require(name in setOf("geoip.dat", "geosite.dat")) { "Неизвестная геобаза" }
        val source = File(args.getString("sourcePath"))
        val size = args.getLong("size")
        // The declared size must be 1 byte to 128 MiB and must equal the source file's current
        // length.
        require(size in 1..(128 * 1024 * 1024L) && source.isFile && source.length() == size) { "Некорректный размер геобазы" }
        val sha = args.getString("sha256")
        // The pattern allows up to 20 digits with no leading zero; "18446744073709551616" has 20
        // digits but fails the BigInteger bound.
        val generation = args.getString("generation")
        // Generation must fit an unsigned 64-bit value
        require(
            Pattern.compile("[1-9][0-9]{0,19}").matcher(generation).matches() &&
                BigInteger(generation) <= BigInteger("18446744073709551615")
        ) { "Некорректная generation геобазы" }
        val relative = "Geo/$generation/$name"
        val target = path(relative)
        if (target.exists()) require(isVerifiedGeoFile(target, sha, size)) { "Geo generation уже занята другим файлом" }
        else copyVerified(source, relative, sha, size)
        JSONObject().put("relativePath", relative).put("sha256", sha).put("size", size)
    }

    /**
     * Hashes and counts the bytes while streaming them into an AtomicFile side file. finishWrite
     * runs only after the size and digest match, so the target never holds unverified content.
     */
    fun copyVerified(source: File, relative: String, digest: String, size: Long) {
        synchronized(geoLock) {
            require(size in 1..(128 * 1024 * 1024L) && source.isFile && source.length() == size) { "Некорректный размер геобазы" }
            val target = path(relative)
            synchronized(fileLocks[lockIndex(target.path)]) {
                // An already verified target returns early. This call also rejects a digest that
                // is not 64 lowercase hex characters before any copying starts.
                if (isVerifiedGeoFile(target, digest, size)) return
                target.parentFile!!.mkdirs()
                val temporary = AtomicFile(target)
                val output = temporary.startWrite()
                try {
                    val hasher = MessageDigest.getInstance("SHA-256")
                    var total = 0L
                    source.inputStream().use { input ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            val count = input.read(buffer); if (count < 0) break
                            total += count
                            // Stops as soon as the source grows past the declared size during the
                            // copy, rather than after reading it all.
                            require(total <= size) { "Размер геобазы изменился при копировании" }
                            hasher.update(buffer, 0, count); output.write(buffer, 0, count)
                        }
                    }
                    // The digest is compared as lowercase hex; for example, a final byte of 0x0a
                    // must appear as "0a".
                    require(total == size && hasher.digest().joinToString("") { "%02x".format(it) } == digest) { "Контрольная сумма геобазы не совпадает" }
                    temporary.finishWrite(output)
                    // The memo key is the stamp taken after the rename, so the next
                    // isVerifiedGeoFile on an unchanged file skips hashing.
                    geoStamp(target)?.let { verifiedGeo[target.path] = "$digest/$it" }
                } catch (error: Exception) { temporary.failWrite(output); throw error }
            }
        }
    }

    /**
     * A size mismatch fails without hashing. A memo hit needs the same path, digest and stamp;
     * otherwise the whole file is hashed.
     */
    fun isVerifiedGeoFile(file: File, digest: String, size: Long): Boolean {
        synchronized(geoLock) {
            require(size in 1..(128 * 1024 * 1024L) && digest.matches(Regex("[a-f0-9]{64}"))) { "Некорректная подпись геобазы" }
            if (!file.isFile || file.length() != size) return false
            // The stamp combines the file key (inode), size and modification time in nanoseconds,
            // so replacing or rewriting the file changes it and misses the memo.
            val stamp = geoStamp(file)
            if (stamp != null && verifiedGeo[file.path] == "$digest/$stamp") return true
            val hasher = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input -> val buffer = ByteArray(65536); while (true) { val count = input.read(buffer); if (count < 0) break; hasher.update(buffer, 0, count) } }
            val verified = hasher.digest().joinToString("") { "%02x".format(it) } == digest
            // Only cache the result if the file was not replaced while hashing
            if (verified && stamp != null && geoStamp(file) == stamp) verifiedGeo[file.path] = "$digest/$stamp"
            return verified
        }
    }

    /**
     * The reference must be 64 hex characters. The secret name is "openflux-" plus the sha256() of
     * the reference string, so the same reference always maps to the same secret and cookie
     * directory.
     */
    fun openFluxSecretName(reference: String): String {
        require(OPENFLUX_IDENTITY.matches(reference)) { "Некорректная ссылка OpenFlux" }
        return "openflux-${reference.toByteArray(Charsets.UTF_8).sha256()}"
    }

    /**
     * Creates the per-secret cookie directory and sets the mode on it and on the Cookies parent
     * before returning the cookies.json path. openFluxVerificationProfile later lstat-checks this
     * directory and requires it to exist.
     */
    fun openFluxCookieStore(reference: String): String {
        val directory = path("OpenFlux/Cookies/${openFluxSecretName(reference)}")
        check(directory.mkdirs() || directory.isDirectory) { "Не удалось создать хранилище проверки OpenFlux" }
        Os.chmod(directory.parentFile!!.path, 448)
        Os.chmod(directory.path, 448)
        return path("OpenFlux/Cookies/${openFluxSecretName(reference)}/cookies.json").path
    }

    /**
     * Builds the fingerprint that storeOpenFluxVerificationCookies compares before and after
     * writing cookies: credential hash, directory device and inode, scope and URL, plus the stored
     * cookies already filtered to the allowed names.
     */
    @Synchronized fun openFluxVerificationProfile(reference: String, expiresAt: Long?): JSONObject {
        synchronized(openFluxUpdateLock) {
            val name = openFluxSecretName(reference)
            // expiresAt is in epoch seconds; it is compared with the current milliseconds divided
            // by 1000, and null means no expiry.
            require(expiresAt == null || expiresAt > System.currentTimeMillis() / 1000) { "Срок действия OpenFlux истёк" }
            // A missing credential throws instead of returning an empty profile.
            val credential = secretGet(name, 256 * 1024) ?: throw IllegalStateException("Подтверждение OpenFlux устарело")
            val stored = JSONObject(credential)
            require(stored.getString("reference") == reference)
            val config = stored.getString("config")
            // The config's hash must equal the reference, so a reference names exactly one config
            // text.
            require(config.toByteArray(Charsets.UTF_8).sha256() == reference)
            val profile = OpenFluxProfile(config)
            // Fails when the profile does not yield exactly one verification member.
            val verification = profile.verificationMember ?: throw IllegalStateException("Проверка Яндекса неоднозначна")
            val url = verification.getString("document_url")
            // The URL is limited to 8192 UTF-8 bytes and must also pass documentURL.
            require(url.toByteArray(Charsets.UTF_8).size <= 8192 && OpenFluxVerificationCookies.documentURL(url))
            // lstat does not follow symlinks, so a symlinked cookie directory fails the S_ISDIR
            // check. If openFluxCookieStore has not created the directory yet, lstat throws.
            val root = Os.lstat(path("OpenFlux/Cookies/$name").path)
            // The cookie directory must be owner-only
            require(OsConstants.S_ISDIR(root.st_mode) && (root.st_mode and 0x3f) == 0)
            val transport = verification.getString("transport")
            val scope = profile.cookieScope(transport)
            val storeFile = path("OpenFlux/Cookies/$name/cookies.json")
            val filtered = JSONObject()
            // Only cookies whose names are in the allowed list are copied from the stored entry
            // for this scope; cookies under other scopes are ignored.
            readOpenFluxCookieScopes(storeFile).optJSONObject(scope)?.let { scoped ->
                scoped.keys().forEach { key ->
                    if (key in OpenFluxVerificationCookies.names) filtered.put(key, scoped.getString(key))
                }
            }
            // The device:inode pair makes the fingerprint change if the cookie directory is
            // deleted and recreated between the profile and the store.
            return JSONObject()
                .put("reference", reference).put("url", url).put("scope", scope)
                .put("expiresAt", expiresAt ?: JSONObject.NULL)
                .put("credential", credential.toByteArray(Charsets.UTF_8).sha256())
                .put("directory", "${root.st_dev}:${root.st_ino}")
                .put("cookies", filtered)
        }
    }

    /**
     * Writes cookies under the profile's scope, replacing that scope's previous cookies. The final
     * rename is left to the caller's commit callback, which decides whether and when it runs.
     */
    @Synchronized fun storeOpenFluxVerificationCookies(profile: JSONObject, cookies: JSONObject, commit: (() -> Unit) -> Unit) {
        synchronized(openFluxUpdateLock) {
            OpenFluxVerificationCookies.validate(cookies, true)
            // Re-derives the current profile and compares reference, URL, scope, credential hash
            // and directory identity; a changed credential or a recreated directory throws here.
            check(openFluxVerificationMatches(profile, openFluxVerificationCurrent(profile))) { "Подтверждение OpenFlux устарело" }
            val reference = profile.getString("reference")
            val directory = path("OpenFlux/Cookies/${openFluxSecretName(reference)}")
            val target = File(directory, "cookies.json")
            // Scopes are merged into the existing file; at most 8 scopes and 1 MiB of JSON are
            // allowed after the merge.
            val scopes = readOpenFluxCookieScopes(target).put(profile.getString("scope"), cookies)
            require(scopes.length() <= 8)
            val bytes = scopes.toString().toByteArray(Charsets.UTF_8)
            require(bytes.size <= 1048576)
            // The temporary file is created in the same directory so the rename stays on one
            // filesystem and replaces the target in one step.
            val temporary = File.createTempFile(".openflux-cookies-", ".tmp", directory)
            try {
                // The mode is set before any cookie bytes are written, and the data is synced to
                // disk before the commit.
                Os.chmod(temporary.path, 384)
                FileOutputStream(temporary).use { output ->
                    output.write(bytes); output.fd.sync()
                }
                // Checked a second time just before commit, so a credential or directory change
                // during the write still aborts.
                check(openFluxVerificationMatches(profile, openFluxVerificationCurrent(profile))) { "Подтверждение OpenFlux устарело" }
                commit { Os.rename(temporary.path, target.path) }
            } finally {
                // After a successful rename the temporary path no longer exists and this delete
                // does nothing; on any failure it removes the leftover file.
                temporary.delete()
            }
        }
    }

    /**
     * Read-modify-write of one openflux credential under openFluxUpdateLock and the file's stripe.
     * update receives null when nothing is stored, and the stored reference must match the one
     * requested.
     */
    @Synchronized fun updateOpenFluxSecret(reference: String, update: (JSONObject?) -> JSONObject) {
        val name = openFluxSecretName(reference)
        synchronized(openFluxUpdateLock) {
            synchronized(fileLocks[lockIndex(path(secretPath(name)).path)]) {
                val stored = secretGet(name, 256 * 1024)
                val previous = stored?.let(::JSONObject)
                if (previous != null) require(previous.getString("reference") == reference) { "Некорректная запись OpenFlux" }
                val next = update(previous).toString()
                // Comparing serialized text skips the write when nothing changed, so the
                // ciphertext and any recorded expiry proof stay valid.
                if (stored != next) {
                    // The proof is the hash of the old ciphertext. Dropping it makes
                    // deleteExpiredOpenFluxSecret refuse until rememberExpiryCredential records
                    // the new one.
                    expiryCredentialProofs.remove(reference)
                    writeVerified(
                        secretPath(name),
                        encryptedSecret(name, next, 256 * 1024),
                        "Не удалось сохранить учётные данные OpenFlux"
                    )
                }
            }
        }
    }

    /**
     * preserving holds secret names such as openflux-<hash>, not references. Every other openflux
     * secret and cookie directory is deleted and the result is checked. Expiry proofs and registry
     * entries for references that map to removed names are dropped.
     */
    @Synchronized fun pruneOpenFluxSecrets(preserving: Set<String>): Int = synchronized(openFluxUpdateLock) {
        val stale = openFluxSecretNames().filterNot(preserving::contains)
        stale.forEach(::secretDelete)
        pruneOpenFluxCookies(preserving)
        check(openFluxSecretNames().all(preserving::contains)) { "Не удалось удалить учётные данные OpenFlux" }
        expiryCredentialProofs.keys.removeIf { openFluxSecretName(it) !in preserving }
        try {
            val registry = readExpiryRegistry()
            val owners = registry.getJSONObject("owners")
            owners.keys().asSequence().toList().forEach { owner ->
                val references = owners.getJSONObject(owner)
                references.keys().asSequence().toList().forEach { reference ->
                    if (openFluxSecretName(reference) !in preserving) references.remove(reference)
                }
                if (references.length() == 0) owners.remove(owner)
            }
            writeExpiryRegistry(registry)
        } catch (_: Throwable) { Log.w("DriftlineVPN", "Unable to compact OpenFlux expiry registry") }
        stale.size
    }

    /**
     * Removes every openflux secret and cookie directory, the expiry registry with its backup and
     * side file, all pending markers, and all in-memory expiry state.
     */
    @Synchronized fun deleteAllOpenFluxSecrets() {
        synchronized(openFluxUpdateLock) {
            openFluxSecretNames().forEach(::secretDelete)
            pruneOpenFluxCookies(emptySet())
            check(openFluxSecretNames().isEmpty()) { "Не удалось удалить учётные данные OpenFlux" }
            val registry = path(EXPIRY_REGISTRY)
            synchronized(fileLocks[lockIndex(registry.path)]) {
                AtomicFile(registry).delete()
                check(!registry.exists() && !File(registry.path + ".bak").exists() && !File(registry.path + ".new").exists()) {
                    "Не удалось удалить сроки действия OpenFlux"
                }
            }
            clearPendingExpiryOwners { true }
            failedExpiryOwners.clear()
            confirmedExpiryOwners.clear()
            expiryCredentialProofs.clear()
        }
    }

    /**
     * Removes every owner belonging to one identity, with the usual marker protocol: mark pending,
     * rewrite the registry, then clear the markers.
     */
    @Synchronized fun removeOpenFluxExpiryAuthorities(identityHash: String) {
        require(OPENFLUX_IDENTITY.matches(identityHash)) { "Некорректная подписка сроков OpenFlux" }
        synchronized(openFluxUpdateLock) {
            val prefix = "$identityHash:"
            confirmedExpiryOwners.removeIf { it.startsWith(prefix) }
            // The marker is named "<hash>:", a form OPENFLUX_PENDING_OWNER accepts. If the
            // registry write throws, the marker and the failed entry remain, and expiry deletion
            // stays blocked.
            beginExpiryUpdate(prefix)
            val registry = readExpiryRegistry()
            val owners = registry.getJSONObject("owners")
            owners.keys().asSequence().toList().filter { it.startsWith(prefix) }.forEach(owners::remove)
            writeExpiryRegistry(registry)
            clearPendingExpiryOwners { it.startsWith(prefix) }
            failedExpiryOwners.removeIf { it.startsWith(prefix) }
        }
    }

    /**
     * Replaces the authorities of one scoped owner of the form <identity>:<hash>. Owners sharing
     * the identity, and a bare owner equal to the second hash, are removed first.
     */
    @Synchronized fun updateOpenFluxExpiryAuthorities(owner: String, authorities: JSONObject?) {
        require(OPENFLUX_SCOPED_OWNER.matches(owner)) { "Некорректный владелец сроков OpenFlux" }
        synchronized(openFluxUpdateLock) {
            // Identity part of the owner including the separating colon
            val ownerPrefix = owner.substring(0, 65)
            // For an owner "aa…a:bb…b", ownerPrefix is "aa…a:" and origin is "bb…b"; "aa…a:cc…c"
            // and "bb…b" are both removed below.
            val origin = owner.substring(65)
            confirmedExpiryOwners.removeIf { it.startsWith(ownerPrefix) || it == origin }
            // The marker is written before authorities are checked, so a null or invalid argument
            // leaves this owner pending until a later successful call clears it.
            beginExpiryUpdate(owner)
            requireNotNull(authorities) { "Некорректные сроки действия OpenFlux" }
            validateExpiryAuthorities(authorities)
            val registry = readExpiryRegistry()
            val owners = registry.getJSONObject("owners")
            owners.keys().asSequence().toList().filter { it.startsWith(ownerPrefix) || it == origin }.forEach(owners::remove)
            // The authorities are copied through their text so the registry does not share the
            // caller's object; an empty object just removes the owner.
            if (authorities.length() > 0) owners.put(owner, JSONObject(authorities.toString()))
            writeExpiryRegistry(registry)
            clearPendingExpiryOwners { it.startsWith(ownerPrefix) || it == origin }
            failedExpiryOwners.removeIf { it.startsWith(ownerPrefix) || it == origin }
            // Confirmation is held only in memory, so after a restart no owner counts as confirmed
            // until this method runs again for it.
            confirmedExpiryOwners += owner
            // Records a ciphertext proof for each listed reference, which succeeds only if nothing
            // is pending or failed and all of its owners are confirmed.
            authorities.keys().forEach(::rememberExpiryCredential)
        }
    }

    /**
     * Deletes an expired credential only when every gate passes. Those gates are no failed or
     * pending expiry updates, a recorded proof, every owner holding the reference confirmed with
     * an expiry of at most expiresAt, and confirmed cache owners. Any exception yields false.
     */
    @Synchronized fun deleteExpiredOpenFluxSecret(reference: String, expiresAt: Long): Boolean {
        val name = openFluxSecretName(reference)
        synchronized(openFluxUpdateLock) {
            if (failedExpiryOwners.isNotEmpty() || reference !in expiryCredentialProofs) return false
            return try {
                if (pendingExpiryOwners().isNotEmpty()) return false
                val owners = readExpiryRegistry().getJSONObject("owners")
                if (!owners.hasConfirmedExpiryOwners(reference)) return false
                // Any owner keeping the reference without expiry or past the cutoff prevents deletion
                for (owner in owners.keys()) {
                    val authorities = owners.getJSONObject(owner)
                    // A null expiry, meaning no expiry, always blocks. An owner expiry of 1700
                    // with expiresAt 1800 allows deletion; 1900 would block it.
                    if (authorities.has(reference) && (authorities.isNull(reference) || authorities.getLong(reference) > expiresAt)) return false
                }
                if (!cacheOwnersConfirmed(reference)) return false
                val target = path(secretPath(name))
                synchronized(fileLocks[lockIndex(target.path)]) {
                    val proof = expiryCredentialProofs[reference] ?: return false
                    val ciphertext = read(secretPath(name), 8388636)
                    // The current ciphertext must still hash to the recorded proof, so a
                    // credential rewritten after confirmation is kept.
                    if (ciphertext == null || ciphertext.sha256() != proof) return false
                    val stored = secretGet(name) ?: return false
                    require(JSONObject(stored).getString("reference") == reference) { "Некорректная запись OpenFlux" }
                    expiryCredentialProofs.remove(reference)
                    AtomicFile(target).delete(); deleteOpenFluxCookies(name)
                    // Reports success only if the file, its backup and its side file are all gone.
                    !target.exists() && !File(target.path + ".bak").exists() && !File(target.path + ".new").exists()
                }
            } catch (_: Throwable) { false }
        }
    }

    /**
     * True only when at least one owner lists the reference and every such owner was confirmed in
     * this process.
     */
    private fun JSONObject.hasConfirmedExpiryOwners(reference: String): Boolean {
        val owners = keys().asSequence().filter { getJSONObject(it).has(reference) }.toList()
        return owners.isNotEmpty() && owners.all(confirmedExpiryOwners::contains)
    }

    /**
     * The old proof is removed first, so any early return or swallowed exception leaves no proof
     * at all.
     */
    private fun rememberExpiryCredential(reference: String) {
        expiryCredentialProofs.remove(reference)
        try {
            if (failedExpiryOwners.isNotEmpty() || pendingExpiryOwners().isNotEmpty()) return
            val registry = readExpiryRegistry().getJSONObject("owners")
            if (!registry.hasConfirmedExpiryOwners(reference)) return
            val name = openFluxSecretName(reference)
            synchronized(fileLocks[lockIndex(path(secretPath(name)).path)]) {
                val ciphertext = read(secretPath(name), 8388636) ?: return
                val stored = secretGet(name) ?: return
                require(JSONObject(stored).getString("reference") == reference) { "Некорректная запись OpenFlux" }
                expiryCredentialProofs[reference] = ciphertext.sha256()
            }
        } catch (_: Throwable) {}
    }

    /**
     * Collects base names, including names present only as .bak or .new, and returns them without
     * ".bin". An unreadable directory throws rather than looking empty.
     */
    private fun openFluxSecretNames(): List<String> {
        val directory = path("Secrets")
        if (!directory.exists()) return emptyList()
        val files = directory.listFiles() ?: throw IllegalStateException("Не удалось прочитать защищённое хранилище")
        return files.map { it.name.removeSuffix(".new").removeSuffix(".bak") }
            .filter { OPENFLUX_SECRET_FILE.matcher(it).matches() }
            .map { it.removeSuffix(".bin") }
            .distinct()
    }

    private fun readExpiryRegistry(): JSONObject {
        val target = path(EXPIRY_REGISTRY)
        return synchronized(fileLocks[lockIndex(target.path)]) {
            // Only a .new file with neither base nor backup means a first write that never
            // finished; this is refused rather than treated as an empty registry.
            if (!target.exists() && !File(target.path + ".bak").exists() && File(target.path + ".new").exists())
                error("Не удалось восстановить сроки действия OpenFlux")
            // With no registry on disk, a fresh schema-1 registry with no owners is returned.
            val registry = json(EXPIRY_REGISTRY) ?: return@synchronized JSONObject()
                .put("schema", 1).put("owners", JSONObject())
            require(registry.getInt("schema") == 1) { "Неизвестная версия сроков OpenFlux" }
            val owners = registry.getJSONObject("owners")
            owners.keys().asSequence().forEach { owner ->
                require(OPENFLUX_IDENTITY.matches(owner) || OPENFLUX_SCOPED_OWNER.matches(owner)) { "Некорректный владелец сроков OpenFlux" }
                validateExpiryAuthorities(owners.getJSONObject(owner))
            }
            registry
        }
    }

    private fun writeExpiryRegistry(value: JSONObject) {
        val bytes = value.toString().toByteArray(Charsets.UTF_8)
        // The registry is capped at the same 8 MiB as cache indexes.
        require(bytes.size <= MAX_CACHE_INDEX_BYTES) { "Каталог сроков OpenFlux слишком велик" }
        writeVerified(EXPIRY_REGISTRY, bytes, "Не удалось сохранить сроки действия OpenFlux")
    }

    /**
     * Any file in the pending directory that does not decode to a valid owner marker throws, so
     * callers inside try blocks treat an unknown file as blocking.
     */
    private fun pendingExpiryOwners(): Set<String> {
        val directory = path(EXPIRY_PENDING)
        if (!directory.exists()) return emptySet()
        return directory.listFiles()?.map {
            val name = it.name.removeSuffix(".new").removeSuffix(".bak")
            require(name.endsWith(".pending") && OPENFLUX_PENDING_OWNER.matches(name.removeSuffix(".pending"))) {
                "Не удалось восстановить обновления сроков OpenFlux"
            }
            name.removeSuffix(".pending")
        }?.toSet() ?: throw IllegalStateException("Не удалось прочитать обновления сроков OpenFlux")
    }

    /**
     * Marks the update both in memory and on disk; a successful update must clear both, and the
     * disk marker also survives a restart.
     */
    private fun beginExpiryUpdate(owner: String) {
        failedExpiryOwners += owner
        writeVerified("$EXPIRY_PENDING/$owner.pending", byteArrayOf(1), "Не удалось сохранить обновление сроков OpenFlux")
    }

    /**
     * Each matching marker is deleted under its own stripe and must be fully gone, or the update
     * is reported as unfinished.
     */
    private fun clearPendingExpiryOwners(predicate: (String) -> Boolean) {
        pendingExpiryOwners().filter(predicate).forEach { owner ->
            val target = path("$EXPIRY_PENDING/$owner.pending")
            synchronized(fileLocks[lockIndex(target.path)]) {
                AtomicFile(target).delete()
                check(!target.exists() && !File(target.path + ".bak").exists() && !File(target.path + ".new").exists()) {
                    "Не удалось завершить обновление сроков OpenFlux"
                }
            }
        }
    }

    private fun validateExpiryAuthorities(value: JSONObject) = value.keys().forEach { reference ->
        require(OPENFLUX_IDENTITY.matches(reference)) { "Некорректная ссылка срока OpenFlux" }
        val expiry = value.get(reference)
        // Only null or a positive Long or Int is accepted; strings, 0 and fractional numbers such
        // as 5.0 are rejected.
        require(expiry === JSONObject.NULL || ((expiry is Long || expiry is Int) && (expiry as Number).toLong() > 0)) {
            "Некорректный срок действия OpenFlux"
        }
    }

    private fun pruneOpenFluxCookies(keep: Set<String>) {
        val cookieRoot = path("OpenFlux/Cookies")
        if (!cookieRoot.exists()) return
        // The elvis applies when listFiles returns null, so an unreadable directory throws instead
        // of being skipped.
        cookieRoot.listFiles()?.filterNot { it.name in keep }?.toList()?.forEach { deleteOpenFluxCookies(it.name) }
            ?: throw IllegalStateException("Не удалось прочитать данные проверки OpenFlux")
    }

    /**
     * A missing or empty file yields no scopes. Otherwise the file must be a regular file, not a
     * symlink, of at most 1 MiB, with at most 8 scopes named in 1 to 256 UTF-8 bytes.
     */
    private fun readOpenFluxCookieScopes(file: File): JSONObject {
        if (!file.exists()) return JSONObject()
        val stat = Os.lstat(file.path)
        // Only an owner-only regular file of bounded size is accepted
        require(OsConstants.S_ISREG(stat.st_mode) && (stat.st_mode and 0x3f) == 0 && stat.st_size <= 1048576L)
        val bytes = OpenFluxVerificationCookies.boundedRead(file, 1048576)
        require(bytes.size <= 1048576)
        if (bytes.isEmpty()) return JSONObject()
        val scopes = JSONObject(String(bytes, Charsets.UTF_8))
        require(scopes.length() <= 8)
        scopes.keys().forEach { scope ->
            require(scope.toByteArray(Charsets.UTF_8).size in 1..256)
            OpenFluxVerificationCookies.validate(scopes.getJSONObject(scope), false)
        }
        return scopes
    }

    /**
     * The secret name is bound as AAD, so ciphertext moved under another name fails to open. Below
     * 64 KiB the Keystore key encrypts directly: the Keystore picks the IV, giving IV(12) +
     * ciphertext + tag(16). Larger values use the bulk layout "SSB1" + nonce(12) + ciphertext +
     * tag(16); a 65,536-byte value becomes 65,568 bytes.
     */
    private fun encryptedSecret(name: String, value: String, maximum: Int): ByteArray {
        val plaintext = value.toByteArray(Charsets.UTF_8)
        require(plaintext.size <= maximum) { "Значение защищённого хранилища слишком велико" }
        return if (plaintext.size >= BULK_MIN_BYTES) bulkSeal(name, plaintext) else keystoreOperation {
            val transform = Cipher.getInstance("AES/GCM/NoPadding")
            transform.init(Cipher.ENCRYPT_MODE, key())
            transform.updateAAD(name.toByteArray(Charsets.UTF_8))
            transform.iv + transform.doFinal(plaintext)
        }
    }

    private fun decryptSecret(name: String, bytes: ByteArray): String {
        // 28 bytes is the smallest valid sealed value: an IV and a tag around empty plaintext.
        require(bytes.size >= GCM_TAG + GCM_IV) { "Повреждено защищённое хранилище" }
        // A Keystore-sealed value whose random IV happens to begin with the header bytes fails the
        // bulk tag check and falls through to the Keystore path.
        if (bytes.size >= BULK_ENVELOPE && bytes.copyOfRange(0, BULK_HEADER.size).contentEquals(BULK_HEADER)) try {
            return bulkOpen(name, bytes).toString(Charsets.UTF_8)
        } catch (_: AEADBadTagException) { }
        return keystoreOperation {
            val transform = Cipher.getInstance("AES/GCM/NoPadding")
            transform.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(GCM_TAG_BITS, bytes.copyOfRange(0, GCM_IV)))
            transform.updateAAD(name.toByteArray(Charsets.UTF_8))
            transform.doFinal(bytes.copyOfRange(GCM_IV, bytes.size))
        }.toString(Charsets.UTF_8)
    }

    /**
     * Each seal uses a fresh random nonce from the shared SecureRandom, so no nonce is reused
     * under the bulk key.
     */
    private fun bulkSeal(name: String, plaintext: ByteArray): ByteArray {
        val nonce = ByteArray(GCM_IV); random.nextBytes(nonce)
        val transform = Cipher.getInstance("AES/GCM/NoPadding")
        transform.init(Cipher.ENCRYPT_MODE, bulkKey(), GCMParameterSpec(GCM_TAG_BITS, nonce))
        transform.updateAAD(name.toByteArray(Charsets.UTF_8))
        return BULK_HEADER + nonce + transform.doFinal(plaintext)
    }

    private fun bulkOpen(name: String, bytes: ByteArray): ByteArray {
        val transform = Cipher.getInstance("AES/GCM/NoPadding")
        transform.init(Cipher.DECRYPT_MODE, bulkKey(), GCMParameterSpec(GCM_TAG_BITS, bytes, BULK_HEADER.size, GCM_IV))
        transform.updateAAD(name.toByteArray(Charsets.UTF_8))
        return transform.doFinal(bytes, BULK_HEADER.size + GCM_IV, bytes.size - BULK_HEADER.size - GCM_IV)
    }

    /**
     * The monitor serializes threads and the file lock serializes processes. The cached key is
     * reused only while the wrapped bytes on disk are unchanged and the Keystore key generation is
     * the same.
     */
    private fun bulkKey(): SecretKey = synchronized(bulkKeyLock) {
        val lockFile = path(BULK_KEY_LOCK)
        check(lockFile.parentFile!!.mkdirs() || lockFile.parentFile!!.isDirectory)
        // The file lock serialises key creation across processes
        RandomAccessFile(lockFile, "rw").use { file ->
            file.channel.lock().use {
                // A wrapped key file over 1024 bytes counts as missing.
                val wrapped = try { readFile(path(BULK_KEY), 1024) } catch (_: IllegalArgumentException) { null }
                val current = bulkKey
                if (current != null && wrapped != null && current.first.contentEquals(wrapped) && current.third == keyGeneration) return@use current.second
                // A missing or unwrappable wrapped key is replaced by a new one, after which
                // values sealed under the previous bulk key no longer open.
                wrapped ?: return@use createBulkKey()
                val unwrapped = unwrapBulkKey(wrapped) ?: return@use createBulkKey()
                bulkKey = Triple(wrapped, unwrapped, keyGeneration)
                unwrapped
            }
        }
    }

    /**
     * Generates 32 random bytes, wraps them with the Keystore key using the key file's path as
     * AAD, and stores the wrapped bytes with fsync and read-back.
     */
    private fun createBulkKey(): SecretKey {
        val raw = ByteArray(32); random.nextBytes(raw)
        val key = SecretKeySpec(raw, "AES")
        val wrapped = keystoreOperation {
            val transform = Cipher.getInstance("AES/GCM/NoPadding")
            transform.init(Cipher.ENCRYPT_MODE, key())
            transform.updateAAD(BULK_KEY.toByteArray(Charsets.UTF_8))
            val ciphertext = transform.doFinal(raw)
            transform.iv + ciphertext
        }
        // SecretKeySpec keeps its own copy of the bytes, so zeroing the raw array does not affect
        // the returned key.
        raw.fill(0)
        writeFileVerified(path(BULK_KEY), wrapped, "Не удалось сохранить ключ защищённого хранилища")
        bulkKey = Triple(wrapped, key, keyGeneration)
        return key
    }

    private fun unwrapBulkKey(wrapped: ByteArray): SecretKey? {
        // A wrapped key is always 12 + 32 + 16 = 60 bytes; any other length is treated as unusable
        // without calling the Keystore.
        if (wrapped.size != GCM_IV + 32 + GCM_TAG) return null
        val raw = try {
            keystoreOperation {
                val transform = Cipher.getInstance("AES/GCM/NoPadding")
                transform.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(GCM_TAG_BITS, wrapped.copyOfRange(0, GCM_IV)))
                transform.updateAAD(BULK_KEY.toByteArray(Charsets.UTF_8))
                transform.doFinal(wrapped.copyOfRange(GCM_IV, wrapped.size))
            }
        } catch (_: AEADBadTagException) { return null }
        val key = SecretKeySpec(raw, "AES")
        raw.fill(0)
        return key
    }

    private fun cacheProvenancePath(cacheName: String, kind: String): String {
        // Called only to validate the name; it throws for names secretPath would reject.
        secretPath(cacheName)
        require(isSubscriptionCache(cacheName)) { "Некорректное имя кэша подписки" }
        return "OpenFlux/cache-authorities/$cacheName.$kind"
    }

    /**
     * Maps a provenance file name back to its cache; for example
     * "cache-subscription.json.index.bak" gives "cache-subscription.json", and unknown suffixes
     * give null.
     */
    private fun cacheProvenanceName(resource: String): String? {
        val normalized = resource.removeSuffix(".new").removeSuffix(".bak")
        val cacheName = when {
            normalized.endsWith(".index") -> normalized.removeSuffix(".index")
            normalized.endsWith(".pending") -> normalized.removeSuffix(".pending")
            else -> return null
        }
        return cacheName.takeIf { isSubscriptionCache(it) && Pattern.compile("[A-Za-z0-9._-]{1,180}").matcher(it).matches() }
    }

    private fun cacheProvenanceFiles(): List<File> {
        val directory = path("OpenFlux/cache-authorities")
        if (!directory.exists()) return emptyList()
        return directory.listFiles()?.toList() ?: throw IllegalStateException("Не удалось прочитать владельцев кэша подписок")
    }

    /**
     * At most 32,768 entries, each a 64-hex string, with no duplicates.
     */
    private fun cacheReferences(value: JSONArray): List<String> {
        require(value.length() <= MAX_CACHE_REFERENCES) { "Слишком много ссылок OpenFlux в кэше" }
        val references = (0 until value.length()).map { index -> value.get(index).also {
            require(it is String && OPENFLUX_IDENTITY.matches(it)) { "Некорректная ссылка OpenFlux в кэше" }
        } as String }
        require(references.toSet().size == references.size) { "Повторяющиеся ссылки OpenFlux в кэше" }
        return references.toList()
    }

    /**
     * A reference counts as free of cache owners only if no cache update is failed or pending.
     * Every subscription cache must be fully written with a readable index that lists references.
     * Any cache listing this reference needs a confirmed scoped owner ending in that cache's
     * key_sha256.
     */
    private fun cacheOwnersConfirmed(reference: String): Boolean {
        if (failedCacheUpdates.isNotEmpty()) return false
        val provenance = cacheProvenanceFiles()
        if (provenance.any { cacheProvenanceName(it.name) == null || it.name.removeSuffix(".new").removeSuffix(".bak").endsWith(".pending") })
            return false
        // All index files share one read budget
        var remaining = MAX_CACHE_INDEX_BYTES
        staleSecrets("cache-", setOf("cache-account.json")).forEach { secret ->
            require(cacheName(secret.removePrefix("cache-")) == secret) { "Неизвестный кэш подписки" }
            val target = path(secretPath(secret))
            val materialReady = synchronized(fileLocks[lockIndex(target.path)]) {
                target.isFile && !File(target.path + ".bak").exists() && !File(target.path + ".new").exists()
            }
            if (!materialReady) return false
            val provenanceResource = cacheProvenancePath(secret, "index")
            val provenanceTarget = path(provenanceResource)
            val bytes = synchronized(fileLocks[lockIndex(provenanceTarget.path)]) {
                // Each index must be complete and non-empty, and no larger than what remains of
                // the shared budget.
                check(provenanceTarget.isFile && !File(provenanceTarget.path + ".bak").exists() &&
                    !File(provenanceTarget.path + ".new").exists() && provenanceTarget.length() in 1..remaining.toLong()) {
                    "Владельцы кэша подписки не подтверждены"
                }
                read(provenanceResource, remaining) ?: throw IllegalStateException("Владельцы кэша подписки недоступны")
            }
            // For example, two indexes of 5 MiB each: the second exceeds the 3 MiB left, and the
            // check above throws.
            remaining -= bytes.size
            val index = JSONObject(String(bytes, Charsets.UTF_8))
            require(index.getInt("schema") == 1 && index.getString("cache_name") == secret &&
                OPENFLUX_IDENTITY.matches(index.getString("content_sha256")) &&
                OPENFLUX_IDENTITY.matches(index.getString("key_sha256"))) { "Некорректные владельцы кэша подписки" }
            // A cache stored without openflux_refs has unknown owners, so no reference can be
            // confirmed.
            if (index.isNull("references")) return false
            val owners = cacheReferences(index.getJSONArray("references"))
            if (reference in owners &&
                confirmedExpiryOwners.none { OPENFLUX_SCOPED_OWNER.matches(it) && it.endsWith(":${index.getString("key_sha256")}") }
            ) return false
        }
        return true
    }

    /**
     * Loads the snapshot named by an activation and accepts it only if its generation and sha256
     * match the activation and the envelope validates again.
     */
    fun loadSnapshot(activation: JSONObject): JSONObject {
        val relative = activation.getString("relativePath")
        require(Pattern.compile("Snapshots/[0-9]+-[a-f0-9]{16}\\.json").matcher(relative).matches()) { "Некорректная ссылка VPN snapshot" }
        val bytes = read(relative) ?: throw IllegalStateException("VPN snapshot недоступен")
        val envelope = JSONObject(String(bytes, Charsets.UTF_8))
        require(envelope.getLong("generation") == activation.getLong("generation") &&
            envelope.getString("sha256") == activation.getString("sha256")) { "VPN snapshot был изменён" }
        return validateEnvelope(envelope)
    }

    /**
     * Returns the settings sidecar only when its binding id is valid and its generation and sha256
     * match the activation; a missing or mismatched sidecar gives null. The sidecar is limited to
     * 1 KiB.
     */
    fun snapshotPreparation(activation: JSONObject): JSONObject? {
        val relative = activation.getString("relativePath")
        require(Pattern.compile("Snapshots/[0-9]+-[a-f0-9]{16}\\.json").matcher(relative).matches()) { "Некорректная ссылка VPN snapshot" }
        val bytes = read("$relative.settings", 1024) ?: return null
        val preparation = JSONObject(String(bytes, Charsets.UTF_8))
        if (WidgetState.validId(preparation.stringOrNull("settingsBinding")) &&
            preparation.optLong("generation") == activation.optLong("generation") &&
            preparation.optString("sha256") == activation.optString("sha256")
        ) return preparation
        return null
    }

    /**
     * Validates and stores a snapshot as Snapshots/<generation>-<first 16 digest chars>.json, for
     * example "Snapshots/12-abcdef0123456789.json". It then deletes snapshots and sidecars that
     * nothing still references.
     */
    fun activate(snapshot: String): JSONObject {
        val payloadBytes = snapshot.toByteArray(Charsets.UTF_8)
        require(payloadBytes.size in 1..(8 * 1024 * 1024)) { "Некорректный размер VPN snapshot" }
        val envelope = JSONObject(snapshot)
        val payload = validateEnvelope(envelope)
        val generation = envelope.getLong("generation")
        val digest = envelope.getString("sha256")
        val relative = "Snapshots/$generation-${digest.take(16)}.json"
        val existing = read(relative)
        if (existing != null) {
            // A generation and digest prefix already on disk must hold byte-identical content;
            // re-activating the same snapshot is allowed.
            require(existing.contentEquals(snapshot.toByteArray(Charsets.UTF_8))) { "Generation VPN snapshot уже занята" }
        }
        write(relative, snapshot.toByteArray(Charsets.UTF_8))
        // The settings sidecar is written only the first time, so re-activation keeps the binding
        // computed originally.
        if (existing == null) {
            val geo = payload.optJSONObject("geo")?.getJSONObject("geosite")
                ?.getString("relative_path")?.substringBeforeLast('/')
            jsonWriteVerified(
                "$relative.settings",
                JSONObject().put("generation", generation).put("sha256", digest)
                    .put("settingsBinding", NativeActions.runtimeSettingsBinding(application, geo))
                    .put("geoDirectory", geo ?: JSONObject.NULL)
            )
        }
        val manager = json("manager.json")
        val previousRelative = payload.optJSONObject("previous")?.stringOrNull("relative_path")
        // Snapshots still referenced anywhere must survive the cleanup below
        val active = setOfNotNull(
            relative, previousRelative,
            manager?.stringOrNull("relativePath"),
            TorsaRiaVpnService.activation?.stringOrNull("relativePath"),
            manager?.optJSONObject("manualPause")?.optJSONObject("activation")?.stringOrNull("relativePath"),
            manager?.optJSONObject("subscriptionRefreshActive")?.stringOrNull("relativePath")
        )
        val keep = active + active.map { "$it.settings" }.toSet()
        // Only names ending in .json or .settings are deleted; AtomicFile side files such as .new
        // are left alone.
        path("Snapshots").listFiles()?.filterNot { "Snapshots/${it.name}" in keep }
            ?.filter { it.name.substringAfterLast('.', "") in setOf("json", "settings") }
            ?.forEach { delete("Snapshots/${it.name}") }
        return JSONObject().put("generation", generation).put("relativePath", relative).put("sha256", digest)
    }

    /**
     * Checks the outer schema and generation, the payload hash, the inner schema and generation
     * against the outer ones, a count of 1 to 8 candidates, and then the network policy.
     */
    private fun validateEnvelope(envelope: JSONObject): JSONObject {
        require(envelope.getInt("schema") == 1 && envelope.getLong("generation") > 0) { "Неизвестная версия VPN snapshot" }
        val payload = envelope.getString("payload")
        require(payload.toByteArray(Charsets.UTF_8).sha256() == envelope.getString("sha256")) { "Контрольная сумма VPN snapshot не совпадает" }
        val value = JSONObject(payload)
        require(value.getInt("schema") == 1 && value.getLong("generation") == envelope.getLong("generation")) {
            "VPN snapshot не совпадает с envelope"
        }
        val candidates = value.getJSONArray("candidates")
        require(candidates.length() in 1..8) { "Некорректные варианты VPN snapshot" }
        NetworkAutoPolicy.validate(value)
        return value
    }

    fun scrub(message: String): String = message
        .replace(Regex("\"(auth_url|tailnet|magic_dns_suffix|routes_suffix)\"\\s*:\\s*\"[^\"]*\""), "\"$1\":\"[redacted]\"")
        .replace(Regex("\"(self_ips|subnet_routes|routes_subnets)\"\\s*:\\s*\\[[^\\]]*\\]"), "\"$1\":[\"[redacted]\"]")
        .replace(Regex("(?i)(authorization|password|token|secret|subscription[_-]?key)([\"' :\\t=]+)[^\\s,}]+"), "$1$2[redacted]")
        .replace(Regex("(?i)(https?://)[^\\s/]+:[^\\s@]+@"), "$1[redacted]@")
        .replace(Regex("(?i)(openflux|vless|vmess|trojan|ss)://[^\\s]+"), "[redacted-config]")

    fun path(relative: String): File {
        // Rejects paths over 512 characters, absolute paths, and empty, "." or ".." segments;
        // "a//b" fails because of its empty segment.
        require(relative.length <= 512 && !relative.startsWith("/") && relative.split('/').all { it.isNotEmpty() && it != "." && it != ".." }) { "Некорректный путь защищённого хранилища" }
        val candidate = File(root, relative)
        // Requiring the canonical path to equal the absolute path refuses any path whose
        // components resolve through a symlink, and the prefix check keeps results strictly inside
        // root.
        require(candidate.canonicalPath == candidate.absolutePath && candidate.canonicalPath.startsWith(root.canonicalPath + "/")) { "Некорректный путь защищённого хранилища" }
        return candidate
    }

    /**
     * Returns the existing Keystore key when there is one. Otherwise it bumps keyGeneration, which
     * invalidates the cached secret and the cached bulk key, and creates a new key. Randomized
     * encryption is required, so callers take the IV from the cipher instead of supplying one.
     */
    private fun key(): SecretKey = synchronized(keyLock) {
        val keystore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keystore.getKey(keyAlias, null) as? SecretKey)?.let { return@synchronized it }
        keyGeneration += 1
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        generator.generateKey()
    }

    /**
     * Returns null when the file key is unavailable or attributes cannot be read, which disables
     * the memo for that file.
     */
    private fun geoStamp(file: File): String? = runCatching {
        val attributes = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
        attributes.fileKey()?.let { "$it:${attributes.size()}:${attributes.lastModifiedTime().to(TimeUnit.NANOSECONDS)}" }
    }.getOrNull()

    /**
     * The sealed file goes first, then the index, then the marker; the in-memory failure entry is
     * cleared only after all three deletes were verified.
     */
    private fun deleteSubscriptionCache(cacheName: String) {
        deleteVerified(secretPath(cacheName))
        deleteVerified(cacheProvenancePath(cacheName, "index"))
        deleteVerified(cacheProvenancePath(cacheName, "pending"))
        failedCacheUpdates.remove(cacheName)
    }

    /**
     * The in-memory entry is added before the marker write, so a failed write still blocks
     * confirmation in this process.
     */
    private fun beginCacheUpdate(cacheName: String) {
        failedCacheUpdates += cacheName
        writeVerified(
            cacheProvenancePath(cacheName, "pending"), byteArrayOf(1),
            "Не удалось сохранить обновление кэша подписки"
        )
    }

    /**
     * AtomicFile removes the base file and its backup; the check also requires the .new side file
     * to be gone, or it throws.
     */
    private fun deleteVerified(relative: String) {
        val target = path(relative)
        synchronized(fileLocks[lockIndex(target.path)]) {
            AtomicFile(target).delete()
            check(!target.exists() && !File(target.path + ".bak").exists() && !File(target.path + ".new").exists()) { "Не удалось удалить данные защищённого хранилища" }
        }
    }

    /**
     * Callers must hold the path's lock stripe, or bulkKeyLock for the key file. The data is
     * synced before the rename and then read back with a limit of exactly its own length, so any
     * difference throws the given message.
     */
    private fun writeFileVerified(target: File, bytes: ByteArray, message: String) {
        check(target.parentFile!!.mkdirs() || target.parentFile!!.isDirectory)
        val atomic = AtomicFile(target)
        val output = atomic.startWrite()
        try {
            output.write(bytes)
            output.fd.sync()
            atomic.finishWrite(output)
        } catch (error: Exception) {
            atomic.failWrite(output)
            throw error
        }
        val written = readFile(target, bytes.size)
        check(written != null && written.contentEquals(bytes)) { message }
    }

    private fun writeVerified(relative: String, bytes: ByteArray, message: String) {
        val target = path(relative)
        synchronized(fileLocks[lockIndex(target.path)]) {
            writeFileVerified(target, bytes, message)
        }
    }

    /**
     * A file present only as .bak is still read, since AtomicFile.openRead restores the backup
     * first; the size is checked after opening, so the restored file is measured.
     */
    private fun readFile(target: File, maximum: Int): ByteArray? {
        if (!target.exists() && !File(target.path + ".bak").exists()) return null
        val input = AtomicFile(target).openRead()
        return input.use {
            require(target.isFile && target.length() <= maximum) { "Файл защищённого хранилища слишком велик" }
            val bytes = it.readBytes(); require(bytes.size <= maximum) { "Файл защищённого хранилища слишком велик" }
            bytes
        }
    }

    private fun readSecretValue(name: String, maximum: Int): String? =
        read(secretPath(name), maximum + SEAL_OVERHEAD)?.let { decryptSecret(name, it) }

    /**
     * Only openflux-<hash> names have cookie state; records are revoked before the directory is
     * removed recursively.
     */
    private fun deleteOpenFluxCookies(name: String) {
        if (!OPENFLUX_SECRET_NAME.matcher(name).matches()) return
        OpenFluxVerificationRecords(this).revokeSecret(name)
        val resource = "OpenFlux/Cookies/$name"
        val target = path(resource)
        if (target.exists()) check(target.deleteRecursively()) { "Не удалось удалить данные проверки OpenFlux" }
    }

    /**
     * account.json is limited to 2 MiB; every other cache name is limited to 17 MiB.
     */
    private fun cacheMaximum(name: String) =
        if (name == "account.json") 2 * 1024 * 1024 else 17 * 1024 * 1024

    /**
     * Returns base secret names, including those present only as .bak or .new, filtered by prefix
     * and keep; "cache-x.json.bin.bak" gives "cache-x.json". Files not matching the pattern are
     * ignored.
     */
    private fun staleSecrets(prefix: String, keep: Set<String>): List<String> {
        val directory = path("Secrets")
        if (!directory.exists()) return emptyList()
        val secrets = directory.listFiles() ?: throw IllegalStateException("Не удалось прочитать защищённое хранилище")
        val stableFilename = Pattern.compile("([A-Za-z0-9._-]{1,180})\\.bin(?:\\.bak|\\.new)?")
        return secrets.mapNotNull { file ->
            val matcher = stableFilename.matcher(file.name)
            if (matcher.matches()) matcher.group(1) else null
        }.filter { it.startsWith(prefix) && it !in keep }.distinct()
    }

    private fun secretPath(name: String): String {
        require(STABLE_FILENAME.matcher(name).matches()) { "Некорректный ключ защищённого хранилища" }
        return "Secrets/$name.bin"
    }

    private fun isSubscriptionCache(name: String) = name.startsWith("cache-") && name != "cache-account.json"

    /**
     * The stripe count is a power of two, so masking the hash always gives 0 to 63, even for
     * negative hashes (-1 maps to 63). Different paths may share a stripe.
     */
    private fun lockIndex(key: String) = key.hashCode() and (fileLocks.size - 1)

    private fun <T> withFileLock(relative: String, action: (File) -> T): T {
        val target = path(relative)
        return synchronized(fileLocks[lockIndex(target.path)]) { action(target) }
    }

    private fun openFluxVerificationCurrent(expected: JSONObject): JSONObject =
        openFluxVerificationProfile(
            expected.getString("reference"),
            if (expected.isNull("expiresAt")) null else expected.getLong("expiresAt")
        )

    /**
     * Cookies and expiresAt are left out of the comparison, so only the credential, the directory
     * identity, the URL and the scope decide whether a profile is stale.
     */
    private fun openFluxVerificationMatches(expected: JSONObject, current: JSONObject) =
        listOf("reference", "url", "scope", "credential", "directory").all {
            current.getString(it) == expected.getString(it)
        }

    companion object {
        private const val GCM_TAG = 16
        private const val GCM_TAG_BITS = 128
        private const val GCM_IV = 12
        private const val BULK_KEY = "Keys/bulk-v1.bin"
        private const val BULK_KEY_LOCK = "Keys/bulk-v1.lock"
        private const val BULK_MIN_BYTES = 64 * 1024
        private const val EXPIRY_REGISTRY = "OpenFlux/expiry-authorities.json"
        private const val MAX_CACHE_INDEX_BYTES = 8 * 1024 * 1024
        private const val MAX_CACHE_REFERENCES = 32_768
        private const val CACHE_PROVENANCE = "OpenFlux/cache-authorities"
        private const val EXPIRY_PENDING = "OpenFlux/expiry-pending"
        /**
         * Equals the bulk envelope: a 4-byte header, a 12-byte nonce and a 16-byte tag, 32 bytes
         * in all, which also covers the 28-byte Keystore envelope.
         */
        private const val SEAL_OVERHEAD = 32
        private val OPENFLUX_IDENTITY = Regex("[a-f0-9]{64}")
        private val OPENFLUX_SCOPED_OWNER = Regex("[a-f0-9]{64}:[a-f0-9]{64}")
        /**
         * Accepts a bare identity, an identity with a trailing colon as written by
         * removeOpenFluxExpiryAuthorities, or a full scoped owner.
         */
        private val OPENFLUX_PENDING_OWNER = Regex("[a-f0-9]{64}(?::(?:[a-f0-9]{64})?)?")
        private val STABLE_FILENAME = Pattern.compile("[A-Za-z0-9._-]{1,180}")
        private val OPENFLUX_SECRET_FILE = Pattern.compile("openflux-[a-f0-9]{64}\\.bin")
        private val OPENFLUX_SECRET_NAME = Pattern.compile("openflux-[a-f0-9]{64}")
        private val SUBSCRIPTION_CACHE = Pattern.compile("subscription-(local-)?[a-f0-9]{64}\\.json")
        private val SNAPSHOT_CACHE = Pattern.compile("subscription-cache-(main|[a-f0-9]{64})-(server|local)-[a-f0-9]{64}\\.json")
        private val BULK_HEADER = "SSB1".toByteArray(Charsets.US_ASCII)
        private val BULK_ENVELOPE = BULK_HEADER.size + GCM_IV + GCM_TAG

        private val keyLock = Any()
        private val geoLock = Any()
        /**
         * Maps a file path to "digest/stamp" for geo files already verified in this process.
         */
        private val verifiedGeo = LinkedHashMap<String, String>()
        private val fileLocks = Array(64) { Any() }
        private val openFluxUpdateLock = Any()
        /**
         * Owners whose expiry update has begun but not completed in this process; while any
         * remain, expired credentials are not deleted.
         */
        private val failedExpiryOwners = mutableSetOf<String>()
        private val confirmedExpiryOwners = mutableSetOf<String>()
        /**
         * Maps each reference to the hash of the ciphertext that was present when all of its
         * owners were confirmed.
         */
        private val expiryCredentialProofs = mutableMapOf<String, String>()
        private val failedCacheUpdates = mutableSetOf<String>()
        private val cachedSecretLock = Any()
        private val bulkKeyLock = Any()

        private val random = SecureRandom()
        private val keystoreLock = Any()
        private val keystoreRetryDelaysMs = longArrayOf(50, 100, 200, 400, 800)
        /**
         * Counts Keystore key creations in this process; it starts at 0 and only increases.
         */
        @Volatile private var keyGeneration = 0L
        /**
         * Guarded by cachedSecretLock.
         */
        private var cachedSecret: CachedSecret? = null
        /**
         * Holds the wrapped bytes, the unwrapped key and the key generation; guarded by
         * bulkKeyLock.
         */
        private var bulkKey: Triple<ByteArray, SecretKey, Long>? = null

        // Retries busy keystore operations; the lock is held only while an attempt runs
        private fun <T> keystoreOperation(action: () -> T): T {
            var attempt = 0
            while (true) {
                try {
                    return synchronized(keystoreLock) { action() }
                } catch (error: Exception) {
                    // Up to five retries after the first attempt, sleeping 50, 100, 200, 400 and
                    // 800 ms (1,550 ms in total); errors other than busy Keystore errors are
                    // rethrown at once.
                    if (attempt >= keystoreRetryDelaysMs.size || !keystoreBusy(error)) throw error
                    Thread.sleep(keystoreRetryDelaysMs[attempt])
                    attempt++
                }
            }
        }

        /**
         * Walks at most 8 levels of the cause chain. A cause counts as busy if it is a Keystore or
         * provider exception whose message contains "Too many operations", or, on Android 13 and
         * later, a platform KeyStoreException that reports a transient failure.
         */
        private fun keystoreBusy(error: Throwable): Boolean {
            var current: Throwable? = error
            var depth = 0
            while (depth < 8 && current != null) {
                if ((current is KeyStoreException || current is ProviderException ||
                        current.javaClass.name == "android.security.KeyStoreException") &&
                    current.message?.contains("Too many operations", ignoreCase = true) == true
                ) return true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    current is android.security.KeyStoreException &&
                    current.isTransientFailure
                ) return true
                current = current.cause
                depth++
            }
            return false
        }
    }
}
