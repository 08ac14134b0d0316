/*
 * Tracks one pending verification at a time in a private store. `prepare` saves a request secret
 * and a head file that points at its id. `result` attaches validated cookies, and `consume`
 * returns the request and the cookies, then deletes both. Every public method runs inside
 * `locked`, so reads of the head and secret writes cannot interleave across threads or processes.
 * `load` accepts a record only while it is current and live, which ages out pending checks after
 * ten minutes.
 */
package net.torsaria.mobile

import android.os.SystemClock
import android.system.Os
import java.io.RandomAccessFile
import java.util.UUID
import org.json.JSONObject

internal class OpenFluxVerificationRecords(private val store: PrivateStore) {
    private fun head() = store.json("OpenFlux/Verification/current.json")
    /**
     * Both clocks must show an age within [0, lifetimeMillis]. A missing "elapsed" defaults to
     * -lifetime, which gives an age of about elapsedRealtime + 600000, so the record is rejected.
     * "expiresAt" is compared in seconds. For example, a record created 300000 ms ago passes
     * unless its profile has expired.
     */
    private fun live(record: JSONObject, lifetimeMillis: Long = 600_000): Boolean {
        val age = SystemClock.elapsedRealtime() - record.optLong("elapsed", -lifetimeMillis)
        val wallClockAge = System.currentTimeMillis() - record.optLong("created", 0)
        if (age !in 0..lifetimeMillis || wallClockAge !in 0..lifetimeMillis) return false
        val profile = record.optJSONObject("profile") ?: return false
        return profile.isNull("expiresAt") || profile.optLong("expiresAt") > System.currentTimeMillis() / 1_000
    }

    private fun load(id: String): JSONObject? {
        val head = head()
        // Any id other than the one named by the head file reads as absent, even if its secret
        // still exists.
        if (head?.optString("id") != id) return null
        val record = JSONObject(store.secretGet(name(id, "request"), 1_048_576) ?: return null)
        return record.takeIf(::live)
    }

    // Serializes access within the process and across processes through an exclusive file lock.
    private fun <T> locked(block: () -> T): T = synchronized(store) {
        synchronized(lock) {
            val directory = store.path("OpenFlux/Verification")
            check(directory.mkdirs() || directory.isDirectory)
            Os.chmod(directory.path, 448)
            RandomAccessFile(store.path("OpenFlux/Verification/lock"), "rw").use {
                Os.chmod(store.path("OpenFlux/Verification/lock").path, 384)
                // The file lock is released before the file is closed, because the return leaves
                // through both `use` blocks.
                it.channel.lock().use { return block() }
            }
        }
    }

    private fun name(id: String, suffix: String): String {
        // Rejects anything other than 36 lowercase hex or dash characters before the id becomes
        // part of a secret name.
        require(idPattern.matches(id))
        return "ofverify-$id-$suffix"
    }

    private fun remove(id: String) {
        store.secretDelete(name(id, "request"))
        store.secretDelete(name(id, "result"))
        val head = head()
        if (head?.optString("id") == id) store.delete("OpenFlux/Verification/current.json")
    }

    fun prepare(profile: JSONObject, revision: Long, owner: String): String = locked {
        head()?.optString("id")?.let { previous ->
            val existing = load(previous)
            // The same owner with a live check is refused. An expired check, or one belonging to
            // another owner, is removed and replaced.
            if (existing != null && existing.optString("owner") == owner) error("Завершите предыдущую проверку Яндекса")
            remove(previous)
        }
        val id = UUID.randomUUID().toString()
        val request = JSONObject().put("profile", profile).put("revision", revision)
            .put("owner", owner).put("created", System.currentTimeMillis())
            .put("elapsed", SystemClock.elapsedRealtime())
        store.secretSet(name(id, "request"), request.toString(), 1_048_576)
        // The reference is kept in the head so that `revokeSecret` can match against it without
        // reading the secret.
        val head = JSONObject().put("id", id).put("reference", profile.getString("reference"))
        store.jsonWriteVerified("OpenFlux/Verification/current.json", head)
        Os.chmod(store.path("OpenFlux/Verification/current.json").path, 384)
        id
    }

    fun request(id: String): JSONObject? = locked { load(id) }

    fun result(id: String, cookies: JSONObject) {
        locked {
            if (load(id) == null) error("Проверка Яндекса отменена")
            OpenFluxVerificationCookies.validate(cookies, true)
            val record = JSONObject().put("cookies", cookies)
                .put("created", System.currentTimeMillis()).put("elapsed", SystemClock.elapsedRealtime())
            store.secretSet(name(id, "result"), record.toString(), 1_048_576)
        }
    }

    fun consume(id: String, owner: String): Pair<JSONObject, JSONObject> = locked {
        try {
            val request = load(id) ?: error("Проверка Яндекса устарела")
            check(request.getString("owner") == owner)
            val result = JSONObject(store.secretGet(name(id, "result"), 1_048_576) ?: error("Проверка Яндекса не завершена"))
            val freshRequest = SystemClock.elapsedRealtime() - result.getLong("elapsed")
            // The result must be at most 60 s old on both clocks, which is stricter than the
            // ten-minute request lifetime.
            check(freshRequest in 0..60_000)
            val freshResult = System.currentTimeMillis() - result.getLong("created")
            check(freshResult in 0..60_000)
            Pair(request, result.getJSONObject("cookies"))
        } finally { remove(id) }
    }

    fun discard(id: String) = locked { remove(id) }

    fun revokeSecret(secretName: String): Unit? = locked {
        val head = head() ?: return@locked null
        // A secret name matches only as "openflux-" followed by sha256 of the stored reference.
        // The method returns null when no check is pending.
        val sha = sha256(head.getString("reference").toByteArray(Charsets.UTF_8))
        if (secretName == "openflux-" + sha) remove(head.getString("id"))
        Unit
    }

    companion object {
        /**
         * Shared by every instance; `synchronized(store)` alone covers only callers that use the
         * same store object.
         */
        private val lock = Any()
        private val idPattern = Regex("[a-f0-9-]{36}")
    }
}
