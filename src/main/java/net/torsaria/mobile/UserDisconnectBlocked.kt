/*
 * Exception whose message showFailure shows directly when a stop fails.
 */
package net.torsaria.mobile

class UserDisconnectBlocked(message: String) : IllegalStateException(message)
