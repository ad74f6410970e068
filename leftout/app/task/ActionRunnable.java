// Lines moved out of src/main/java/app/task/ActionRunnable.java: the library roles that no app
// code constructs: kind 0 (a purchase callback accept), 1 (Glide executor thread with StrictMode),
// 2 (Play HSDP loading panel removal), 3 and 4 (Play HSDP service connection manager bind and
// connect), 5 (HSDP endSession call), 9 (ListenableFuture to coroutine continuation) and the
// default kind (WorkManager work scheduling), with the imports they used; and the second
// constructor form (target before payload), whose one caller now uses the first. Not compiled.

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import app.config.ActionCallback;
import app.config.ServerRequestTask;
import com.google.android.gms.internal.playcore_hsdp.zza;
import com.google.android.gms.internal.playcore_hsdp.zzc;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenrivel.haloswan.base.BaseActivity;
import com.fenrivel.haloswan.ui.MainActivity;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.vpn.VpnFlowState;
import app.adapters.DispatchHolder;
import app.binder.ServiceDeathRecipient;
import app.callbacks.VpnAnalytics;
import app.coroutines.SuspendContinuation;
import app.disconnect.DisconnectAdCallback;
import app.disconnect.DisconnectTimeoutTask;
import app.executor.PoolThreadFactory;
import app.hsdp.BinderInterfaceFactory;
import app.hsdp.HsdpClient;
import app.hsdp.SessionCallback;
import app.hsdpservice.HsdpService;
import app.hsdpservice.HsdpServiceProxy;
import app.scheduling.WorkDelayTracker;
import app.teltetor.AppRuntimeHelper;
import app.teltetor.ServerSwitcher;
import app.teltetor.VpnManager;
import app.strings.StringHelper;
import app.ui.handlers.MainActivityTask;
import app.base2.ExceptionLogger;
import app.glue.Callback;
import app.work.WorkLogger;
import app.teltetor.ResultCallback;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import org.strongswan.android.logic.VpnStateService;

    /**
     * Chooses the work by kind. payload and target change meaning with each kind, and the casts
     * below throw ClassCastException if a constructor call paired the wrong objects with a kind.
     */
    public final void run() {
        int i = this.kind;
        switch (i) {
            case 0:
                ((PurchaseCallback) this.payload).accept(this.target);
                return;
            case 1:
                // Kind 1 runs the task in payload on the current thread. When network operations
                // are prevented, the thread policy is set first, so a network call from the task
                // ends the process through penaltyDeath.
                PoolThreadFactory factory = (PoolThreadFactory) this.target;
                if (factory.preventNetworkOperations) {
                    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyDeath().build());
                }
                try {
                    ((Runnable) this.payload).run();
                    return;
                } catch (Throwable t) {
                    // The strategy is touched only by getClass(), which throws
                    // NullPointerException when it is null. Otherwise the throwable is only
                    // logged, so the thread survives a failing task.
                    factory.uncaughtThrowableStrategy.getClass();
                    if (Log.isLoggable("GlideExecutor", 6)) {
                        Log.e("GlideExecutor", "Request threw uncaught throwable", t);
                        return;
                    }
                    return;
                }
            case 2:
                // Kind 2 removes the view only while it has a parent, since removing a detached
                // view throws, and tertiary is cleared whether or not the removal worked.
                AppRuntimeHelper appRuntimeHelper = (AppRuntimeHelper) this.payload;
                View view = (View) this.target;
                Log.i("HsdpLoadingPanel", "hideLoading");
                try {
                    if (view.getParent() != null) {
                        ((WindowManager) appRuntimeHelper.secondary).removeView(view);
                    }
                } catch (RuntimeException e) {
                    Log.e("HsdpLoadingPanel", "Error removing view from WindowManager", e);
                }
                appRuntimeHelper.tertiary = null;
                return;
            case 3:
                // Kind 3 has three outcomes. With l null and b false, the task is queued and
                // binding starts; with b true a bind is pending, so the task is only queued;
                // otherwise the task runs at once on this thread.
                com.google.gson.d_2 connectionManager = (com.google.gson.d_2) this.payload;
                Runnable pendingTask = (Runnable) this.target;
                if (connectionManager.l == null && !connectionManager.b) {
                    if (Log.isLoggable("ServiceConnMgrImpl", 4)) {
                        Log.i("ServiceConnMgrImpl", "Initiate binding to the service.");
                    }
                    ArrayList arrayList = (ArrayList) connectionManager.f;
                    // Locks on the list itself, because tasks are added here and drained under the
                    // same lock in kind 4.
                    synchronized (arrayList) {
                        arrayList.add(pendingTask);
                    }
                    androidx.room.j_2 serviceConnection = new androidx.room.j_2(connectionManager, 2);
                    // The connection and b are set before bindService, so a second task arriving
                    // before the result is queued instead of starting another bind.
                    connectionManager.k = serviceConnection;
                    connectionManager.b = true;
                    if (!((Context) connectionManager.d).bindService((Intent) connectionManager.h, serviceConnection, 65)) {
                        if (Log.isLoggable("ServiceConnMgrImpl", 4)) {
                            Log.i("ServiceConnMgrImpl", "Failed to bind to the service.");
                        }
                        // On a failed bind, b is reset and the queue is emptied, so the queued
                        // tasks, the new one included, never run, and a later task starts binding
                        // again.
                        connectionManager.b = false;
                        arrayList = (ArrayList) connectionManager.f;
                        synchronized (arrayList) {
                            arrayList.clear();
                            break;
                        }
                    }
                } else if (connectionManager.b) {
                    if (Log.isLoggable("ServiceConnMgrImpl", 4)) {
                        Log.i("ServiceConnMgrImpl", "Waiting to bind to the service.");
                    }
                    ArrayList arrayList2 = (ArrayList) connectionManager.f;
                    synchronized (arrayList2) {
                        arrayList2.add(pendingTask);
                    }
                } else {
                    pendingTask.run();
                    break;
                }
                break;
            case 4:
                androidx.room.j_2 connection = (androidx.room.j_2) this.payload;
                com.google.gson.d_2 manager = (com.google.gson.d_2) connection.c;
                // Kind 4 stores the interface made from the binder in target before draining the
                // queue. Queued tasks therefore run with l set, and later kind 3 calls, seeing l
                // not null and b false, run their tasks directly.
                manager.l = (IInterface) ((BinderInterfaceFactory) manager.i).asInterface((IBinder) this.target);
                Log.i("ServiceConnMgrImpl", "notifyOnConnected");
                Iterator<HsdpClient> it = ((CopyOnWriteArrayList<HsdpClient>) manager.g).iterator();
                while (it.hasNext()) {
                    // The clients are only logged; getClass() is their only use here.
                    it.next().getClass();
                    Log.i("HsdpClientImpl", "HSDP bound service connected");
                }
                if (Log.isLoggable("ServiceConnMgrImpl", 4)) {
                    Log.i("ServiceConnMgrImpl", "linkToDeath");
                }
                // A failed linkToDeath is only logged, and the queued tasks still run.
                try {
                    ((IInterface) manager.l).asBinder().linkToDeath((ServiceDeathRecipient) manager.j, 0);
                } catch (RemoteException e) {
                    Log.e("ServiceConnMgrImpl", "linkToDeath failed", e);
                }
                com.google.gson.d_2 boundManager = (com.google.gson.d_2) connection.c;
                boundManager.b = false;
                synchronized ((ArrayList) boundManager.f) {
                    ArrayList arrayList3 = (ArrayList) boundManager.f;
                    int size = arrayList3.size();
                    // Tasks run in queue order while the lock is held, so a kind 3 call on another
                    // thread waits until the queue is drained and cleared.
                    for (int index = 0; index < size; index++) {
                        ((Runnable) arrayList3.get(index)).run();
                    }
                    ((ArrayList) boundManager.f).clear();
                }
                return;
            case 5:
                // Kind 5 sends the bundle and the session callback in one parcel as transaction
                // code 4, only when the service field is set; with no service it does nothing.
                HsdpClient client = (HsdpClient) this.payload;
                Bundle bundle = (Bundle) this.target;
                client.getClass();
                try {
                    HsdpService service = (HsdpService) client.connectionManager.l;
                    if (service != null) {
                        SessionCallback sessionCallback = client.sessionCallback;
                        zza proxy = (HsdpServiceProxy) service;
                        Parcel parcel = proxy.zza();
                        zzc.zzc(parcel, bundle);
                        zzc.zzd(parcel, sessionCallback);
                        proxy.zzb(4, parcel);
                        return;
                    }
                    return;
                } catch (DeadObjectException e) {
                    Log.e("HsdpClientImpl", "hsdpService is dead", e);
                    return;
                } catch (RemoteException e) {
                    Log.e("HsdpClientImpl", "Failed to call hsdpService.endSession", e);
                    return;
                }
            case 9:
                // Kind 9 blocks on the future and resumes the continuation with its value. The
                // future's exception wrapping is removed, so an ExecutionException caused by an
                // IOException resumes the continuation with that IOException.
                SuspendContinuation continuation = (SuspendContinuation) this.payload;
                try {
                    continuation.resumeWith(((ListenableFuture) this.target).get());
                    return;
                } catch (Throwable t) {
                    Throwable cause = t.getCause();
                    // A throwable with no cause, such as a plain CancellationException, is passed
                    // on as it is.
                    if (cause == null) {
                        cause = t;
                    }
                    // Cancellation cancels the continuation instead of resuming it with a failure.
                    if (t instanceof CancellationException) {
                        continuation.cancel(cause);
                        return;
                    } else {
                        continuation.resumeWith(kotlin.ResultKt.createFailure(cause));
                        return;
                    }
                }
            default:
                // The default kind logs the id of the work spec in payload and hands that one spec
                // to the scheduler of the tracker in target.
                WorkLogger logger = WorkLogger.get();
                String tag = WorkDelayTracker.TAG;
                ResultCallback[] workSpecs = new ResultCallback[1];
                String supportSubkind = ((ResultCallback) this.payload).id;
                workSpecs[0] = (ResultCallback) this.payload;
                logger.log(tag, StringHelper.concat("Scheduling work ", supportSubkind));
                ((WorkDelayTracker) this.target).scheduler.schedule(workSpecs);
                return;
        }
    }

    // Takes target before payload.
    public ActionRunnable(int kind, Object target, Object payload, boolean swapped) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }
