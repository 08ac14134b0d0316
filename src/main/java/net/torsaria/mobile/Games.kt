package net.torsaria.mobile

import android.content.Context
import org.json.JSONObject

object Games {
    // Установленные игры (RuApps.games), кроме исключений правила; при любой ошибке — пустой список.
    fun bypass(context: Context, rule: JSONObject): List<String> = runCatching {
        val except = rule.optJSONArray("except")?.strings().orEmpty().toHashSet()
        RuApps.games(context).filter { it !in except }
    }.getOrDefault(emptyList())
}
