/*
 * Lets installed apps be grouped by uid with Kotlin Grouping operations such as eachCount or fold.
 */
package net.torsaria.mobile

import android.content.pm.ApplicationInfo

class AppUidGrouping(private val source: Iterable<ApplicationInfo>) : Grouping<ApplicationInfo, Int> {
    override fun sourceIterator(): Iterator<ApplicationInfo> = source.iterator()

    override fun keyOf(element: ApplicationInfo): Int = element.uid
}
