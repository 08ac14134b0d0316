/*
 * Orders pairs by their comparable second value, largest first, with nulls last.
 */
package net.torsaria.mobile

class DpiRankerSimilarHashComparator<T> : Comparator<T> {
    override fun compare(o1: T?, o2: T?): Int = compareValues((o2 as Pair<*, *>).second as Comparable<*>?, (o1 as Pair<*, *>).second as Comparable<*>?)
}
