package app.dispatch2

import android.widget.EditText

/** Runs one of several deferred actions on [target], selected by [kind] */
class RunnableDispatcher(
    /** The object the action is performed on */
    @JvmField val target: Any?,
    /** Selects the action to run */
    @JvmField val kind: Int
) : Runnable {

    /**
     * Each kind casts target to its own type; a mismatch throws ClassCastException. Kind 13 focuses
     * an input field; the other kinds stand in leftout/app/dispatch2/RunnableDispatcher.kt.
     */
    override fun run() {
        when (kind) {
            13 -> {
                val editText = target as EditText
                editText.requestFocus()
            }
        }
    }
}
