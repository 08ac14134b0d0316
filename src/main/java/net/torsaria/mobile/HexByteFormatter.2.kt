package net.torsaria.mobile

/**
 * Negative bytes format as two's complement, so -1 gives "ff" and 10 gives "0a".
 */
internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence =
        "%02x".format(byte)
}
