/*
 * Forwards each ValueAnimator frame to retroAppearUpdate with the loader and LaunchRevealView
 * captured at construction.
 */
package net.torsaria.mobile;

import android.animation.ValueAnimator;

public final class RevealAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final RetroLoader loader;
    public final LaunchRevealView view;

    public RevealAnimationListener(LaunchRevealView view, RetroLoader loader) {
        this.loader = loader;
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        LaunchRevealView.retroAppearUpdate(loader, view, animator);
    }
}
