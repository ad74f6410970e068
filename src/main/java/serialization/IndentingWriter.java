/*
 * Extends k0_2 with a nesting counter. h raises the counter and sets flag c, and w lowers it. j
 * passes a newline to r, then passes writer.configuration.indent to r once per level. l skips that
 * line break once while c is set.
 */
package serialization;

import androidx.appcompat.app.k0_2;
import androidx.constraintlayout.widget.v_2;
import format.FormatOptions;

public final class IndentingWriter extends k0_2 {

    public final FormatOptions writer;
    public int indentLevel;

    public IndentingWriter(v_2 w, FormatOptions writer) {
        super(w, 13, false);
        this.writer = writer;
    }

    @Override
    public final void h() {
        this.c = true;
        this.indentLevel++;
    }

    @Override
    public final void j() {
        this.c = false;
        String delimiter = "\n";
        r(delimiter);
        int level = this.indentLevel;
        // At indentLevel 2, the indent string goes to r twice after the newline.
        for (int i = 0; i < level; i++) {
            r(writer.configuration.indent);
        }
    }

    @Override
    public final void l() {
        // Skip the line break once right after indenting
        if (this.c) {
            this.c = false;
        } else {
            j();
        }
    }

    @Override
    public final void v() {
        o(' ');
    }

    @Override
    public final void w() {
        this.indentLevel--;
    }
}
