/*
 * Shares one SecureRandom instance for callers needing strong random values.
 */
package app.authflow;

import java.security.SecureRandom;

public abstract class RandomSource {
    public static final SecureRandom SECURE_RANDOM = new SecureRandom();
}
