/*
 * Formats a byte as two lowercase hex digits, so -1 becomes ff.
 */
package net.torsaria.mobile

object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = "%02x".format(value)
}
