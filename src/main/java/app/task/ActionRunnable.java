package app.task;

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
 * One Runnable for several deferred actions. kind picks the branch in run, and each branch casts
 * payload and target to its own types, so each kind must be built with the matching argument
 * types.
 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object payload;
    public final Object target;

    public ActionRunnable(int kind, Object payload, Object target) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    /**
     * Runs only if the ServerRequestTask accepts this attempt. target must be a DispatchHolder
     * whose first is that task and whose second is the MainActivity.
     */
    private final void connectToServers() {
        if (((ServerRequestTask) ((DispatchHolder) this.target).first).tryRunOnce(new MainActivityTask(((MainActivity) ((DispatchHolder) this.target).second), 4))) {
            VpnFlowState vpnFlowState = ((MainActivity) ((DispatchHolder) this.target).second).vpnServiceConnection.getService() != null ? ((MainActivity) ((DispatchHolder) this.target).second).vpnServiceConnection.getService().flowState : null;
            ServerSwitcher serverSwitcher = ((MainActivity) ((DispatchHolder) this.target).second).serverSwitcher;
            boolean halted = serverSwitcher != null && serverSwitcher.halted;
            String valueOf = String.valueOf(vpnFlowState);
            int level = ExceptionLogger.DEFAULT_LEVEL;
            // If the service is disconnecting or the switcher is halted, the attempt ends with
            // connect state 4 and a UI refresh. No connection starts.
            if (((MainActivity) ((DispatchHolder) this.target).second).vpnServiceConnection.getService() != null && vpnFlowState == VpnFlowState.DISCONNECTING) {
                VpnManager.getInstance().flagOn.set(false);
                ((MainActivity) ((DispatchHolder) this.target).second).setConnectState(4);
                ((MainActivity) ((DispatchHolder) this.target).second).updateUi();
                return;
            } else if (halted) {
                VpnManager.getInstance().flagOn.set(false);
                ((MainActivity) ((DispatchHolder) this.target).second).setConnectState(4);
                ((MainActivity) ((DispatchHolder) this.target).second).updateUi();
                return;
            } else {
                // The flag is cleared on every path, including the one that goes on to connect.
                VpnManager.getInstance().flagOn.set(false);
                List<HaloServer> usefulServers;
                // connectType 0 always uses the manager's useful servers. Otherwise the current
                // title's list is used first, then payload, then the manager's list when payload
                // is null.
                if (VpnManager.getInstance().connectType == 0) {
                    usefulServers = VpnManager.getInstance().getUsefulServers();
                } else if (VpnManager.getInstance().currentTitle == null || VpnManager.getInstance().currentTitle.usefulHaloServers == null) {
                    List<HaloServer> list = (List) this.payload;
                    usefulServers = list == null ? VpnManager.getInstance().getUsefulServers() : list;
                } else {
                    usefulServers = VpnManager.getInstance().currentTitle.usefulHaloServers;
                }
                // A null filtered list ends the attempt with only the flag cleared.
                List filtered = ((MainActivity) ((DispatchHolder) this.target).second).filterServers(usefulServers);
                if (filtered != null) {
                    List modifiableList = MainActivity.toMutableList(filtered);
                    modifiableList.size();
                    ServerSwitcher serverSwitcher2 = ((MainActivity) ((DispatchHolder) this.target).second).serverSwitcher;
                    // connect runs under the switcher's monitor, so it cannot interleave with
                    // other code that locks the same switcher.
                    synchronized (serverSwitcher2) {
                        serverSwitcher2.connect(true, false, modifiableList);
                    }
                    // connectPending is set only after connect has returned.
                    VpnManager.getInstance().connState.connectPending = true;
                    ((MainActivity) ((DispatchHolder) this.target).second).onConnectStarted();
                    return;
                }
                return;
            }
        }
    }

    @Override
    public final void run() {
        // The kind selects which deferred action runs on payload and target.
        int i = this.kind;
        switch (i) {
            case 0:
                ((PurchaseCallback) this.payload).accept(this.target);
                return;
            case 1:
                // With preventNetworkOperations set, any network call on this thread kills the
                // process.
                PoolThreadFactory factory = (PoolThreadFactory) this.target;
                if (factory.preventNetworkOperations) {
                    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyDeath().build());
                }
                try {
                    ((Runnable) this.payload).run();
                    return;
                } catch (Throwable t) {
                    factory.uncaughtThrowableStrategy.getClass();
                    if (Log.isLoggable("GlideExecutor", 6)) {
                        Log.e("GlideExecutor", "Request threw uncaught throwable", t);
                        return;
                    }
                    return;
                }
            case 2:
                AppRuntimeHelper appRuntimeHelper = (AppRuntimeHelper) this.payload;
                View view = (View) this.target;
                Log.i("HsdpLoadingPanel", "hideLoading");
                // Removal is tried only while the view still has a parent. tertiary is cleared
                // even if removal throws.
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
                com.google.gson.d_2 connectionManager = (com.google.gson.d_2) this.payload;
                Runnable pendingTask = (Runnable) this.target;
                // No interface and no bind in flight: the task is queued and binding starts. Bind
                // in flight: the task is queued. Already bound: the task runs now on this thread.
                if (connectionManager.l == null && !connectionManager.b) {
                    if (Log.isLoggable("ServiceConnMgrImpl", 4)) {
                        Log.i("ServiceConnMgrImpl", "Initiate binding to the service.");
                    }
                    ArrayList arrayList = (ArrayList) connectionManager.f;
                    synchronized (arrayList) {
                        // The task is queued before bindService so the connection callback finds
                        // it when draining the list.
                        arrayList.add(pendingTask);
                    }
                    androidx.room.j_2 serviceConnection = new androidx.room.j_2(connectionManager, 2);
                    connectionManager.k = serviceConnection;
                    connectionManager.b = true;
                    if (!((Context) connectionManager.d).bindService((Intent) connectionManager.h, serviceConnection, 65)) {
                        if (Log.isLoggable("ServiceConnMgrImpl", 4)) {
                            Log.i("ServiceConnMgrImpl", "Failed to bind to the service.");
                        }
                        // On bind failure the in-flight flag is reset and every queued task is
                        // dropped without running.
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
                // Wraps the binder, notifies clients and watches for death, and only then runs the
                // queued tasks.
                androidx.room.j_2 connection = (androidx.room.j_2) this.payload;
                com.google.gson.d_2 manager = (com.google.gson.d_2) connection.c;
                manager.l = (IInterface) ((BinderInterfaceFactory) manager.i).asInterface((IBinder) this.target);
                Log.i("ServiceConnMgrImpl", "notifyOnConnected");
                Iterator<HsdpClient> it = ((CopyOnWriteArrayList<HsdpClient>) manager.g).iterator();
                while (it.hasNext()) {
                    it.next().getClass();
                    Log.i("HsdpClientImpl", "HSDP bound service connected");
                }
                if (Log.isLoggable("ServiceConnMgrImpl", 4)) {
                    Log.i("ServiceConnMgrImpl", "linkToDeath");
                }
                // A failed linkToDeath is only logged. The queued tasks still run.
                try {
                    ((IInterface) manager.l).asBinder().linkToDeath((ServiceDeathRecipient) manager.j, 0);
                } catch (RemoteException e) {
                    Log.e("ServiceConnMgrImpl", "linkToDeath failed", e);
                }
                com.google.gson.d_2 boundManager = (com.google.gson.d_2) connection.c;
                // b is cleared before draining, so tasks arriving later run directly instead of
                // being queued.
                boundManager.b = false;
                // Queued tasks run in queue order while the list lock is held, and then the list
                // is emptied.
                synchronized ((ArrayList) boundManager.f) {
                    ArrayList arrayList3 = (ArrayList) boundManager.f;
                    int size = arrayList3.size();
                    for (int index = 0; index < size; index++) {
                        ((Runnable) arrayList3.get(index)).run();
                    }
                    ((ArrayList) boundManager.f).clear();
                }
                return;
            case 5:
                HsdpClient client = (HsdpClient) this.payload;
                Bundle bundle = (Bundle) this.target;
                client.getClass();
                try {
                    // With no bound service the bundle is dropped silently. Remote failures are
                    // logged and not rethrown.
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
            case 6:
                connectToServers();
                return;
            case 7:
                FirebaseAnalytics firebaseAnalytics = VpnAnalytics.analytics;
                // The event is logged before any navigation, even when payload is null.
                VpnAnalytics.logEventWithDomain(new Bundle(), "app_force_update");
                BaseActivity baseActivity = (MainActivity) this.target;
                String updateTarget = (String) this.payload;
                if (updateTarget != null) {
                    // A payload starting with "http" opens as a web link. Any other value is a
                    // package id: the market scheme is tried first, and the web store page is used
                    // when no activity handles it.
                    if (updateTarget.startsWith("http")) {
                        baseActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(updateTarget)));
                    } else {
                        try {
                            baseActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=".concat(updateTarget))));
                        } catch (ActivityNotFoundException e) {
                            baseActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=".concat(updateTarget))));
                        }
                    }
                }
                ActionCallback.getInstance().getClass();
                // Runs whether or not a page was opened.
                ActionCallback.onForceUpdate();
                return;
            case 8:
                VpnFlowState vpnFlowState = VpnFlowState.DISCONNECTING;
                MainActivity mainActivity = (MainActivity) this.target;
                Callback callback = mainActivity.callback;
                HaloServer haloServer = (HaloServer) this.payload;
                RefreshTask refreshTask = new RefreshTask(this, 7);
                callback.getClass();
                boolean[] handled;
                // Both paths first set the flow state to DISCONNECTING. Paid access skips the ad
                // and refreshes at once.
                if (VpnManager.getInstance().isPaidAccess()) {
                    int level = ExceptionLogger.DEFAULT_LEVEL;
                    if (mainActivity.vpnServiceConnection.getService() != null) {
                        mainActivity.vpnServiceConnection.getService().setFlowState(vpnFlowState);
                    }
                    refreshTask.run();
                } else {
                    if (mainActivity.vpnServiceConnection.getService() != null) {
                        mainActivity.vpnServiceConnection.getService().setFlowState(vpnFlowState);
                    }
                    VpnManager.getInstance().connState.disconnectPending = true;
                    final long startTime = mainActivity.getCurrentTime();
                    // A one-element array shared by the timeout task and the ad callback, so
                    // whichever fires first can mark the disconnect handled.
                    handled = new boolean[]{false};
                    DisconnectTimeoutTask timeoutTask = new DisconnectTimeoutTask(handled, mainActivity, startTime, haloServer, 0);
                    DisconnectAdCallback adCallback = new DisconnectAdCallback(handled, mainActivity, startTime, timeoutTask, haloServer);
                    AppRuntimeHelper.getInitHolder().getClass();
                    boolean shown = AppRuntimeHelper.tryShowAd(adCallback, "homeToDisconnect");
                    if (shown) {
                        Handler handler = mainActivity.handler;
                        if (handler != null) {
                            // The timeout fires after 30000 ms (30 s). It is posted only when an
                            // ad was shown and a handler exists.
                            handler.postDelayed(timeoutTask, 30000);
                        }
                    }
                    // With no ad shown and nothing handled yet, the refresh runs here and marks
                    // the disconnect handled.
                    if (!(shown || handled[0])) {
                        handled[0] = true;
                        int level = ExceptionLogger.DEFAULT_LEVEL;
                        VpnStateService.coreAlive.get();
                        VpnStateService.rayVpnServiceRunning.get();
                        refreshTask.run();
                    }
                }
                return;
            case 9:
                SuspendContinuation continuation = (SuspendContinuation) this.payload;
                try {
                    // get blocks until the future completes, and its value resumes the
                    // continuation.
                    continuation.resumeWith(((ListenableFuture) this.target).get());
                    return;
                } catch (Throwable t) {
                    // The cause is unwrapped, so an ExecutionException from get yields the task's
                    // own exception. A cancellation cancels the continuation instead of failing
                    // it.
                    Throwable cause = t.getCause();
                    if (cause == null) {
                        cause = t;
                    }
                    if (t instanceof CancellationException) {
                        continuation.cancel(cause);
                        return;
                    } else {
                        continuation.resumeWith(kotlin.ResultKt.createFailure(cause));
                        return;
                    }
                }
            default:
                // Any other kind schedules payload as a single work spec on target's scheduler and
                // logs its id first.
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
        // swapped is never read. It only gives this overload a distinct signature.
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }
}
