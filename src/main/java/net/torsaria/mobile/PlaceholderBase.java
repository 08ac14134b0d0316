/*
 * Declares an empty abstract class with no members, which can only be subclassed.
 */
package net.torsaria.mobile;

public abstract class PlaceholderBase {}
