/*
 * Freezes one resource reading: the constructor takes the sampled counts as given and copies each
 * per-kind fd field out of a mutable FdCounts, so later changes to that FdCounts do not reach the
 * snapshot.
 */
package app.ixsatec;

/**
 * One NativeDiagnostics.captureSnapshot reading: thread and fd counts, PSS, Java and native heap
 * in MB (-1 where unknown), and the fd breakdown.
 */
public final class ResourceSnapshot {
    public final int threads;
    public final int fds;
    public final int pssMb;
    public final int javaHeapMb;
    public final int nativeHeapMb;
    public final int sockets;
    public final int pipes;
    public final int eventfds;
    public final int anonInodes;
    public final int files;
    public final int devices;
    public final int unknown;
    /**
     * When truncated is true, the per-kind counts cover only these scanned entries, not every open
     * descriptor.
     */
    public final int scanned;
    public final boolean truncated;

    public ResourceSnapshot(int threads, int fds, int pssMb, int javaHeapMb, int nativeHeapMb, FdCounts counts) {
        this.threads = threads;
        this.fds = fds;
        this.pssMb = pssMb;
        this.javaHeapMb = javaHeapMb;
        this.nativeHeapMb = nativeHeapMb;
        // counts must not be null, or the constructor throws NullPointerException here.
        this.sockets = counts.sockets;
        this.pipes = counts.pipes;
        this.eventfds = counts.eventfds;
        this.anonInodes = counts.anonInodes;
        this.files = counts.files;
        this.devices = counts.devices;
        this.unknown = counts.unknown;
        this.scanned = counts.scanned;
        this.truncated = counts.truncated;
    }
}
