/*
 * Abstract input buffer that always passes kind 0 to its base.
 */
package app.decoder;

public abstract class FixedInputBuffer extends BaseInputBuffer {
    protected FixedInputBuffer() {
        super(0);
    }
}
