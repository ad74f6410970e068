package app.logging;

/** A log sink handed to the tun lifecycle. */
public interface Logger {
}
