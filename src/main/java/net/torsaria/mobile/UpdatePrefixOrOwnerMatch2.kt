/*
 * True for values with the identityPrefix prefix, or for the exact legacyOwner string.
 */
package net.torsaria.mobile

internal class UpdatePrefixOrOwnerMatch2(private val identityPrefix: String, private val legacyOwner: String) : (String) -> Boolean {
    override fun invoke(value: String): Boolean = value.startsWith(identityPrefix) || value == legacyOwner
}
