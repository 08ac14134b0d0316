/*
 * A predicate that is true for any value other than protectedNet, including null.
 */
package net.torsaria.mobile

class DpiRankerVictimNotEqual(private val protectedNet: String) : (String?) -> Boolean {
    override fun invoke(value: String?): Boolean = value != protectedNet
}
