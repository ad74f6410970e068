/*
 * Abstract input buffer that adds an end-of-stream flag and a timestamp. reset clears both along
 * with the flags, and each subclass defines onRelease.
 */
package app.decoder;

public abstract class BaseInputBuffer extends BaseBuffer {
    public boolean endOfStream;
    public long timestampUs;

    public void reset() {
        this.flags = 0;
        this.timestampUs = 0;
        this.endOfStream = false;
    }

    public abstract void onRelease();

    public BaseInputBuffer(int kind) {
        super(kind);
    }
}
