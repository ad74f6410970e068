/*
 * Indent subtype with one shared instance, UNIT, of size 1; the constructor only passes the size
 * on to Indent.
 */
package serialization;

public final class BlockIndent extends Indent {

    public static final BlockIndent UNIT = new BlockIndent(1);

    public BlockIndent(int size) {
        super(size);
    }
}
