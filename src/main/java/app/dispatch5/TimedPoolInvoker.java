/*
 * Runs one of three actions on a stored owner and boolean, chosen by kind: kinds 0 and 1 pass both
 * to i2_2.a or ej_2.a. Any other kind casts the owner to androidx.room.coroutines.a_2 and reports
 * a timed-out connection acquisition as an SQLException, whose handling that holder's h field
 * decides.
 */
package app.dispatch5;

import android.database.SQLException;

import com.chartboost.sdk.impl.i2_2;
import com.inmobi.media.ej_2;

import callbacks.OwnerAction;
import core.Empty;
import sql.SqlErrors;

public final class TimedPoolInvoker implements OwnerAction {
    public final boolean flag;
    public final int kind;
    public final Object owner;

    public TimedPoolInvoker(Object obj, boolean z, int i) {
        this.kind = i;
        this.owner = obj;
        this.flag = z;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return i2_2.a((i2_2) this.owner, this.flag);
            case 1:
                return ej_2.a((ej_2) this.owner, this.flag);
            default:
                {
                    androidx.room.coroutines.a_2 pools = (androidx.room.coroutines.a_2) this.owner;
                    // flag true means a reader and false a writer; for example false starts the
                    // message with "Timed out attempting to acquire a writer connection." before
                    // the pool dumps.
                    String s = this.flag ? "reader" : "writer";
                    StringBuilder builder = new StringBuilder();
                    builder.append("Timed out attempting to acquire a " + s + " connection.");
                    builder.append("\n\nWriter pool:\n");
                    // c and b each append their state to the same builder, under the Writer pool
                    // and Reader pool headings respectively.
                    pools.c.d(builder);
                    builder.append("Reader pool:");
                    builder.append('\n');
                    pools.b.d(builder);
                    String message = builder.toString();
                    try {
                        // always throws; the throw below only satisfies the compiler
                        SqlErrors.raise(5, message);
                        throw null;
                    } catch (SQLException e) {
                        // h selects the failure mode: 1 rethrows, 2 prints the stack trace and
                        // returns Empty.VALUE, and any other value returns Empty.VALUE without a
                        // trace.
                        int h = pools.h;
                        if (h == 1) {
                            throw e;
                        }
                        if (h == 2) {
                            e.printStackTrace();
                        }
                        return Empty.VALUE;
                    }
                }
        }
    }
}
