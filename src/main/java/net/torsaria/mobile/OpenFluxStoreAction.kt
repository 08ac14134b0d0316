/*
 * Turns the supplied arguments into the config to store for an OpenFlux profile. When hasMax is
 * set, a token missing from the arguments is taken from the existing config. That token is
 * required unless optional is true, and it must be 1 to 16384 UTF-8 bytes with no NUL.
 */
package net.torsaria.mobile

import org.json.JSONObject

class OpenFluxStoreAction(
    private val args: JSONObject,
    private val profile: OpenFluxProfile,
) : (JSONObject?) -> JSONObject {
    override fun invoke(existing: JSONObject?): JSONObject {
        // Copying through toString leaves args unmodified when the token is put.
        val config = JSONObject(args.toString())
        val token = config.stringOrNull("token") ?: existing?.stringOrNull("token")
        if (profile.hasMax) {
            if (token == null && !config.optBoolean("optional", false)) {
                throw AndroidCoreCommands.OpenFluxStoreFailure("missing_max_token")
            }
            if (token != null) {
                val size = token.toByteArray(Charsets.UTF_8).size
                if (
                    size !in 1..16_384 ||
                    token.any { it == '\u0000' }
                ) {
                    throw AndroidCoreCommands.OpenFluxStoreFailure("invalid_config")
                }
                config.put("token", token)
            }
        }
        return config
    }
}
