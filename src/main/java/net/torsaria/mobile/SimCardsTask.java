/*
 * Posts a SimCardsObserver step that carries a boolean. Kind 0 sets the enabled state, and any
 * other kind refreshes, both passing the flag unchanged.
 */
package net.torsaria.mobile;

public final class SimCardsTask implements Runnable {
    public final int kind;
    public final SimCardsObserver observer;
    /**
     * Fixed at construction, so a queued task applies the value captured then, not any later one.
     */
    public final boolean enabled;

    public SimCardsTask(SimCardsObserver simCardsObserver, boolean enabled, int kind) {
        this.kind = kind;
        this.observer = simCardsObserver;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SimCardsObserver.invokeSetEnabled(this.observer, this.enabled);
                return;
            default:
                SimCardsObserver.invokeRefresh(this.observer, this.enabled);
                return;
        }
    }
}
