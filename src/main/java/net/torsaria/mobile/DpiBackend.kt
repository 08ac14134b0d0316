package net.torsaria.mobile

import android.content.ServiceConnection
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

// One backend slot: a port with the credential it accepts, or, when directFrom
// is set, a direct range for a generation.
class DpiBackend(val slot: Int, val port: Int, val user: String, val password: String, val strategy: String, val digest: String, val connection: ServiceConnection?, val dead: AtomicBoolean, val died: CountDownLatch, val directFrom: Int = 0, val directTo: Int = 0, val generation: Long = 0, val ipv4Only: Boolean = false) {
    fun json(): JSONObject {
        // A directFrom of 0 selects the port form, so a direct range cannot start at 0.
        if (directFrom != 0) {
            val range = JSONObject().put("direct_from", directFrom).put("direct_to", directTo).put("generation", generation)
            if (ipv4Only) range.put("ipv4_only", true)
            return range
        }
        // The credential is written as plain JSON fields.
        return JSONObject().put("port", port).put("user", user).put("password", password)
    }
    /**
     * A strategy with the same id but a different digest counts as not running, and so does a dead
     * backend.
     */
    fun runs(strategy: DpiStrategy) = this.strategy == strategy.id && digest == strategy.digest && !dead.get()
}
