/*
 * When run, dispatches the stored request through the stored dispatcher once. Both branches make
 * the same call, so mode does not change the result.
 */
package app.tasks;

import requests.Request;

import dispatchers.Dispatcher;

public final class DelayedRunnable implements Runnable {

    public final Dispatcher dispatcher;

    public final Request request;

    public final int mode;

    public DelayedRunnable(Dispatcher dispatcher, Request request, int mode) {
        this.mode = mode;
        this.dispatcher = dispatcher;
        this.request = request;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                dispatcher.dispatch(request);
                return;
            default:
                dispatcher.dispatch(request);
        }
    }
}
