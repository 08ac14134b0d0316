/*
 * Matches map entries whose stored time is at or before now.
 */
package net.torsaria.mobile

private class ProfileCoolingDownPredicate(
    private val now: Long,
) : (Map.Entry<String, Long>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, Long>) =
        now >= entry.value
}
