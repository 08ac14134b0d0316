/*
 * Wraps a controller and a binding so a static DynamicConfigController step can run later as a
 * Runnable. All three fields are final and set once, and run only reads them.
 */
package net.torsaria.mobile;

// Runs one of three controller steps for a binding, chosen by branch.
public final class BindingTask implements Runnable {
    public final int branch;
    public final DynamicConfigController controller;
    public final DynamicConfigController.Binding binding;

    public BindingTask(DynamicConfigController controller, DynamicConfigController.Binding binding, int branch) {
        this.branch = branch;
        this.controller = controller;
        this.binding = binding;
    }

    @Override
    public final void run() {
        switch (this.branch) {
            case 0:
                DynamicConfigController.tick3(this.controller, this.binding);
                return;
            case 1:
                DynamicConfigController.tick2(this.controller, this.binding);
                return;
        }
        // Any branch other than 0 or 1, including negative values, falls through to this recovery
        // step.
        DynamicConfigController.recoverWhileWaiting2(this.controller, this.binding);
    }
}
