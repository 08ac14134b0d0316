/*
 * Record pairing a strategy string with two Long fields, at and expires.
 */
package net.torsaria.mobile

class DpiVerdict(
    val strategy: String,
    val at: Long,
    val expires: Long,
)
