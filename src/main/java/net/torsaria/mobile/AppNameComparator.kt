/*
 * Sorts JSON app entries by name, ignoring case; an entry without a name throws.
 */
package net.torsaria.mobile

import org.json.JSONObject

class AppNameComparator : Comparator<JSONObject> {
    override fun compare(o1: JSONObject, o2: JSONObject): Int =
        compareValuesBy(o1, o2) { it.getString("name").lowercase() }
}
