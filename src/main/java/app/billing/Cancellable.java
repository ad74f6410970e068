/*
 * Contract for an operation that can be stopped by calling cancel().
 */
package app.billing;

public interface Cancellable {
    void cancel();
}
