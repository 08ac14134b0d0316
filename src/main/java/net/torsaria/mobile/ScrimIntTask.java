/*
 * Lets FoldScrim poll steps and a DpiBypass callback share one Runnable class. It stores untyped
 * target and view fields, which run casts by branch.
 */
package net.torsaria.mobile;

import android.webkit.WebView;

// Runs a fold scrim poll step or a DPI runtime callback, chosen by branch.
public final class ScrimIntTask implements Runnable {
    public final int branch;
    public final Object target;
    /**
     * Holds a WebView for branches 0 and 1, and a String for the DpiBypass branch.
     */
    public final Object view;
    public final int value;

    public ScrimIntTask(int value, int branch, Object target, Object view) {
        this.branch = branch;
        this.target = target;
        this.view = view;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.branch) {
            case 0:
                FoldScrim.retryPoll((FoldScrim)this.target, (WebView)this.view, this.value);
                return;
            case 1:
                FoldScrim.startPoll((FoldScrim)this.target, (WebView)this.view, this.value);
                return;
        }
        // Branch 2 and any other value cast target to DpiBypass.Session.
        DpiBypass.onRuntimeReady((DpiBypass.Session)this.target, (String)this.view, this.value);
    }
}
