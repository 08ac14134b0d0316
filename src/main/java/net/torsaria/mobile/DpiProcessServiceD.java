/*
 * Subclasses DpiProcessService without changes, giving a distinct final type that keeps inherited
 * behavior.
 */
package net.torsaria.mobile;

public final class DpiProcessServiceD extends DpiProcessService {}
