package app.state;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The server list's generation: the counter moves each time a list is applied, so work that
 * captured an older value knows its result is superseded.
 */
public final class GenerationHolder {
    public final int kind;
    public final AtomicLong counter = new AtomicLong(0L);

    public GenerationHolder(int kind) {
        this.kind = kind;
    }
}
