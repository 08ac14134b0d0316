/*
 * Holds a controller and a branch number so a DynamicConfigController policy step can be posted as
 * a Runnable and run later.
 */
package net.torsaria.mobile;

// Runs one of two controller policy steps, chosen by branch.
public final class ControllerTask implements Runnable {
    public final int branch;
    public final DynamicConfigController controller;

    public ControllerTask(DynamicConfigController controller, int branch) {
        this.branch = branch;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (this.branch) {
            case 0:
                DynamicConfigController.updatePolicy2(this.controller);
                return;
        }
        // Every branch except 0 ends here, so refreshPolicy is the default.
        DynamicConfigController.refreshPolicy(this.controller);
    }
}
