// Lines moved out of src/main/java/app/config/DelayedTask.java: kinds 0 and 1, Play services
// measurement tasks (zzd, zzmb, zzic) that no app code constructs, with their imports. Not compiled.

import com.google.android.gms.measurement.internal.zzd;
import com.google.android.gms.measurement.internal.zzic;
import com.google.android.gms.measurement.internal.zzmb;
import java.util.Objects;

    public DelayedTask(zzd delegate, long time) {
        this.kind = 0;
        this.time = time;
        this.owner = Objects.requireNonNull(delegate);
    }

    public DelayedTask(zzmb scheduler, long time) {
        this.kind = 1;
        this.time = time;
        this.owner = Objects.requireNonNull(scheduler);
    }

            case 0 -> ((zzd) owner).J(time);
            case 1 -> {
                zzmb scheduler = (zzmb) owner;
                zzd delegate = ((zzic) scheduler.b).o;
                zzic.i(delegate);
                delegate.G(time);
                // f is cleared only after G returns, so a throw from G leaves f set.
                scheduler.f = null;
            }
