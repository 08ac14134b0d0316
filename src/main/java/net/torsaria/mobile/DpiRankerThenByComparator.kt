/*
 * Uses the given comparator first; on a tie, it orders ascending by the pair's first value, with
 * nulls first.
 */
package net.torsaria.mobile

class DpiRankerThenByComparator<T>(private val thenBy: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T?, o2: T?): Int = thenBy.compare(o1, o2).takeIf { it != 0 } ?: compareValues((o1 as Pair<*, *>).first as Comparable<*>?, (o2 as Pair<*, *>).first as Comparable<*>?)
}
