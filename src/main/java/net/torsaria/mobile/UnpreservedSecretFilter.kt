/*
 * Accepts a value whose openFluxSecretName result from the store is not in preserving.
 */
package net.torsaria.mobile

internal class UnpreservedSecretFilter(private val preserving: Set<String>, private val store: PrivateStore) : (String) -> Boolean {
    override fun invoke(value: String): Boolean = store.openFluxSecretName(value) !in preserving
}
