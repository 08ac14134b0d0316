/*
 * Pairs a Process with a StringBuilder so its output can be read on whatever thread runs this
 * task. The builder is held by reference, so appended text is visible through the caller's own
 * reference.
 */
package net.torsaria.mobile;

// Reads a process's output into a builder, using the reader chosen by branch.
public final class ProcessOutputTask implements Runnable {
    public final int branch;
    public final Process process;
    /**
     * StringBuilder does no synchronization, so another thread should read it only after this task
     * has finished.
     */
    public final StringBuilder builder;

    public ProcessOutputTask(Process process, StringBuilder builder, int branch) {
        this.branch = branch;
        this.process = process;
        this.builder = builder;
    }

    @Override
    public final void run() {
        switch (this.branch) {
            case 0:
                DpiRoot.drainProbeOutput(this.process, this.builder);
                return;
            case 1:
                GameMarks.drainOutput(this.process, this.builder);
                return;
            case 2:
                SecureSettings.readProcessOutput(this.process, this.builder);
                return;
            case 3:
                TetherOffload.readProcessOutput(this.process, this.builder);
                return;
        }
        // Branch 4 and any other value use TransparentProxy.
        TransparentProxy.drainProbeOutput(this.process, this.builder);
    }
}
