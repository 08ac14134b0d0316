package net.torsaria.mobile

object HexByteFormatter : (Byte) -> CharSequence {
    /**
     * Negative bytes also give two lowercase digits, for example -1 gives "ff".
     */
    override fun invoke(value: Byte): CharSequence = "%02x".format(value)
}
