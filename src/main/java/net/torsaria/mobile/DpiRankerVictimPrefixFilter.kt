/*
 * True when protectedNet is null; otherwise true when the value lacks the "protectedNet:" prefix.
 */
package net.torsaria.mobile

class DpiRankerVictimPrefixFilter(private val protectedNet: String?) : (String?) -> Boolean {
    /**
     * The value must be non-null whenever protectedNet is set.
     */
    override fun invoke(value: String?): Boolean = protectedNet == null || !value!!.startsWith("$protectedNet:")
}
