/*
 * Orders variant objects by the index of their DynamicConfigController.canonicalVariantId in
 * preferredVars. Ids missing from the list rank Int.MAX_VALUE, so they sort after every listed id
 * and tie with each other.
 */
package net.torsaria.mobile

import org.json.JSONObject
import java.util.Comparator

private class RecoverPreferredVariantComparator(
    private val preferredVars: List<String>,
) : Comparator<JSONObject> {
    override fun compare(
        a: JSONObject,
        b: JSONObject,
    ): Int {
        val aRank =
            preferredVars.indexOf(
                DynamicConfigController.canonicalVariantId(a),
            ).takeIf { it >= 0 } ?: Int.MAX_VALUE

        val bRank =
            preferredVars.indexOf(
                DynamicConfigController.canonicalVariantId(b),
            ).takeIf { it >= 0 } ?: Int.MAX_VALUE

        return aRank.compareTo(bRank)
    }
}
