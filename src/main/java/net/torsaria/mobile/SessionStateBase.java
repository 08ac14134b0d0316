/*
 * Empty abstract base type that declares no fields or methods.
 */
package net.torsaria.mobile;

public abstract class SessionStateBase {}
