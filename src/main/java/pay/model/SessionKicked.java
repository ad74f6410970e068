package pay.model;

/**
 * Posted when the server ended the signed-in session of this device.
 */
public final class SessionKicked {
}
