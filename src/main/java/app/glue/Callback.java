package app.glue;

import java.util.function.Consumer;

/**
 * A string callback: the value it is given goes to its consumer (a null value means "done" with
 * nothing to report).
 */
public final class Callback {
    public final Consumer<String> consumer;

    public Callback(Consumer<String> consumer) {
        this.consumer = consumer;
    }
}
