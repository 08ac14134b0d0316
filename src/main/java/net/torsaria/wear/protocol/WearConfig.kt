/*
 * Holds one config entry sent over the watch link. parse builds it from a JSON object, rejecting
 * entries without a valid id and normalizing the other fields. json writes it back in a form parse
 * reads again.
 */
package net.torsaria.wear.protocol

import org.json.JSONObject

import java.util.Locale

data class WearConfig internal constructor(
    val id: String,
    val title: String,
    val location: String?,
    val runnable: Boolean,
    val online: Boolean?,
    val expiresAt: Long?,
    val listed: Boolean = true,
) {
    /**
     * Null optional fields are omitted, and listed is written only when false, since parse treats
     * a missing listed as true.
     */
    fun json(): JSONObject = with(WearLink) {
        JSONObject()
            .put("id", id)
            .put("title", title)
            .put("runnable", runnable)
            .putOptional("location", location)
            .putOptional("online", online)
            .putOptional("expiresAt", expiresAt)
            .apply { if (!listed) put("listed", false) }
    }

    // Country code mapped to its pair of regional indicator symbols.
    val flag: String? get() = location?.takeIf(WearLink::validCountry)?.toCharArray()?.joinToString(separator = "") {
        // For example, 'D' is 3 past 'A', giving U+1F1E9; a location that fails the two-letter
        // check gives a null flag.
        Character.toChars(0x1F1E6 + it.code - 'A'.code).concatToString()
    }

    companion object {
        fun parse(obj: JSONObject?): WearConfig? = with(WearLink) {
            // The id must be 64 lowercase hex characters. Location is uppercased before it is
            // checked, so "de" becomes "DE". A non-positive expiry becomes null, and a missing
            // runnable becomes false.
            val id = obj?.string("id")?.takeIf(WearLink::validConfigId) ?: return null
            WearConfig(
                id = id,
                title = text(obj.string("title"), MAX_TITLE_CHARACTERS) ?: "TorsaRia VPN",
                location = obj.string("location")?.uppercase(Locale.ROOT)?.takeIf(WearLink::validCountry),
                runnable = obj.bool("runnable") ?: false,
                online = obj.bool("online"),
                expiresAt = obj.long("expiresAt")?.takeIf { it > 0 },
                listed = obj.bool("listed") != false,
            )
        }
    }
}
