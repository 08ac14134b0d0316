/*
 * Performs one deferred step on a LaunchRevealView chosen by mode: 0 fades out the launch view, 1
 * detaches it, 2 marks the Halloween animation ready, and any other mode calls remove on the view
 * directly.
 */
package net.torsaria.mobile;

public final class LaunchRevealRunnable implements Runnable {
    public final int mode;
    public final LaunchRevealView view;

    public LaunchRevealRunnable(LaunchRevealView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                LaunchReveal.fadeOutLaunchView(view);
                break;
            case 1:
                LaunchRevealView.detachView(view);
                break;
            case 2:
                LaunchRevealView$playRetro$1$2.markHalloweenReady(view);
                break;
            default:
                view.remove();
                break;
        }
    }
}
