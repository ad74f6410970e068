/*
 * Indent subtype whose shared ONE instance has size 1; the constructor only passes the size on to
 * Indent.
 */
package serialization;

public final class FlatIndent extends Indent {

    public static final FlatIndent ONE = new FlatIndent(1);

    public FlatIndent(int size) {
        super(size);
    }
}
