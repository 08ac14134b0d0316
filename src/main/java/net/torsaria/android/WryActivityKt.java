/*
 * Holds one string constant, ACTIVITY_ID_KEY, which is set once in the static initializer.
 */
package net.torsaria.android;

final public class WryActivityKt {
    static final String ACTIVITY_ID_KEY;

    static {
        ACTIVITY_ID_KEY = "__wryActivityId";
    }
}
