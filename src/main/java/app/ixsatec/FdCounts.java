package app.ixsatec;

/**
 * This process's open file descriptors by kind, from /proc/self/fd. total is the full count (-1
 * when unreadable); the per-kind counts cover only the scanned entries, and truncated tells that
 * not all were scanned.
 */
public final class FdCounts {
    public final int total;
    public int sockets;
    public int pipes;
    public int eventfds;
    public int anonInodes;
    public int devices;
    public int files;
    public int unknown;
    public int scanned;
    public boolean truncated;

    public FdCounts(int total) {
        this.total = total;
    }
}
