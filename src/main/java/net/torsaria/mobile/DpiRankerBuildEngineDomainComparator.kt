/*
 * Orders pairs by a Double first value, largest first, with nulls last.
 */
package net.torsaria.mobile

class DpiRankerBuildEngineDomainComparator<T> : Comparator<T> {
    override fun compare(o1: T?, o2: T?): Int = compareValues((o2 as Pair<*, *>).first as Double?, (o1 as Pair<*, *>).first as Double?)
}
