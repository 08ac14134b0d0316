/*
 * Accepts an owner name when its owners entry has the reference key; a missing entry throws.
 */
package net.torsaria.mobile

import org.json.JSONObject

internal class HasReferenceMatcher(private val owners: JSONObject, private val reference: String) : (String) -> Boolean {
    override fun invoke(value: String): Boolean = owners.getJSONObject(value).has(reference)
}
