// Lines moved out of src/main/java/app/ui/handlers/SwitchRunnable.java: actions 1 to 12, which no
// app code constructs (a flag supplier completion, a view detach, a countdown latch step, InMobi
// SDK static forwards and an auth fragment state reset), with the imports they used. Not compiled.

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import com.inmobi.media.Aq;
import com.inmobi.media.C0;
import com.inmobi.media.Ej;
import com.inmobi.media.Jj;
import com.inmobi.media.W2;
import com.inmobi.media.e5_2;
import com.inmobi.media.p2_2;
import com.inmobi.media.r6_2;
import com.inmobi.media.v9_2;
import app.jalsano.AuthBaseFragment;
import app.sync.CountdownTask;
import app.view.ViewEntry;

            case 1:
                // Completes once; a supplier already done is left alone.
                if (!((FlagSupplier) obj).done) {
                    ((FlagSupplier) obj).complete(true);
                    return;
                }
                return;
            case 2: {
                View view = ((ViewEntry) obj).view;
                ViewParent parent = view.getParent();
                // A view with no ViewGroup parent is left as is.
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(view);
                    return;
                }
                return;
            }
            case 3: {
                CountdownTask task = (CountdownTask) obj;
                // Ignored once done. The count finishes exactly at zero. Below zero it records an
                // IllegalStateException instead; the nested lock is the same monitor, so it
                // re-enters.
                synchronized (task.lock) {
                    if (!task.done) {
                        task.remaining--;
                        long j = task.remaining;
                        if (j <= 0) {
                            if (j < 0) {
                                IllegalStateException illegalStateException = new IllegalStateException();
                                synchronized (task.lock) {
                                    task.error = illegalStateException;
                                }
                                return;
                            }
                            task.finish();
                            return;
                        }
                        return;
                    }
                    return;
                }
            }
            // Cases 4 to 11 pass the target to that class's static a(). Case 11 casts to r6_2.
            // Cases 4 to 11 pass the target to that class's static a(). Case 11 casts to r6_2.
            case 4:
                Aq.a((Aq) obj);
                return;
            case 5:
                C0.a((C0) obj);
                return;
            case 6:
                Ej.a((Ej) obj);
                return;
            case 7:
                Jj.a((Jj) obj);
                return;
            case 8:
                W2.a((W2) obj);
                return;
            case 9:
                e5_2.a((e5_2) obj);
                return;
            case 10:
                p2_2.a((p2_2) obj);
                return;
            case 11:
                v9_2.a((r6_2) obj);
                return;
            case 12:
                ((AuthBaseFragment) obj).pendingState = 0;
                return;
