/*
 * Case-sensitive test for whether a value starts with identityPrefix.
 */
package net.torsaria.mobile

internal class RemovePrefixMatch3(private val identityPrefix: String) : (String) -> Boolean {
    override fun invoke(value: String): Boolean = value.startsWith(identityPrefix)
}
