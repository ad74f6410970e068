package app.callbacks;

import app.events.ValueConsumer;
import app.network.ProtocolSorter;

import java.util.function.Consumer;

/**
 * Wraps a Java Consumer to work as a ValueConsumer.
 */
public final class ConsumerAdapter implements ValueConsumer {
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
