// Lines moved out of src/main/java/app/config/ServerRequestTask.java: kind 0, the Play services
// measurement event merger (mergeEventParams, MeasurementContext), and kind 6, Firebase
// Performance's OkHttp callback wrapper (its constructor and the metric branches of onFailure and
// onResponse), which no app code constructs, with their imports. (Kind 1's OkHttp types, written
// under shortened names, now use okhttp3.Call, Callback, Response and ResponseBody.) Not compiled.

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Pair;
import com.google.android.gms.internal.measurement.zzhr;
import com.google.android.gms.internal.measurement.zzhs;
import com.google.android.gms.internal.measurement.zzhw;
import com.google.android.gms.measurement.internal.zzgu;
import com.google.android.gms.measurement.internal.zzic;
import com.google.android.gms.measurement.internal.zzpg;
import com.google.android.gms.measurement.internal.zzpk;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.perf.util.Timer;
import java.io.Serializable;
import app.device.ActiveCall;
import app.dispatch5.TextBuilders;
import app.metrics.HttpMetric;
import app.net.HttpBody;
import app.net.HttpRequest;
import app.net.HttpResponse;
import app.net.NetworkCall;
import app.net.RequestUrl;
import app.net.ResponseCallback;
import app.perf.MetricConfig;

    /**
     * Events with an "_eid" parameter are merged here. A non-"_ep" event is stored as the main
     * event, and an "_ep" event takes its name from "_en" and gains the main event's parameters.
     * Across calls, target holds the main event, state holds its id, and generation holds the
     * number of children still expected. Events without "_eid" are rebuilt with their own name and
     * parameters.
     */
    public zzhs mergeEventParams(zzhs event, String packageName) {
        String eventName = event.zzd();
        List params = event.zza();
        MeasurementContext context = (MeasurementContext) this.source;
        zzpg store = context.store;
        zzic service = (zzic) context.service;
        store.j0();
        zzhw idParam = zzpk.N(event, "_eid");
        Long eventId = (Long) (idParam == null ? null : zzpk.V(idParam));
        if (eventId != null) {
            if (eventName.equals("_ep")) {
                store.j0();
                zzhw nameParam = zzpk.N(event, "_en");
                eventName = (String) (nameParam == null ? null : zzpk.V(nameParam));
                if (TextUtils.isEmpty(eventName)) {
                    zzgu log = service.g;
                    zzic.l(log);
                    log.h.b("Extra parameter without an event name. eventId", eventId);
                    return null;
                }
                // The main event is read from the database only when the cached one is missing or
                // has a different id.
                if (this.target == null || this.state == null || eventId.longValue() != ((Long) this.state).longValue()) {
                    EventDatabase database = store.d;
                    zzpg.T(database);
                    zzic databaseService = (zzic) database.service;
                    database.verifyThread();
                    database.verifyReady();
                    Cursor cursor = null;
                    Pair<zzhs, Long> mainEvent = null;
                    try {
                        cursor = database.getDatabase()
                                .rawQuery("select main_event, children_to_process from main_event_params where app_id=? and event_id=?",
                                new String[]{packageName, eventId.toString()});
                        if (!cursor.moveToFirst()) {
                            zzgu log = databaseService.g;
                            zzic.l(log);
                            log.o.a("Main event not found");
                        } else {
                            byte[] blob = cursor.getBlob(0);
                            Long childrenToProcess = cursor.getLong(1);
                            try {
                                zzhs storedEvent = (zzhs) ((zzhr) zzpk.o0(zzhs.zzp(), blob)).zzbd();
                                mainEvent = Pair.create(storedEvent, childrenToProcess);
                            } catch (IOException ex) {
                                zzgu log = databaseService.g;
                                zzic.l(log);
                                log.g.d("Failed to merge main event. appId, eventId",
                                        zzgu.L(packageName), eventId, ex);
                            }
                        }
                    } catch (SQLiteException ex) {
                        zzgu log = databaseService.g;
                        zzic.l(log);
                        log.g.b("Error selecting main event", ex);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // A child whose main event cannot be found or parsed is dropped by returning
                    // null.
                    if (mainEvent == null || mainEvent.first == null) {
                        zzgu log = service.g;
                        zzic.l(log);
                        log.h.c(eventName, "Extra parameter without existing main event. eventName, eventId", eventId);
                        return null;
                    }
                    this.target = mainEvent.first;
                    this.generation = mainEvent.second;
                    store.j0();
                    this.state = (Long) zzpk.P((zzhs) this.target, "_eid");
                }
                // The count goes down once per child. With "_epc" of 3, the first two children
                // save counts 2 and 1, and the third reaches 0 and clears the stored rows.
                if (--this.generation <= 0L) {
                    EventDatabase database = store.d;
                    zzpg.T(database);
                    zzic databaseService = (zzic) database.service;
                    database.verifyThread();
                    zzgu log = databaseService.g;
                    zzic.l(log);
                    log.o.b("Clearing complex main event info. appId", packageName);
                    try {
                        // This deletes every stored main event for the app id, not only the one
                        // for this event id.
                        database.getDatabase().execSQL("delete from main_event_params where app_id=?", new String[]{packageName});
                    } catch (SQLiteException ex) {
                        zzgu errorLog = databaseService.g;
                        zzic.l(errorLog);
                        errorLog.g.b("Error clearing complex main event", ex);
                    }
                } else {
                    EventDatabase database = store.d;
                    zzpg.T(database);
                    database.saveMainEvent(packageName, eventId, this.generation, (zzhs) this.target);
                }
                ArrayList merged = new ArrayList();
                for (zzhw param : (List<zzhw>) ((zzhs) this.target).zza()) {
                    store.j0();
                    if (zzpk.N(event, param.zzb()) == null) {
                        merged.add(param);
                    }
                }
                // The main event's parameters that the child lacks come first, followed by all of
                // the child's own parameters, so on a shared name only the child's copy is kept.
                if (!merged.isEmpty()) {
                    merged.addAll(params);
                    params = merged;
                } else {
                    zzgu log = service.g;
                    zzic.l(log);
                    log.h.b("No unique parameters in main event. eventName", eventName);
                }
            } else {
                this.state = eventId;
                this.target = event;
                store.j0();
                Serializable zero = 0L;
                zzhw countParam = zzpk.N(event, "_epc");
                Serializable count = countParam == null ? null : zzpk.V(countParam);
                // A missing "_epc" counts as 0, and a count that is not positive is never saved,
                // so later children of this event will find no main event.
                this.generation = (Long) (count != null ? count : zero);
                if (this.generation <= 0L) {
                    zzgu log = service.g;
                    zzic.l(log);
                    log.h.b("Complex event with zero extra param count. eventName", eventName);
                } else {
                    EventDatabase database = store.d;
                    zzpg.T(database);
                    database.saveMainEvent(packageName, eventId, this.generation, event);
                }
            }
        }
        zzhr builder = (zzhr) event.zzco();
        builder.zzl(eventName);
        builder.zzi();
        builder.zzh(params);
        return (zzhs) builder.zzbd();
    }

    public ServerRequestTask(MeasurementContext task) {
        this.kind = 0;
        this.source = task;
    }

    public ServerRequestTask(ResponseCallback source, MetricConfig metricConfig, Timer start, long generation) {
        this.kind = 6;
        this.target = source;
        this.state = new HttpMetric(metricConfig);
        this.generation = generation;
        this.source = start;
    }

    // onFailure:
            default:
                HttpMetric metric = (HttpMetric) this.state;
                HttpRequest originalRequest = ((ActiveCall) call).originalRequest;
                if (originalRequest != null) {
                    RequestUrl requestUrl = originalRequest.url;
                    if (requestUrl != null) {
                        metric.setUrl(requestUrl.toUrl().toString());
                    }
                    String method = originalRequest.method;
                    if (method != null) {
                        metric.setPath(method);
                    }
                }
                metric.setError(this.generation);
                TextBuilders.recordTimer((Timer) this.source, metric, metric);
                ((ResponseCallback) this.target).onFailure(call, exception);
        }

    // onResponse:
                default:
                    FirebasePerfOkHttpClient.a(
                        response,
                        (HttpMetric) this.state,
                        this.generation,
                        ((Timer) this.source).b());
                    ((ResponseCallback) this.target).onResponse(call, response);
            }
