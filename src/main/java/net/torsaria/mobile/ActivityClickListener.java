/*
 * Routes a view click to one of four activity actions, chosen by kind, and passes along the held
 * activity and the clicked view.
 */
package net.torsaria.mobile;

import android.app.Activity;
import android.view.View;

public final class ActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final Activity activity;

    public ActivityClickListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 to 2 cast the activity to OpenFluxVerificationActivity, and any other kind casts
        // it to NativeActionActivity's sibling NotificationConfigActivity. An activity of the
        // wrong type for its kind fails with ClassCastException at click time, not at
        // construction.
        switch (kind) {
            case 0:
                OpenFluxVerificationActivity.invokeFinishCancelled((OpenFluxVerificationActivity) this.activity, view);
                return;
            case 1:
                OpenFluxVerificationActivity.invokeCompleteClick((OpenFluxVerificationActivity) this.activity, view);
                return;
            case 2:
                OpenFluxVerificationActivity.invokeReloadClick((OpenFluxVerificationActivity) this.activity, view);
                return;
            default:
                NotificationConfigActivity.openAppAndFinish((NotificationConfigActivity) this.activity, view);
                return;
        }
    }
}
