/*
 * Contract for releasing a resource and asking whether that happened.
 */
package app.disposables;

public interface Disposable {
    void dispose();

    boolean isDisposed();
}
