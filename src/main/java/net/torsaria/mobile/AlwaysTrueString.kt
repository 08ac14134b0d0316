/*
 * A string predicate that accepts every input, whatever its content.
 */
package net.torsaria.mobile

internal object AlwaysTrueString : (String) -> Boolean {
    override fun invoke(value: String): Boolean = true
}
