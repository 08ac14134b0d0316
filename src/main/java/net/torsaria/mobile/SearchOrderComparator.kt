package net.torsaria.mobile

// Entries that are already running sort first.
class SearchOrderComparator<T>(private val running: Set<String>) : Comparator<String> {
    /**
     * false sorts before true, so names in running come first.
     */
    override fun compare(o1: String?, o2: String?): Int = compareValues(o1 !in running, o2 !in running)
}
