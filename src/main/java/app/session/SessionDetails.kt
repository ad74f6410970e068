/*
 * Holds a session identifier; equality and hashing compare by value.
 */
package app.session

data class SessionDetails(val sessionId: String) {}
