/*
 * Holds fixed pixel-art images as text grids that RetroPixelBitmaps turns into bitmaps and
 * RetroWidgets picks between by theme and connection phase. Each row string is one line of pixels.
 * A letter selects a color from that image's own palette, so the same letter can mean different
 * colors in different images. Any other character, such as '.', is left transparent. Palette entry
 * 0 is 0, which the bitmap code turns into opaque black, so 'a' draws the outline.
 */
package net.torsaria.mobile

object RetroPixelArt {
    /**
     * Art is treated as square: size is the row count and is also used as the width, so every row
     * must be exactly rows.size characters long. For a 32-row image that means 32-character rows;
     * a longer row writes into the following row's pixels in the bitmap, and a shorter one leaves
     * its tail transparent. Palette values are RGB without alpha, and the bitmap code adds full
     * alpha. A letter past the palette's last index is drawn transparent, so adding a letter needs
     * a new palette entry.
     */
    class Art(val palette: IntArray, val rows: Array<String>) { val size: Int get() = rows.size }

    /**
     * A 32 by 32 image with nine palette entries, letters 'a' to 'i'. RetroWidgets.icon shows it
     * whenever the pumpkin look is off. The blank rows and the dot margins around the disc keep it
     * away from the edges.
     */
    val globe = Art(
        intArrayOf(0, 0x7BB8FF, 0xE2F0FF, 0x2F86EE, 0x0A5BD0, 0xFFFFFF, 0x379A, 0x1C5C, 0x4A90E8),
        arrayOf(
            "................................",
            "................................",
            "................................",
            "...........aaaaaaaaaa...........",
            ".........aabccbbbdccdaa.........",
            "........abbbcbbbdddceeea........",
            "......aabfbbcbbbbddcdeeeaa......",
            "......abffbcbbbbddddcdeega......",
            ".....abbffbcbbbbbdddceeeega.....",
            "....abbbbbbcbbbbddddceeeggha....",
            "....acccccccccccccccccciiiia....",
            "...abbbbbbcbbbddddddeceegghha...",
            "...abbbbbbcbbdbddddeeceggggha...",
            "...adbbbbbcbddddddeeeigggghha...",
            "...abbbbbbcdbddddedeeiegghhha...",
            "...adbdbddcdddddeeeeeigghhhha...",
            "...addbdddcddddedeeeeiggghhha...",
            "...addddddcdddeeeeeegigghhhha...",
            "...addddddcddeeeeeeggighhhhha...",
            "...aedededceeeeegegggihhhhhha...",
            "...aeededeceeeeeeggggihhhhhha...",
            "....aicccciiiiiiiiiiiiiiiiia....",
            "....ageeeeeiegggggghihhhhhha....",
            ".....agggggigggghhhhihhhhha.....",
            "......aggggiggghhhhhihhhha......",
            "......aahghgihhhhhhihhhhaa......",
            "........ahhhihhhhhhihhha........",
            ".........aahiihhhhiihaa.........",
            "...........aaaaaaaaaa...........",
            "................................",
            "................................",
            "................................"
        )
    )

    /**
     * A 16 by 16 globe used by RetroWidgets.titleIcon. Its palette holds the same nine values as
     * globe's but in a different order, so a letter here does not map to the same color as in the
     * large image.
     */
    val globeSmall = Art(
        intArrayOf(0, 0xE2F0FF, 0x7BB8FF, 0xFFFFFF, 0x2F86EE, 0x0A5BD0, 0x4A90E8, 0x379A, 0x1C5C),
        arrayOf(
            "................",
            ".....aaaaaa.....",
            "....abbccbba....",
            "...adbcceebfa...",
            "..accbcccebffa..",
            ".abbbbbbbbbggga.",
            ".acccbceefbfhia.",
            ".aecebeeffghiia.",
            ".aeeebefffghhia.",
            ".afefbfffhghiia.",
            ".abbbbgggggggga.",
            "..afhghhiigiia..",
            "...ahghiiigia...",
            "....aggiigga....",
            ".....aaaaaa.....",
            "................"
        )
    )

    /**
     * A 32 by 32 image with ten palette entries, letters 'a' to 'j'. While the pumpkin look is on,
     * it replaces both the globe icon and the mascot, because RetroWidgets.surfik checks
     * look.pumpkin before the phase.
     */
    val pumpkin = Art(
        intArrayOf(0, 0x6CB33F, 0x3A8A2E, 0xFFB64D, 0xF7901E, 0xB24A00, 0xDE6A00, 0x7A2E00, 0xFFF6C2, 0xFFD447),
        arrayOf(
            "................................",
            ".................aa.............",
            "................abca............",
            "...............abca.............",
            "..............abca..............",
            "..............abca..............",
            "............aa.aa.aa............",
            ".........aaada....aeaaa.........",
            ".......aafddfdaaaadfeefaa.......",
            "......adfdddfdddddefeeghga......",
            ".....adfdddfdddddddefeeghga.....",
            "....adfddddfddddddeefeggghfa....",
            "...addfddddfdddddddefeegghffa...",
            "...addfddddfddddedeefeggghffa...",
            "..addfddddiidddddeeiigeggfhffa..",
            "..addfdddiiiddedeeiiihggffhfha..",
            "..addfdddiiidddeeeiiihgggfhhfa..",
            ".aeddfddddjjjeeeeegjjjggffhhhha.",
            ".adedfdddejjjeeeeeejjjgfffhhfha.",
            ".aeeefedeejjjeeegggjjjffffhhhha.",
            "..aeefeeeefjjeegggggjjfffhhhfa..",
            "..aeefeeeefeggggggfgfhffhhhhha..",
            "..agefegegehgggggfgfhffhfhhhfa..",
            "...agghgggghggfgffffhhhhhhhha...",
            "...agghgggghgfgffffhhhfhfhfha...",
            "....affhfffhffffhfhhhhhhhhha....",
            ".....aafhfffhffhfhfhfhfhfaa.....",
            ".......ahfhhhhhhhhhhhhhha.......",
            "........aahhfhfhfhhhfhaa........",
            "..........aaaaaaaaaaaa..........",
            "................................",
            "................................"
        )
    )

