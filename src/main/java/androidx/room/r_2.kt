/*
 * Passes version and both hashes to the d0_2 constructor but overrides every callback to throw
 * IllegalStateException. An instance can therefore stand only where those callbacks are never
 * invoked, and any call signals misuse immediately rather than silently doing nothing.
 */
package androidx.room

import sqlite.SqlConnection

class r_2(version: Int, identityHash: String, legacyHash: String) : d0_2(version, identityHash, legacyHash) {
    public override fun a(connection: SqlConnection): Unit {
        throw IllegalStateException("NOP delegate should never be called")
    }

    public override fun b(connection: SqlConnection): Unit {
        throw IllegalStateException("NOP delegate should never be called")
    }

    public override fun c(connection: SqlConnection): Unit {
        throw IllegalStateException("NOP delegate should never be called")
    }

    public override fun d(connection: SqlConnection): Unit {
        throw IllegalStateException("NOP delegate should never be called")
    }

    public override fun e(connection: SqlConnection): Unit {
        throw IllegalStateException("NOP delegate should never be called")
    }

    public override fun f(connection: SqlConnection): Unit {
        throw IllegalStateException("NOP delegate should never be called")
    }

    /**
     * Even this method, which returns a c0_2, throws instead of producing a result.
     */
    public override fun g(connection: SqlConnection): c0_2 {
        throw IllegalStateException("NOP delegate should never be called")
    }
}
