/*
 * Formats one byte as two lowercase hex digits; for example, -1 becomes ff.
 */
package net.torsaria.mobile

internal object VerifiedHexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence =
        "%02x".format(byte)
}
