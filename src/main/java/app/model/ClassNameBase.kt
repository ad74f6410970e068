package app.model

/**
 * Base class whose string form is its class's simple name; the hash code follows from it.
 */
abstract class ClassNameBase {
    /**
     * All instances of one class share this hash code.
     */
    final override fun hashCode(): Int {
        return toString().hashCode()
    }

    final override fun toString(): String {
        // An anonymous class has no simple name, so this throws.
        return this::class.simpleName!!
    }
}
