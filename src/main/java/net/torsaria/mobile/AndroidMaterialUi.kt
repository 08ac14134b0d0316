/*
 * Builds Material alert dialogs in the app theme, optionally forcing night or day mode, and
 * applies dynamic colors where the device supports them.
 */
package net.torsaria.mobile

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.view.ContextThemeWrapper
import com.google.android.material.color.DynamicColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object AndroidMaterialUi {
    fun dialog(context: Context, dark: Boolean? = null): MaterialAlertDialogBuilder {
        val themed =
            ContextThemeWrapper(
                context,
                R.style.TorsaRiaMaterialTheme,
            )
        // Null keeps the system night mode. The override is applied on the fresh wrapper before
        // any of its resources are read.
        dark?.let {
            themed.applyOverrideConfiguration(
                Configuration().apply {
                    uiMode = if (it) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
                },
            )
        }
        val materialContext = DynamicColors.wrapContextIfAvailable(themed)
        return MaterialAlertDialogBuilder(materialContext)
    }
}
