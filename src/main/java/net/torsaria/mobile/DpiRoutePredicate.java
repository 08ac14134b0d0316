/*
 * Adapts a stored l_2 to java.util.function.Predicate so it can be passed wherever a Predicate is
 * accepted. test delegates to DpiRoot.
 */
package net.torsaria.mobile;

import java.util.function.Predicate;

import r2.l_2;

// Tests a value with one of two DpiRoot predicates, chosen by branch.
public final class DpiRoutePredicate implements Predicate {
    public final int branch;
    public final l_2 source;

    public DpiRoutePredicate(int branch, l_2 source) {
        this.branch = branch;
        this.source = source;
    }

    @Override
    public final boolean test(Object object) {
        switch (this.branch) {
            case 0:
                return DpiRoot.invokeStartPredicate(this.source, object);
            // Any branch other than 0 uses the stop predicate.
            default:
                return DpiRoot.invokeStopPredicate(this.source, object);
        }
    }
}
