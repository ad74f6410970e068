/*
 * Adapts a q_2 into an x_2, forwarding each a(db) call to it.
 */
package androidx.room

import database.SqliteDb

class t_2(@JvmField val a: q_2) : x_2() {
    public override fun a(db: SqliteDb): Unit {
        a.invoke(db)
    }
}
