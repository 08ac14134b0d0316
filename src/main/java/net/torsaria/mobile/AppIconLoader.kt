/*
 * Loads an installed app's icon through the package manager only when the function is invoked.
 */
package net.torsaria.mobile

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

class AppIconLoader(private val info: ApplicationInfo, private val pm: PackageManager) : () -> Drawable {
    override fun invoke(): Drawable = info.loadIcon(pm)
}
