/*
 * Holds a balancer server's optional icon and required title for widget display.
 */
package net.torsaria.mobile

data class WidgetBalancerServer(
  val icon: String?,
  val title: String
)
