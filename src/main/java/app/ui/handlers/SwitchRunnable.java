/*
 * Runnable whose action code picks the job and how target is cast. Action 0 re-sorts the title
 * rows of a ServerGroupActivity, reached through a CheckoutStateHolder, and shows them again with
 * a selected title. Any other action runs a RequestCall on the current thread unless it was
 * cancelled, and reports a RuntimeException to the main thread.
 */
package app.ui.handlers;

import android.os.Handler;
import android.os.Looper;

import com.fenrivel.haloswan.ui.ServerGroupActivity;
import com.fenrivel.haloswan.ui.model.HaloServerTitle;

import java.util.ArrayList;

import app.http.request.RequestCall;
import app.http.request.RequestRegistry;
import recycler.UltimateRecyclerAdapter;
import app.server.ServerSelector;
import app.teltetor.VpnManager;
import installation.CheckoutStateHolder;

/**
 * One Runnable type for many jobs. The action code picks how target is cast, so a mismatched
 * target throws ClassCastException. (The actions no app code constructs stand in
 * leftout/app/ui/handlers/SwitchRunnable.java.)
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
            case 0: {
                ServerGroupActivity serverGroupActivity = (ServerGroupActivity) ((CheckoutStateHolder) obj).target;
                if (!serverGroupActivity.isFinishing() && !serverGroupActivity.isDestroyed()) {
                    UltimateRecyclerAdapter adapter = serverGroupActivity.adapter;
                    // Rows are rebuilt only while the adapter exists and has an attached view.
                    if (adapter != null && adapter.attachedView != null) {
                        HaloServerTitle defaultTitle;
                        // connectType 1 or 2 decides the selection; otherwise the selection is
                        // taken from selectedIndex below.
                        if (VpnManager.getInstance().connectType == 1) {
                            defaultTitle = VpnManager.getInstance().currentTitle;
                        } else if (VpnManager.getInstance().connectType == 2) {
                            defaultTitle = VpnManager.getInstance().defaultTitle;
                        } else {
                            defaultTitle = null;
                        }
                        ArrayList arrayList = new ArrayList();
                        for (Object item : serverGroupActivity.adapter.items) {
                            if (item instanceof HaloServerTitle) {
                                HaloServerTitle haloServerTitle = (HaloServerTitle) item;
                                arrayList.add(haloServerTitle);
                                // selectedIndex counts title rows only: with items [title A,
                                // server, title B] and selectedIndex 1, the selected title is B.
                                if (defaultTitle == null && arrayList.size() - 1 == serverGroupActivity.selectedIndex) {
                                    defaultTitle = haloServerTitle;
                                }
                            }
                        }
                        // sortTitles runs after the selection is picked, so the selected object
                        // stays the same title even if its position changes.
                        serverGroupActivity.showServers(ServerSelector.sortTitles(arrayList), defaultTitle);
                        return;
                    }
                }
                return;
            }
            default: {
                RequestCall requestCall = (RequestCall) obj;
                // A call cancelled by either flag is unregistered from RequestRegistry and never
                // executed.
                if (requestCall.canceled || requestCall.cancelledFlag.get()) {
                    RequestRegistry.unregister(requestCall);
                    return;
                }
                try {
                    // doExecute runs on the thread this Runnable runs on, and only
                    // RuntimeException is caught.
                    requestCall.doExecute();
                    return;
                } catch (RuntimeException e) {
                    // The failure is posted to the main looper as a DispatchRunnable built from
                    // code 29, the call and the exception.
                    new Handler(Looper.getMainLooper()).post(new DispatchRunnable(29, requestCall, e));
                    return;
                }
            }
        }
    }
}
