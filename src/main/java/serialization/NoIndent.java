/*
 * Indent subtype whose shared ZERO instance has size 0; the constructor only passes the size on to
 * Indent.
 */
package serialization;

public final class NoIndent extends Indent {

    public static final NoIndent ZERO = new NoIndent(0);

    public NoIndent(int size) {
        super(size);
    }
}
