/*
 * Describes one DPI service for DpiRouting: its domain lists, probes, and the voice UDP ports and
 * app packages used to build routing rules.
 */
package net.torsaria.mobile

import org.json.JSONArray

class DpiServiceDef(
    val key: String,
    val name: String,
    val suffixes: List<String>,
    val exact: List<String>,
    val probes: JSONArray,
    /** Голосовые UDP-диапазоны портов сервиса. Пустой список — голоса нет,
     *  SOCKS-outbound сервиса только TCP. */
    val voicePorts: List<IntRange>,
    val voicePackages: List<String>,
    val digest: String = "builtin",
    val custom: Boolean = false,
) {
    val hasVoice: Boolean get() = voicePorts.isNotEmpty() && voicePackages.isNotEmpty()

    /**
     * Each range becomes a pair, for example 3478..3481 gives [3478, 3481].
     */
    fun voicePortsJson(): JSONArray =
        JSONArray(voicePorts.map { range -> JSONArray(listOf(range.first, range.last)) })
}
