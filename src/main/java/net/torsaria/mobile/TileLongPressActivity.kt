/*
 * Opens the app's main screen from a tile long press, then closes.
 */
package net.torsaria.mobile

import android.app.Activity
import android.os.Bundle

class TileLongPressActivity : Activity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        if (state == null) startActivity(SystemActions.openIntent(this))
        finish()
    }
}
