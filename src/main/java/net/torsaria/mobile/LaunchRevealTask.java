/*
 * Captures the arguments of one retro reveal tick so it can run later. The step index, loader,
 * view, start time and two r2.a values pass unchanged to tickRetroStepEntry in mode 0 and to
 * tickRetroLoopEntry in any other mode.
 */
package net.torsaria.mobile;

public final class LaunchRevealTask implements Runnable {
    public final int mode;
    public final int index;
    public final RetroLoader loader;
    public final r2.a first;
    public final LaunchRevealView view;
    public final long startMillis;
    public final r2.a second;

    /**
     * The two r2.a values are kept in separate fields and passed in the same positions, so their
     * order at construction must match the order the tick methods expect.
     */
    public LaunchRevealTask(int index, RetroLoader loader, r2.a first, LaunchRevealView view, long startMillis, r2.a second, int mode) {
        this.mode = mode;
        this.index = index;
        this.loader = loader;
        this.first = first;
        this.view = view;
        this.startMillis = startMillis;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                LaunchRevealView.tickRetroStepEntry(index, loader, first, view, startMillis, second);
                break;
            default:
                LaunchRevealView.tickRetroLoopEntry(index, loader, first, view, startMillis, second);
        }
    }
}
