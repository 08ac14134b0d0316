/*
 * Formats a strategy as id:digest.
 */
package net.torsaria.mobile

object SignatureFormatter : (DpiStrategy) -> CharSequence {
    override fun invoke(strategy: DpiStrategy): CharSequence = "${strategy.id}:${strategy.digest}"
}
