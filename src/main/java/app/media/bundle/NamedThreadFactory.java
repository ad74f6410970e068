package app.media.bundle;

import java.util.concurrent.ThreadFactory;

/**
 * ThreadFactory that gives every thread the same name and daemon flag.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final String threadName;
    public final boolean daemon;

    public NamedThreadFactory(String name, boolean daemon) {
        this.threadName = name; this.daemon = daemon;
    }

    @Override
    public final Thread newThread(Runnable r) {
        // Every thread gets the same name, so names don't tell threads apart.
        Thread t = new Thread(r, threadName);
        // Daemon threads don't keep the JVM from exiting.
        t.setDaemon(daemon);
        return t;
    }
}
