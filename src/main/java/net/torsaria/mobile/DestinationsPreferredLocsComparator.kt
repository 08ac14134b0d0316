/*
 * Wraps another comparator and, when it reports a tie, orders both values as Long location ids by
 * their index in preferredLocs.
 */
package net.torsaria.mobile

import java.util.Comparator

private class DestinationsPreferredLocsComparator<T>(
    private val comparator: Comparator<T>,
    private val preferredLocs: List<Long>,
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        val value =
            this.comparator.compare(a, b)

        // With preferredLocs [5, 3] and a tie here, 5 ranks 0, 3 ranks 1 and 9 ranks
        // Int.MAX_VALUE, so it sorts last.
        if (value != 0) {
            return value
        }

        // Locations missing from the preferred list go last.
        return (
            preferredLocs.indexOf((a as Long)).takeIf { it >= 0 } ?: Int.MAX_VALUE
        ).compareTo(
            preferredLocs.indexOf((b as Long)).takeIf { it >= 0 } ?: Int.MAX_VALUE,
        )
    }
}
