/*
 * Adapts DynamicConfigTransport.compareKeys to Comparator. Non-String arguments throw
 * ClassCastException.
 */
package net.torsaria.mobile;

import java.util.Comparator;

public final class TransportKeyComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        return DynamicConfigTransport.compareKeys((String) left, (String) right);
    }
}
