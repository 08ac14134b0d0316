/*
 * Loads the icon of a resolved intent target through the package manager only when the function is
 * invoked.
 */
package net.torsaria.mobile

import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable

class ResolveIconLoader(private val info: ResolveInfo, private val pm: PackageManager) : () -> Drawable {
    override fun invoke(): Drawable = info.loadIcon(pm)
}
