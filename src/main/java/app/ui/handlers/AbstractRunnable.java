/*
 * Abstract Runnable with no members of its own; subclasses supply run().
 */
package app.ui.handlers;

public abstract class AbstractRunnable implements Runnable {
}
