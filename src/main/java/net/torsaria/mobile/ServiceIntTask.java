package net.torsaria.mobile;

// Passes a captured int to one of two service callbacks, chosen by branch.
public final class ServiceIntTask implements Runnable {
    public final int branch;
    public final TorsaRiaVpnService service;
    public final int intArg;

    public ServiceIntTask(TorsaRiaVpnService service, int intArg, int branch) {
        this.branch = branch;
        this.service = service;
        this.intArg = intArg;
    }

    @Override
    public final void run() {
        // Only 0 handles the code; every other branch value reports the same code instead.
        switch (this.branch) {
            case 0:
                TorsaRiaVpnService.handleCode(this.service, this.intArg);
                return;
        }
        TorsaRiaVpnService.reportCode(this.service, this.intArg);
    }
}
