/*
 * Routes a view click that carries a stored action to a choice or button handler. Kinds 0 and 1 go
 * to AutomationShortcutActivity, and kind 2 and any other kind go to WidgetConfigurationActivity.
 */
package net.torsaria.mobile;

import android.view.View;

public final class ShortcutClickListener implements View.OnClickListener {
    public final int kind;
    public final r2.a action;

    public ShortcutClickListener(r2.a action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        // Each handler gets the action unchanged, together with the clicked view.
        switch (this.kind) {
            case 0:
                AutomationShortcutActivity.onChoiceClick(this.action, view);
                return;
            case 1:
                AutomationShortcutActivity.runButtonAction(this.action, view);
                return;
            case 2:
                WidgetConfigurationActivity.onChoiceClick(this.action, view);
                return;
            default:
                WidgetConfigurationActivity.onButtonClick(this.action, view);
                return;
        }
    }
}
