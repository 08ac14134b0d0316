/*
 * Renders an Art into an ARGB_8888 bitmap with one pixel per grid cell, using size for both width
 * and height.
 */
package net.torsaria.mobile

import android.graphics.Bitmap
import net.torsaria.mobile.RetroPixelArt.Art

object RetroPixelBitmaps {
    fun bitmap(art: Art): Bitmap {
        val pixels = IntArray(art.size * art.size)
        for (y in art.rows.indices) {
            val row = art.rows[y]
            for (x in row.indices) {
                val ch = row[x]
                // Letters index the palette: 'a'..'z' -> 0..25, 'A'..'Z' -> 26..51; anything else stays transparent
                val color = when (ch) {
                    in 'a'..'z' -> ch - 'a'
                    in 'A'..'Z' -> ch - 'A' + 26
                    else -> -1
                }
                // Skipped cells keep the array's default 0, which is fully transparent. A matched
                // cell gets alpha 0xff ORed over the palette's RGB, so the palette value 0 becomes
                // opaque black.
                if (color in art.palette.indices) {
                    pixels[y * art.size + x] = 0xff shl 24 or art.palette[color]
                }
            }
        }
        return Bitmap.createBitmap(pixels, art.size, art.size, Bitmap.Config.ARGB_8888)
    }
}
