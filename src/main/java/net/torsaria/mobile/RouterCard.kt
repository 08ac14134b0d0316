/*
 * Display data for the single router widget card.
 */
package net.torsaria.mobile

data class RouterCard(
    val router: RemoteRouter?,
    val title: String,
    val status: String,
    val turnOn: Boolean?,
    val busy: Boolean,
    val active: Boolean
)
