/*
 * Exposes a char array as a CharSequence without copying it at construction. charAt reads the
 * array directly, and only subSequence and toString build new text through
 * CharArrays.copyToString.
 */
package serialization;

import text.CharArrays;

public final class CharArraySequence implements CharSequence {
    public final char[] chars;
    /**
     * Starts as the full array length but is public and mutable; only subSequence and toString
     * clamp against it.
     */
    public int length;

    /**
     * Creates a new wrapping instance.
     *
     * @param chars the character array to wrap
     */
    public CharArraySequence(char[] chars) {
        this.chars = chars;
        this.length = chars.length;
    }

    @Override public final char charAt(int index) {
        return chars[index];
    }

    @Override public final int length() {
        return length;
    }

    @Override public final CharSequence subSequence(int start, int end) {
        // For a length of 5, subSequence(2, 10) is copied with end 5.
        end = Math.min(end, length);
        return CharArrays.copyToString(chars, start, end);
    }

    @Override public final String toString() {
        int start = 0;
        int end = length;
        end = Math.min(end, length);
        return CharArrays.copyToString(chars, start, end);
    }
}
