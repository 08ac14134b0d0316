/*
 * Formats one evidence entry as service#index:stage/category/status/ms.
 */
package net.torsaria.mobile

import org.json.JSONArray

class ProbeEvidenceFormatter(private val list: JSONArray) : (Int) -> CharSequence {
    override fun invoke(index: Int): CharSequence {
        val item = list.getJSONObject(index)
        return "${item.optString("service")}#${item.optInt("index")}:${item.optString("stage")}/${item.optString("category")}/${item.optInt("http_status")}/${item.optLong("elapsed_ms")}ms"
    }
}
