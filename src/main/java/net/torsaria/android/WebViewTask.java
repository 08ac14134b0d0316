/*
 * When run, applies its text to a RustWebView either as a URL to load or as a script to evaluate,
 * chosen by kind.
 */
package net.torsaria.android;

public final class WebViewTask implements Runnable {
    @Override
    public final void run() {
        // Kind 0 loads the text as a URL. Any other value evaluates it as script.
        switch (this.kind) {
            case 0: {
                RustWebView.onLoadUrl(this.view, this.text);
            }
            break;
            default: {
                RustWebView.onEvalScript(this.view, this.text);
            }
            break;
        }
    }

    public WebViewTask(final RustWebView view, final int kind, final String text) {
        this.kind = kind;
        this.view = view;
        this.text = text;
    }

    public final int kind;
    public final RustWebView view;
    public final String text;
}
