/*
 * Lists the actions a widget can trigger and exposes them as a Kotlin EnumEntries list in
 * declaration order.
 */
package net.torsaria.mobile;

public enum WidgetAction {
    CONNECT,
    RESUME,
    DISCONNECT,
    OPEN_APP;

    private static final kotlin.enums.EnumEntries<WidgetAction> ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<WidgetAction> getEntries() {
        return ENTRIES;
    }
}
