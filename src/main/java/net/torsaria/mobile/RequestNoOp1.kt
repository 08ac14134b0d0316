/*
 * A callback that does nothing when invoked, for calls that require one.
 */
package net.torsaria.mobile

private object RequestNoOp1 :
    () -> Unit {
    override fun invoke() {
    }
}
