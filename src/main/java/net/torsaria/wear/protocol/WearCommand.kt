/*
 * Lists the request commands, each with its wire string and whether it changes state; of maps a
 * wire string back, or gives null.
 */
package net.torsaria.wear.protocol

enum class WearCommand(
    val wire: String,
    val mutating: Boolean,
) {
    STATUS("status", false),
    CONNECT("connect", true),
    DISCONNECT("disconnect", true),
    SWITCH_CONFIG("switchConfig", true),
    RECONNECT("reconnect", true),
    CHECK_CONNECTION("checkConnection", false);

    companion object {
        fun of(value: String?): WearCommand? = entries.firstOrNull { it.wire == value }
    }
}
