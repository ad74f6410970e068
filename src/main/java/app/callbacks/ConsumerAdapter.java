package app.callbacks;

import app.network.ProtocolSorter;

import java.util.function.Consumer;

/**
 * Wraps a Java Consumer to work as an Rx Consumer.
 */
public final class ConsumerAdapter implements io.reactivex.functions.Consumer {
    public final Consumer consumer;

    public ConsumerAdapter(Consumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void accept(Object value) {
        // Casts to ProtocolSorter first, so any other value type throws ClassCastException.
        consumer.accept((ProtocolSorter) value);
    }
}
