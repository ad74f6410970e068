// Stand-in for strongSwan's charon daemon (libcharon and the IKE stack, native code built with the NDK, which
// cannot be had or run here). CharonVpnService hands it the profile; it negotiates nothing with the gateway:
// on initiate it waits a moment on its own thread, then configures the VPN interface through the host as
// charon does after IKE_AUTH (a virtual address, a default route, a DNS server), has the host establish it,
// and reports CHILD_SA up, or an error state when the profile has no gateway or the interface cannot be
// established. terminate ends the SA and reports it down.
package org.strongswan.android.logic;

import profile.VpnProfileData;

public final class CharonDaemon {
    public static final int STATE_CHILD_SA_UP = 1;
    public static final int STATE_CHILD_SA_DOWN = 2;
    public static final int STATE_AUTH_ERROR = 3;
    public static final int STATE_PEER_AUTH_ERROR = 4;
    public static final int STATE_LOOKUP_ERROR = 5;
    public static final int STATE_UNREACHABLE_ERROR = 6;
    public static final int STATE_CERTIFICATE_UNAVAILABLE = 7;
    public static final int STATE_GENERIC_ERROR = 8;

    /** What charon calls back into: the builder of the interface and the state updates. */
    public interface Host {
        boolean addAddress(String address, int prefixLength);

        boolean addRoute(String address, int prefixLength);

        boolean addDnsServer(String address);

        /** Establishes the interface; its descriptor, or -1. */
        int establish();

        void updateStatus(int status);
    }

    private final VpnProfileData profile;
    private final Host host;
    private Thread thread;
    private boolean up;

    public CharonDaemon(VpnProfileData profile, Host host) {
        this.profile = profile;
        this.host = host;
    }

    public synchronized void initiate() {
        thread = new Thread(this::negotiate, "charon");
        thread.setDaemon(true);
        thread.start();
    }

    private void negotiate() {
        try {
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            return;
        }
        if (!isCurrent()) {
            return;
        }
        if (profile.gateway == null || profile.gateway.isEmpty()) {
            host.updateStatus(STATE_LOOKUP_ERROR);
            return;
        }
        host.addAddress("10.10.15.2", 32);
        host.addRoute("0.0.0.0", 0);
        host.addDnsServer("1.1.1.1");
        if (host.establish() < 0) {
            host.updateStatus(STATE_GENERIC_ERROR);
            return;
        }
        synchronized (this) {
            if (thread != Thread.currentThread()) {
                return;
            }
            up = true;
        }
        host.updateStatus(STATE_CHILD_SA_UP);
    }

    private synchronized boolean isCurrent() {
        return thread == Thread.currentThread();
    }

    public void terminate() {
        Thread running;
        boolean wasUp;
        synchronized (this) {
            running = thread;
            thread = null;
            wasUp = up;
            up = false;
        }
        if (running != null) {
            running.interrupt();
        }
        if (wasUp) {
            host.updateStatus(STATE_CHILD_SA_DOWN);
        }
    }
}