    /**
     * The 16 by 16 title-icon counterpart of pumpkin, with nine entries, 'a' to 'i'. Its first and
     * last rows hold drawn pixels, so unlike the other images it has no blank border rows.
     */
    val pumpkinSmall = Art(
        intArrayOf(0, 0x3A8A2E, 0xFFB64D, 0xF7901E, 0xB24A00, 0xDE6A00, 0x7A2E00, 0xFFF6C2, 0xFFD447),
        arrayOf(
            ".........a......",
            "........aba.....",
            ".......aba......",
            "......aaba......",
            "...aaacaadaaa...",
            "..acceceecedfa..",
            ".accecceeddgfea.",
            ".accecceedfgeea.",
            ".acchhceedhhfea.",
            ".adciideefiiega.",
            ".addeiiegffiiga.",
            ".afdedfggeeggga.",
            "..afgffggeegea..",
            "..aaegegggggaa..",
            "....aaaggaaa....",
            ".......aa......."
        )
    )

    /**
     * A 32 by 32 mascot shown while the card's phase is CONNECTED or busy, with eight palette
     * entries, 'a' to 'h'. It shares its outline and most rows with surfikAsleep. Body-shape edits
     * belong in both images so that switching between them does not move the outline.
     */
    val surfik = Art(
        intArrayOf(0, 0xFFFFFF, 0xE8EEF8, 0xCDD7EA, 0xA9B7D4, 0x5AA8F5, 0x7F8FB0, 0x1F6FDB),
        arrayOf(
            "................................",
            "................................",
            "................................",
            "...........aaaaaaaaaa...........",
            ".........aabbbbccccccaa.........",
            "........abbbbbcbccccddda........",
            "......aabbbbbbbcbccccdddaa......",
            "......abbbbbbbcbccccddddea......",
            ".....abbbbbbbbbccccccddddea.....",
            "....abbbbbbffbcccccffdddeega....",
            "....abbbbbfffcbcccfffddddeea....",
            "...acbbbbbfffcccccfffdddeegga...",
            "...abbbbbbbhhhccccchhhdeeeega...",
            "...acbcbcbchhhccdcdhhheeeegga...",
            "...accbcbcchhhcccddhhhdeeegga...",
            "...acccccccchhdcddddhheeeegga...",
            "...acccccccccccddddddeeeeggga...",
            "...adcccccdcdcddddedeeeegggga...",
            "...acccccccdcddddddeeeeggggga...",
            "...addddddddddddedeeeegggggga...",
            "...adddddddddddedeeeeggggggga...",
            "....adddddddedeeeeeeggggggga....",
            "....aedddddedeeeeeegggggggga....",
            ".....aeeeeeeeeeegegggggggga.....",
            "......aeeeeeeeegegggggggga......",
            "......aagegeggggggggggggaa......",
            "........agggggggggggggga........",
            ".........aaggggggggggaa.........",
            "...........aaaaaaaaaa...........",
            "................................",
            "................................",
            "................................"
        )
    )

    /**
     * The mascot for every other phase, with seven entries, 'a' to 'g'. Here 'f' and 'g' hold the
     * colors that surfik reaches with 'g' and 'h', and surfik's 'f' color is absent, so rows
     * copied between the two images need their letters remapped.
     */
    val surfikAsleep = Art(
        intArrayOf(0, 0xFFFFFF, 0xE8EEF8, 0xCDD7EA, 0xA9B7D4, 0x7F8FB0, 0x1F6FDB),
        arrayOf(
            "................................",
            "................................",
            "................................",
            "...........aaaaaaaaaa...........",
            ".........aabbbbccccccaa.........",
            "........abbbbbcbccccddda........",
            "......aabbbbbbbcbccccdddaa......",
            "......abbbbbbbcbccccddddea......",
            ".....abbbbbbbbbccccccddddea.....",
            "....abbbbbbbcbccccccddddeefa....",
            "....abbbbbbbbcbccccdcddddeea....",
            "...acbbbbbcbccccccdcddddeeffa...",
            "...abbbbbbbcbccccccddddeeeefa...",
            "...acbcbcbccccccdcddddeeeeffa...",
            "...accbcbcgggccccddgggdeeeffa...",
            "...accccccccggdcddddeggeeeffa...",
            "...acccccccccccddddddeeeefffa...",
            "...adcccccdcdcddddedeeeeffffa...",
            "...acccccccdcddddddeeeefffffa...",
            "...addddddddddddedeeeeffffffa...",
            "...adddddddddddedeeeefffffffa...",
            "....adddddddedeeeeeefffffffa....",
            "....aedddddedeeeeeeffffffffa....",
            ".....aeeeeeeeeeefeffffffffa.....",
            "......aeeeeeeeefeffffffffa......",
            "......aafefeffffffffffffaa......",
            "........affffffffffffffa........",
            ".........aaffffffffffaa.........",
            "...........aaaaaaaaaa...........",
            "................................",
            "................................",
            "................................"
        )
    )
}
