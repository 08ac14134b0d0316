/*
 * Captures a TorsaRiaVpnService and a string so a service step can be posted as a Runnable. Both
 * are passed unchanged to a static method.
 */
package net.torsaria.mobile;

// Passes a captured string to one of two service callbacks, chosen by branch.
public final class ServiceStringTask implements Runnable {
    public final int branch;
    public final TorsaRiaVpnService service;
    public final String value;

    public ServiceStringTask(TorsaRiaVpnService service, String value, int branch) {
        this.branch = branch;
        this.service = service;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.branch) {
            case 0:
                TorsaRiaVpnService.applyMessage(this.service, this.value);
                return;
        }
        // Any branch other than 0 reports the message.
        TorsaRiaVpnService.reportMessage(this.service, this.value);
    }
}
