/*
 * Holds one widget target: its id, title, optional icon and location, and a runnable flag.
 */
package net.torsaria.mobile

data class WidgetTarget(
    val id: String,
    val title: String,
    val icon: String?,
    val runnable: Boolean,
    val location: String?,
)
