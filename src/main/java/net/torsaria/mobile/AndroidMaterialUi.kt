package net.torsaria.mobile

import O1.b_2
import android.content.Context
import android.content.res.Configuration
import android.view.ContextThemeWrapper
import j.d_2

object AndroidMaterialUi {
    fun dialog(context: Context, dark: Boolean? = null): b_2 {
        val themed =
            d_2(
                context,
                R.style.TorsaRiaMaterialTheme,
            )
        // Null keeps the context's own night mode. Otherwise only uiMode is set to force dark or
        // light.
        dark?.let {
            themed.a(
                Configuration().apply {
                    uiMode = if (it) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
                },
            )
        }
        val materialContext =
            if (N1.d_2.b()) {
                val attributes = themed.obtainStyledAttributes(N1.d_2.a_2)
                val overlayId = attributes.getResourceId(0, 0)
                // Recycled once the id is read. An id of 0 means no overlay is applied.
                attributes.recycle()
                if (overlayId == 0) {
                    themed
                } else {
                    ContextThemeWrapper(themed, overlayId)
                }
            } else {
                themed
            }
        return b_2(materialContext)
    }
}
