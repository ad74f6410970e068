// Lines moved out of src/main/java/app/config/ServiceRunnable.java: kinds 0 to 2, Play services
// measurement service tasks (zznl, zzr, zzah, ...) that no app code constructs, with their
// constructors and imports. Not compiled.

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.measurement.internal.zzah;
import com.google.android.gms.measurement.internal.zzbh;
import com.google.android.gms.measurement.internal.zzgb;
import com.google.android.gms.measurement.internal.zzgu;
import com.google.android.gms.measurement.internal.zzic;
import com.google.android.gms.measurement.internal.zznl;
import com.google.android.gms.measurement.internal.zzpl;
import com.google.android.gms.measurement.internal.zzr;
import java.util.Objects;

    /**
     * Constructor for measurement service tasks of the given kind
     */
    public ServiceRunnable(zznl service, zzr data, boolean omitPayload, AbstractSafeParcelable safeParcelable, int kind) {
        // Kind picks the case below and the type the stored payload is cast to there: 0 expects a
        // zzpl, 1 a zzbh and 2 a zzah. A payload of another type fails with ClassCastException,
        // unless omitPayload skips the cast.
        this.kind = kind;
        this.target = data;
        this.omitPayload = omitPayload;
        this.payload = safeParcelable;
        this.owner = service;
    }

    /**
     * Constructor for conditional user properties
     */
    public ServiceRunnable(zznl service, zzr data, boolean omitPayload, zzah conditionalProperty) {
        this.kind = 2;
        this.target = data;
        this.omitPayload = omitPayload;
        this.payload = conditionalProperty;
        // Only this constructor rejects a null service. It throws NullPointerException when the
        // task is built rather than when its case first uses the owner.
        this.owner = Objects.requireNonNull(service);
    }

            case 0 -> {
                zznl service = (zznl) owner;

                // The client is read from field e when the case runs, not when the task is built.
                // A task made before e was set still sends if e is set by then.
                zzgb client = service.e;
                if (client == null) {
                    zzgu log = ((zzic) service.b).g;
                    zzic.l(log);
                    log.g.a("Discarding data. Failed to set user property");
                }
                else {
                    zzr data = (zzr) target;
                    // With omitPayload true, V gets null in place of the payload; the zzr target
                    // is passed as the third argument either way.
                    service.V(client, omitPayload ? null : (zzpl) payload, data);
                    // Q follows V only on the branch that had a client; the discard branch never
                    // calls it.
                    service.Q();
                }
            }
            /**
             * Same flow as case 0, but the payload is cast to zzbh and the discard message names
             * an event.
             */
            case 1 -> {
                zznl service = (zznl) owner;

                zzgb client = service.e;
                if (client == null) {
                    zzgu log = ((zzic) service.b).g;
                    zzic.l(log);
                    log.g.a("Discarding data. Failed to send event to service");
                }
                else {
                    zzr data = (zzr) target;
                    service.V(client, omitPayload ? null : (zzbh) payload, data);
                    service.Q();
                }
            }
            /**
             * Same flow again, with a zzah payload, the type the second constructor stores.
             */
            case 2 -> {
                zznl service = (zznl) owner;
                zzgb remote = service.e;

                if (remote == null) {
                    zzgu log = ((zzic) service.b).g;
                    zzic.l(log);
                    log.g.a("Discarding data. Failed to send conditional user property to service");
                }
                else {
                    zzr data = (zzr) target;
                    service.V(remote, omitPayload ? null : (zzah) payload, data);
                    service.Q();
                }
            }
