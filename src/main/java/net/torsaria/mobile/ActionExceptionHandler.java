/*
 * Turns a result and error pair into a value by delegating to one of two activity helpers, chosen
 * by kind.
 */
package net.torsaria.mobile;

import java.util.function.BiFunction;

public final class ActionExceptionHandler implements BiFunction {
    public final int kind;
    public final r2.p_2 handler;

    public ActionExceptionHandler(r2.p_2 handler, int kind) {
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public final Object apply(Object result, Object error) {
        // Only kind 0 reaches AutomationActionActivity, and every other kind goes to
        // NativeActionActivity. A second argument that is not a Throwable fails the cast here.
        switch (kind) {
            case 0:
                return AutomationActionActivity.invokeExecuteHandler(this.handler, result, (Throwable) error);
            default:
                return NativeActionActivity.invokeWithError(this.handler, result, (Throwable) error);
        }
    }
}
