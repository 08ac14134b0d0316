/*
 * Wraps another comparator and breaks its ties by comparing both values as Long ids, so only equal
 * ids stay tied.
 */
package net.torsaria.mobile

import java.util.Comparator

private class DestinationsIdComparator<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        val value =
            this.comparator.compare(a, b)

        if (value != 0) {
            return value
        }

        return (a as Long).compareTo(b as Long)
    }
}
