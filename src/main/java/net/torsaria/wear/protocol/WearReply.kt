package net.torsaria.wear.protocol

import net.torsaria.wear.protocol.WearLink.putOptional
import net.torsaria.wear.protocol.WearLink.string
import org.json.JSONObject

/**
 * The phone's answer, correlated with the request by id. `refused` is a phone decision, as opposed to
 * `accepted`, which means the phone took the request on.
 */
data class WearReply(
    val requestId: String,
    val outcome: Outcome,
    /** One short phone-authored reason. */
    val message: String?,
    /** May be absent when it had to be dropped to keep the reply encodable (see [encode]). */
    val snapshot: WearSnapshot?,
    /** Connection details, when present. */
    val check: WearConnectionCheck?,
) {
    enum class Outcome(val wire: String) {
        /** Answered directly. */
        COMPLETED("completed"),

        /** Taken on by the phone. */
        ACCEPTED("accepted"),

        /** Refused by the phone. */
        REFUSED("refused"),
    }

    /**
     * Only a WearLinkException triggers the retry. The second attempt still carries message and
     * check, so if it fails too, that exception reaches the caller.
     */
    fun encode(): ByteArray =
        try {
            WearLink.encode(encodeBody(this, withSnapshot = true))
        } catch (_: WearLinkException) {
            // The encoding was rejected with the snapshot; retry without it.
            WearLink.encode(encodeBody(this, withSnapshot = false))
        }

    companion object {
        private fun encodeBody(
            reply: WearReply,
            withSnapshot: Boolean,
        ): JSONObject =
            JSONObject()
                .put("requestId", reply.requestId)
                .put("outcome", reply.outcome.wire)
                .apply {
                    putOptional("message", reply.message)
                    // The snapshot is the only field the retry leaves out.
                    if (withSnapshot) putOptional("snapshot", reply.snapshot?.json())
                    putOptional("check", reply.check?.json())
                }

        /**
         * A missing or unknown outcome throws UNSUPPORTED_SCHEMA. A missing requestId decodes as
         * an empty string instead of failing, and it is not checked with validRequestId here.
         */
        fun decode(bytes: ByteArray?): WearReply {
            val json = WearLink.decode(bytes)
            val outcome =
                Outcome.entries.find { it.wire == json.string("outcome") }
                    ?: throw WearLinkException(WearLinkException.Kind.UNSUPPORTED_SCHEMA)
            return WearReply(
                requestId = json.string("requestId") ?: "",
                outcome = outcome,
                message = WearLink.text(json.string("message"), WearLink.MAX_MESSAGE_CHARACTERS),
                snapshot = WearSnapshot.parse(json.optJSONObject("snapshot")),
                check = WearConnectionCheck.parse(json.optJSONObject("check")),
            )
        }
    }
}
