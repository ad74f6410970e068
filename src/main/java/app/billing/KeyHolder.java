/*
 * Holds one immutable string key and nothing else.
 */
package app.billing;

public final class KeyHolder
{
    public final String key;

    public KeyHolder(final String key) {
        this.key = key;
    }
}
