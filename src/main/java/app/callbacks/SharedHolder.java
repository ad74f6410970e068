/*
 * Holds one process-wide SharedState, created when the class initializes.
 */
package app.callbacks;

import core.SharedState;

public abstract class SharedHolder {
    public static final SharedState sharedInstance = new SharedState();
}
