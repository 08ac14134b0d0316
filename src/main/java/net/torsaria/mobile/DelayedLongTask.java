package net.torsaria.mobile;

// Passes a captured long to one of two companion callbacks, chosen by branch.
public final class DelayedLongTask implements Runnable {
    public final int branch;
    public final long value;

    public DelayedLongTask(long value, int branch) {
        this.branch = branch;
        this.value = value;
    }

    @Override
    public final void run() {
        // Only 0 cancels the background UI release; every other value runs the scheduled service
        // task.
        switch (this.branch) {
            case 0:
                TorsaRiaMobilePlugin.Companion.cancelBackgroundUiReleaseAsync(this.value);
                return;
        }
        TorsaRiaVpnService.Companion.runScheduled(this.value);
    }
}
