/*
 * Orders values cast to DynamicConfigController.Destination by their nullable reachable flag.
 * Destinations in the same group compare as 0, which leaves their order to a wrapping comparator
 * or to a stable sort.
 */
package net.torsaria.mobile

import java.util.Comparator

// Reachable destinations first, then unknown ones, then unreachable ones.
private class DestinationsSortedByComparator<T>(
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int =
        (
            when ((a as DynamicConfigController.Destination).reachable) {
                true -> 0
                null -> 1
                false -> 2
            }
        ).compareTo(
            when ((b as DynamicConfigController.Destination).reachable) {
                true -> 0
                null -> 1
                false -> 2
            },
        )
}
