/*
 * Wraps a value that has passed validation so that further checks can be chained. Each
 * createRequest either keeps this wrapper or moves to an InvalidValue that carries the failure
 * message, the fallback handler and the verification mode.
 */
package window.bounds

import androidx.window.core.SpecificationComputer.VerificationMode
import app.factory.CheckedValue

internal class ValidatedValue<T : Any>(
    private val value: T,
    /**
     * The logic controlling how validation is executed.
     */
    private val mode: VerificationMode,
    private val fallback: FallbackHandler
) : CheckedValue<T>() {
    override val view: T
        get() = value

    /**
     * When the condition holds, the same instance is returned, so a run of passing checks
     * allocates nothing new.
     */
    override fun createRequest(message: String, condition: (T) -> Boolean): CheckedValue<T> {
        return if (condition(value)) {
            this
        } else {
            InvalidValue(value, message, fallback, mode)
        }
    }
}
