/*
 * Forwards a view and insets value to the owning activity's insets handler and returns its result:
 * AutomationShortcutActivity for kind 0, and WidgetConfigurationActivity for any other kind.
 */
package net.torsaria.mobile;

import android.view.View;

public final class WidgetInsetsListener implements Q.t_2 {
    public final int kind;
    public final g.k_2 owner;

    public WidgetInsetsListener(g.k_2 owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Q.l0_2 g(View view, Q.l0_2 insets) {
        // owner is cast per kind, so it must be of the activity type that matches its kind.
        switch (kind) {
            case 0:
                return AutomationShortcutActivity.applyShellInsets((AutomationShortcutActivity) this.owner, view, insets);
            default:
                return WidgetConfigurationActivity.applyWindowInsets((WidgetConfigurationActivity) this.owner, view, insets);
        }
    }
}
