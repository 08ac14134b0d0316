/*
 * Feeds each ValueAnimator frame to a LaunchRevealView time update chosen by mode: mode 0 updates
 * the New Year animation time, and any other mode updates the mascot's.
 */
package net.torsaria.mobile;

import android.animation.ValueAnimator;

public final class RevealUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final LaunchRevealView view;

    public RevealUpdateListener(LaunchRevealView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        switch (mode) {
            case 0:
                LaunchRevealView.newYearTimeUpdate(view, animation);
                break;
            default:
                LaunchRevealView.mascotTimeUpdate(view, animation);
        }
    }
}
