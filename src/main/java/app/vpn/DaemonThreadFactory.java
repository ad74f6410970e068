/*
 * Creates daemon threads whose name is fixed by the kind given at construction, so each executor
 * built on one factory gets threads with a recognisable name that never keep the process alive.
 * Each newThread call wraps the runnable in a fresh, unstarted Thread; nothing is pooled or
 * counted.
 */
package app.vpn;

import java.util.concurrent.ThreadFactory;

public final class DaemonThreadFactory implements ThreadFactory {

    /**
     * Selects the thread name and stays fixed for the factory's lifetime, so every thread from one
     * instance shares a name. Values 0 to 7 each have their own name, and any other value,
     * negative ones included, takes the default branch.
     */
    public final int kind;

    public DaemonThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(final Runnable runnable) {
        switch (kind) {
            case 0: {
                final Thread thread = new Thread(runnable, "TProxyStop");
                // Daemon status has to be set before the thread is started; the JVM does not wait
                // for daemon threads at shutdown.
                thread.setDaemon(true);
                return thread;
            }
            case 1: {
                final Thread thread = new Thread(runnable, "V2RayCleanup");
                thread.setDaemon(true);
                return thread;
            }
            case 2: {
                final Thread thread = new Thread(runnable, "SwanStartup");
                thread.setDaemon(true);
                return thread;
            }
            case 3: {
                final Thread thread = new Thread(runnable, "CheckoutObservation");
                thread.setDaemon(true);
                return thread;
            }
            case 4: {
                final Thread thread = new Thread(runnable, "InstallAttribution");
                thread.setDaemon(true);
                return thread;
            }
            case 5: {
                final Thread thread = new Thread(runnable, "InstallReferrerDeadline");
                thread.setDaemon(true);
                return thread;
            }
            case 6: {
                final Thread thread = new Thread(runnable, "AppProxyCatalog");
                thread.setDaemon(true);
                return thread;
            }
            case 7: {
                final Thread thread = new Thread(runnable, "VpnNativeDiagnostics");
                thread.setDaemon(true);
                return thread;
            }
            default: {
                final Thread thread = new Thread(runnable, "ClientAsnNetwork");
                thread.setDaemon(true);
                return thread;
            }
        }
    }
}
