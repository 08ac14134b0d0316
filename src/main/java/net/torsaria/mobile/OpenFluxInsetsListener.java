/*
 * Forwards the view and insets value to OpenFluxVerificationActivity.applyInsets and returns its
 * result unchanged.
 */
package net.torsaria.mobile;

import android.view.View;

public final class OpenFluxInsetsListener implements Q.t_2 {
    @Override
    public final Q.l0_2 g(View v, Q.l0_2 insets) {
        return OpenFluxVerificationActivity.applyInsets(v, insets);
    }
}
