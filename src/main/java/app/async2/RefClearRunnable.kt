/*
 * Passes the shared reference to ka_2.a when field is 0, and to ka_2.b for any other value.
 */
package app.async2

import com.inmobi.media.ka_2
import kotlin.jvm.internal.Ref

class RefClearRunnable(val ref: Ref.ObjectRef<*>, val field: Int) : Runnable {
    override fun run() {
        when(field) {
            0 -> ka_2.a(ref)
            else -> ka_2.b(ref)
        }
    }
}
