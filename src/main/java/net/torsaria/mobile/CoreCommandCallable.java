/*
 * Wraps one of two AndroidCoreCommands local operations as a Callable so an executor can run it.
 * Mode 0 measures config latency and any other mode opens a probe tunnel; both receive the stored
 * time, commands object and input string.
 */
package net.torsaria.mobile;

import java.util.concurrent.Callable;

import org.json.JSONException;

public final class CoreCommandCallable implements Callable {
    public final int mode;
    public final long timeMillis;
    public final AndroidCoreCommands commands;
    public final String input;

    public CoreCommandCallable(long timeMillis, AndroidCoreCommands commands, String input, int mode) {
        this.mode = mode;
        this.timeMillis = timeMillis;
        this.commands = commands;
        this.input = input;
    }

    @Override
    public final Object call() throws JSONException {
        // A JSONException from either helper leaves call unchanged, and a Future's get reports it
        // as the cause of an ExecutionException.
        switch (mode) {
            case 0:
                return AndroidCoreCommands.measureConfigLatencyLocal(timeMillis, commands, input);
            default:
                return AndroidCoreCommands.openProbeTunnelLocal(timeMillis, commands, input);
        }
    }
}
