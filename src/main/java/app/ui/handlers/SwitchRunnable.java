package app.ui.handlers;

import android.os.Handler;
import android.os.Looper;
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
import com.fenrivel.haloswan.ui.ServerGroupActivity;
import com.fenrivel.haloswan.ui.model.HaloServerTitle;

import java.util.ArrayList;
import java.util.List;

import app.http.request.RequestCall;
import app.http.request.RequestRegistry;
import recycler.UltimateRecyclerAdapter;
import app.jalsano.AuthBaseFragment;
import app.server.ServerSelector;
import app.teltetor.VpnManager;
import app.sync.CountdownTask;
import app.view.ViewEntry;
import installation.CheckoutStateHolder;

/**
 * One Runnable type for many jobs. The action code picks how target is cast, so a mismatched
 * target throws ClassCastException.
 */
public final class SwitchRunnable implements Runnable {
    public final int action;
    public final Object target;

    public SwitchRunnable(Object obj, int i) {
        this.action = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        int i = this.action;
        Object obj = this.target;
        switch (i) {
            // Rebuilds the server group list only while the activity is alive and the adapter is
            // attached to a view.
            case 0: {
                ServerGroupActivity serverGroupActivity = (ServerGroupActivity) ((CheckoutStateHolder) obj).owner;
                if (!serverGroupActivity.isFinishing() && !serverGroupActivity.isDestroyed()) {
                    UltimateRecyclerAdapter adapter = serverGroupActivity.adapter;
                    if (adapter != null && adapter.attachedView != null) {
                        HaloServerTitle defaultTitle;
                        if (VpnManager.getInstance().connectType == 1) {
                            defaultTitle = VpnManager.getInstance().currentTitle;
                        } else if (VpnManager.getInstance().connectType == 2) {
                            defaultTitle = VpnManager.getInstance().defaultTitle;
                        } else {
                            defaultTitle = null;
                        }
                        List arrayList = new ArrayList();
                        for (Object item : serverGroupActivity.adapter.items) {
                            if (item instanceof HaloServerTitle) {
                                HaloServerTitle haloServerTitle = (HaloServerTitle) item;
                                arrayList.add(haloServerTitle);
                                // The index counts titles only. With items [T0, S, T1] and
                                // selectedIndex 1, T1 is chosen.
                                if (defaultTitle == null && arrayList.size() - 1 == serverGroupActivity.selectedIndex) {
                                    defaultTitle = haloServerTitle;
                                }
                            }
                        }
                        serverGroupActivity.showServers(ServerSelector.sortTitles(arrayList), defaultTitle);
                        return;
                    }
                }
                return;
            }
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
            default: {
                RequestCall requestCall = (RequestCall) obj;
                // A cancelled call is unregistered without running.
                if (requestCall.canceled || requestCall.cancelledFlag.get()) {
                    RequestRegistry.unregister(requestCall);
                    return;
                }
                try {
                    requestCall.doExecute();
                    return;
                } catch (RuntimeException e) {
                    // The failure is posted to the main looper rather than thrown on this thread.
                    new Handler(Looper.getMainLooper()).post(new DispatchRunnable(29, requestCall, e));
                    return;
                }
            }
        }
    }
}
