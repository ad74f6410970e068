/*
 * Tracks the lifecycle of a native core and a tun layer and mirrors it into Crashlytics custom
 * keys, so crash reports carry that state. Each synchronized stage method updates the stage
 * strings and running flags, then calls recordState. recordState remembers the connection id and
 * last operation, writes the crash keys and asks scheduleFlush for a flush. scheduleFlush keeps
 * only the newest pending operation and arms at most one task on a single daemon thread.
 * captureSnapshot reads thread and descriptor counts from /proc along with memory figures, and
 * logDiagnostics with reportCrashKeys turns such a snapshot into keys and a log line.
 */
package app.ixsatec;

import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.SystemClock;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenrivel.haloswan.SwanApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import app.callbacks.AppHandlers;
import app.core.StartupTask;
import app.crashreport.CrashlyticsWrapper;
import app.vpn.DaemonThreadFactory;

public abstract class NativeDiagnostics {
    /**
     * Reported under native_tun_build by both key writers.
     */
    private static final String NATIVE_BUILD_ID = "hev-2.19.0-buffer-lifetime.2";

    public static final AtomicInteger coreStartCount = new AtomicInteger();
    public static final AtomicInteger coreStopCount = new AtomicInteger();
    public static final AtomicInteger tunStartCount = new AtomicInteger();
    public static final AtomicInteger tunStopCount = new AtomicInteger();

    /**
     * A single daemon thread runs flush tasks one after another and does not keep the process
     * alive.
     */
    public static final ScheduledExecutorService flushScheduler =
            Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory(7));
    /**
     * Overwritten on every scheduleFlush call, so after a burst of operations only the newest one
     * is waiting.
     */
    public static final AtomicReference<ServerKey> pendingOp = new AtomicReference<>();
    /**
     * Set by scheduleFlush when it arms a task; while it is true, further calls only replace
     * pendingOp.
     */
    public static final AtomicBoolean flushScheduled = new AtomicBoolean();

    /**
     * Peak and baseline values feed the peak and delta keys; a baseline of -1 means it is not yet
     * known, which makes the reported delta -1.
     */
    public static volatile int threadPeak;
    public static volatile int fdPeak;
    public static volatile String coreStage = "idle";
    public static volatile String tunStage = "idle";
    /**
     * -1 until some call supplies a non-negative id; recordState only ever overwrites it with a
     * non-negative one.
     */
    public static volatile long connectionId = -1L;
    public static volatile boolean coreRunning;
    public static volatile boolean tunRunning;
    public static volatile long lastFlushTime;
    public static volatile int threadBaseline = -1;
    public static volatile int fdBaseline = -1;
    public static volatile String lastOp = "idle";
    public static volatile long lastSampleId = -1L;

    /**
     * Example: op "reload" with success false sets coreStage to "reload_failed" and lastOp to
     * "core_reload_failed".
     */
    public static synchronized void coreOpDone(String op, boolean success) {
        coreStage = sanitizeOp(op) + (success ? "_ok" : "_failed");
        recordState(-1L, "core_" + coreStage);
    }

    public static synchronized void coreOpRequested(String op) {
        coreStage = sanitizeOp(op) + "_requested";
        recordState(-1L, "core_" + coreStage);
    }

    public static synchronized void coreProbeResult(long connectionId, boolean success) {
        coreStage = success ? "probe_ok" : "probe_failed";
        recordState(connectionId, success ? "core_probe_ok" : "core_probe_failed");
    }

    public static ResourceSnapshot captureSnapshot() {
        // Here and in FdCounts, -1 stands for a count that could not be read.
        int threads = -1;
        try {
            String[] taskDirs = new File("/proc/self/task").list();
            if (taskDirs != null) {
                threads = taskDirs.length;
            }
        } catch (RuntimeException ignored) {
        }

        File fdDir = new File("/proc/self/fd");
        String[] fdNames;
        try {
            fdNames = fdDir.list();
        } catch (RuntimeException ignored) {
            fdNames = null;
        }
        FdCounts fdCounts;
        if (fdNames == null) {
            fdCounts = new FdCounts(-1);
        } else {
            fdCounts = new FdCounts(fdNames.length);
            // FD symlink reads are relatively expensive, so only the first 2048 entries are classified.
            int sampleLimit = Math.min(fdNames.length, 2048);
            for (int i = 0; i < sampleLimit; i++) {
                String target;
                try {
                    // Each descriptor is classified by the target of its /proc symlink; one that
                    // closes or cannot be read meanwhile counts as unknown but still as scanned.
                    target = Files.readSymbolicLink(new File(fdDir, fdNames[i]).toPath()).toString();
                } catch (Throwable ignored) {
                    fdCounts.unknown++;
                    fdCounts.scanned++;
                    continue;
                }
                fdCounts.scanned++;
                // Order matters: the eventfd test comes before the general anon_inode test, and
                // /dev/ before the general absolute-path test, so "anon_inode:[eventfd]" counts
                // only as an eventfd.
                if (target.startsWith("socket:[")) {
                    fdCounts.sockets++;
                } else if (target.startsWith("pipe:[")) {
                    fdCounts.pipes++;
                } else if (target.startsWith("anon_inode:[eventfd]")) {
                    fdCounts.eventfds++;
                } else if (target.startsWith("anon_inode:")) {
                    fdCounts.anonInodes++;
                } else if (target.startsWith("/dev/")) {
                    fdCounts.devices++;
                } else if (target.startsWith("/")) {
                    fdCounts.files++;
                } else {
                    fdCounts.unknown++;
                }
            }
            // Example: 3000 descriptors give total 3000, scanned 2048 and truncated true.
            fdCounts.truncated = fdNames.length > sampleLimit;
        }

        Runtime runtime = Runtime.getRuntime();
        // Used bytes are clamped at zero and later divided down to whole megabytes; for example,
        // 50,000,000 bytes gives 47 MB.
        long javaHeapUsed = runtime.totalMemory() - runtime.freeMemory();
        if (javaHeapUsed < 0L) {
            javaHeapUsed = 0L;
        }

        try {
            // getPss reports kilobytes, so one division by 1024 gives megabytes, while the native
            // heap size is in bytes and needs 1024 * 1024; a negative native size is reported as
            // -1.
            long nativeHeap = Debug.getNativeHeapAllocatedSize();
            return new ResourceSnapshot(
                    threads,
                    fdCounts.total,
                    (int) Math.min(Integer.MAX_VALUE, Math.max(0L, Math.max(0L, Debug.getPss() / 1024L))),
                    (int) Math.min(Integer.MAX_VALUE, Math.max(0L, javaHeapUsed / (1024L * 1024L))),
                    nativeHeap < 0L ? -1 : (int) Math.min(Integer.MAX_VALUE, Math.max(0L, nativeHeap / (1024L * 1024L))),
                    fdCounts
            );
        } catch (RuntimeException | LinkageError ignored) {
            // If the Debug calls fail, the thread, descriptor and Java heap figures are still
            // reported, while PSS and native heap become -1.
            return new ResourceSnapshot(
                    threads,
                    fdCounts.total,
                    -1,
                    javaHeapUsed < 0L ? -1 : (int) Math.min(Integer.MAX_VALUE, Math.max(0L, javaHeapUsed / (1024L * 1024L))),
                    -1,
                    fdCounts
            );
        }
    }

    /**
     * Counts each request and marks the core as not running until coreStartResult reports the
     * outcome.
     */
    public static synchronized void coreStartRequested(long connectionId) {
        coreStartCount.incrementAndGet();
        coreStage = "start_requested";
        coreRunning = false;
        recordState(connectionId, "core_start_requested");
    }

    public static synchronized void coreStartResult(long connectionId, boolean success) {
        coreStage = success ? "running" : "start_failed";
        coreRunning = success;
        recordState(connectionId, success ? "core_start_ok" : "core_start_failed");
    }

    public static synchronized void tunStartResult(boolean success) {
        tunStage = success ? "running" : "start_failed";
        tunRunning = success;
        recordState(-1L, success ? "tun_start_ok" : "tun_start_failed");
    }

    /**
     * A failed stop leaves tunRunning unchanged; only a successful one clears it.
     */
    public static synchronized void tunStopResult(boolean success) {
        tunStage = success ? "idle" : "stop_failed";
        if (success) {
            tunRunning = false;
        }
        recordState(-1L, success ? "tun_stop_ok" : "tun_stop_failed");
    }

    public static synchronized void coreStopRequested(long connectionId) {
        coreStopCount.incrementAndGet();
        coreStage = "stop_requested";
        recordState(connectionId, "core_stop_requested");
    }

    public static synchronized void coreStopResult(long connectionId, boolean success) {
        coreStage = success ? "idle" : "stop_failed";
        if (success) {
            coreRunning = false;
        }
        recordState(connectionId, success ? "core_stop_ok" : "core_stop_failed");
    }

    /**
     * A negative id means none was supplied, so the previous id is kept. The sanitized op becomes
     * lastOp before the keys are written and the flush is requested.
     */
    public static void recordState(long connectionId, String op) {
        if (connectionId >= 0L) {
            NativeDiagnostics.connectionId = connectionId;
        }
        lastOp = sanitizeOp(op);
        setCrashKeys(NativeDiagnostics.connectionId, lastOp);
        scheduleFlush(NativeDiagnostics.connectionId, lastOp);
    }

    /**
     * Line breaks become underscores and the text is cut to 48 characters, so a 60-character op
     * keeps its first 48; null becomes "unknown".
     */
    public static String sanitizeOp(String op) {
        if (op == null) {
            return "unknown";
        }
        String clean = op.replace('\n', '_').replace('\r', '_');
        return clean.length() <= 48 ? clean : clean.substring(0, 48);
    }

    public static void scheduleFlush(long connectionId, String op) {
        // The op is stored before the flag check, so even when a flush is already armed, that
        // flush can see this newest value.
        pendingOp.set(new ServerKey(op, connectionId));
        if (!flushScheduled.compareAndSet(false, true)) {
            return;
        }
        try {
            // Only one flush is pending at a time, spaced two seconds after the previous one.
            long delay = Math.max(
                    0L,
                    2_000L - (SystemClock.elapsedRealtime() - lastFlushTime)
            );
            // Example: if the last flush was 500 ms ago, the delay is 1500 ms; after three seconds
            // it is clamped to 0. While lastFlushTime is still 0, the delay is 0 once the device
            // has been up for two seconds.
            flushScheduler.schedule(new StartupTask(11), delay, TimeUnit.MILLISECONDS);
        } catch (Throwable ignored) {
            // If scheduling throws, the flag is cleared so that a later call can try to arm a
            // flush again.
            flushScheduled.set(false);
        }
    }

    /**
     * Keys are written only once the application context is set, and any exception from
     * Crashlytics is swallowed so that the caller carries on.
     */
    public static void setCrashKeys(long connectionId, String op) {
        try {
            Context context = SwanApplication.appContext;
            Handler mainHandler = AppHandlers.mainHandler;
            if (context != null) {
                FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
                crash.setCustomKey("native_diag_ver", "2");
                crash.setCustomKey("native_tun_build", NATIVE_BUILD_ID);
                crash.setCustomKey("native_last_op", sanitizeOp(op));
                crash.setCustomKey("native_connection_id", connectionId);
                crash.setCustomKey("native_core_stage", coreStage);
                crash.setCustomKey("native_tun_stage", tunStage);
                crash.setCustomKey("native_core_running", coreRunning);
                crash.setCustomKey("native_tun_running", tunRunning);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes the snapshot keys first, then the operation keys from current state, then a one-line
     * log entry; the key's createdAt is passed to reportCrashKeys as its connection id.
     */
    public static void logDiagnostics(ServerKey key, ResourceSnapshot snapshot) {
        try {
            Context context = SwanApplication.appContext;
            Handler mainHandler = AppHandlers.mainHandler;
            if (context == null) {
                return;
            }
            FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
            reportCrashKeys(key.key, key.createdAt, snapshot, new CrashlyticsWrapper(crash));
            crash.setCustomKey("native_resource_op", key.key);
            setCrashKeys(connectionId, lastOp);
            crash.log("native_diag op=" + key.key
                    + " threads=" + snapshot.threads
                    + " fds=" + snapshot.fds
                    + " sockets=" + snapshot.sockets
                    + " pipes=" + snapshot.pipes
                    + " eventfds=" + snapshot.eventfds
                    + " pss_mb=" + snapshot.pssMb
                    + " core=" + coreStage
                    + " tun=" + tunStage);
        } catch (Throwable ignored) {
        }
    }

    public static void reportCrashKeys(
            String op,
            long connectionId,
            ResourceSnapshot snapshot,
            CrashlyticsWrapper crash
    ) {
        ((FirebaseCrashlytics) crash.crashlytics).setCustomKey("native_diag_ver", "2");
        ((FirebaseCrashlytics) crash.crashlytics).setCustomKey("native_tun_build", NATIVE_BUILD_ID);
        ((FirebaseCrashlytics) crash.crashlytics).setCustomKey("native_last_op", sanitizeOp(op));
        // setLongKey takes the value first and the key name second.
        crash.setLongKey(connectionId, "native_connection_id");
        ((FirebaseCrashlytics) crash.crashlytics).setCustomKey("native_core_stage", coreStage);
        ((FirebaseCrashlytics) crash.crashlytics).setCustomKey("native_tun_stage", tunStage);
        ((FirebaseCrashlytics) crash.crashlytics).setCustomKey("native_core_running", coreRunning);
        ((FirebaseCrashlytics) crash.crashlytics).setCustomKey("native_tun_running", tunRunning);

        crash.setLongKey(snapshot.threads, "native_thread_count");
        crash.setLongKey(threadPeak, "native_thread_peak");
        crash.setLongKey(nonNegativeDelta(snapshot.threads, threadBaseline), "native_thread_delta");
        crash.setLongKey(snapshot.fds, "native_fd_count");
        crash.setLongKey(fdPeak, "native_fd_peak");
        crash.setLongKey(nonNegativeDelta(snapshot.fds, fdBaseline), "native_fd_delta");
        crash.setLongKey(snapshot.sockets, "native_fd_socket");
        crash.setLongKey(snapshot.pipes, "native_fd_pipe");
        crash.setLongKey(snapshot.eventfds, "native_fd_eventfd");
        crash.setLongKey(snapshot.anonInodes, "native_fd_anon");
        crash.setLongKey(snapshot.files, "native_fd_file");
        crash.setLongKey(snapshot.devices, "native_fd_device");
        crash.setLongKey(snapshot.unknown, "native_fd_unknown");
        crash.setLongKey(snapshot.scanned, "native_fd_scanned");
        ((FirebaseCrashlytics) crash.crashlytics).setCustomKey("native_fd_truncated", snapshot.truncated);
        crash.setLongKey(snapshot.pssMb, "native_pss_mb");
        crash.setLongKey(snapshot.javaHeapMb, "native_java_heap_mb");
        crash.setLongKey(snapshot.nativeHeapMb, "native_heap_mb");
        crash.setLongKey(coreStartCount.get(), "native_core_starts");
        crash.setLongKey(coreStopCount.get(), "native_core_stops");
        crash.setLongKey(tunStartCount.get(), "native_tun_starts");
        crash.setLongKey(tunStopCount.get(), "native_tun_stops");
        // Pressure is true when any absolute count or growth over baseline reaches its limit. For
        // example, 250 threads alone trigger it, as do 300 fds against a baseline of 40 (delta
        // 260). A delta of -1 never triggers it.
        int threadDelta = nonNegativeDelta(snapshot.threads, threadBaseline);
        int fdDelta = nonNegativeDelta(snapshot.fds, fdBaseline);
        ((FirebaseCrashlytics) crash.crashlytics).setCustomKey(
                "native_resource_pressure",
                snapshot.threads >= 240
                        || threadPeak >= 240
                        || threadDelta >= 96
                        || snapshot.fds >= 512
                        || fdPeak >= 768
                        || fdDelta >= 256
        );
    }

    /**
     * Returns -1 if either side is unknown; otherwise growth is clamped at zero, so 150 against
     * 120 gives 30 and 100 against 120 gives 0.
     */
    public static int nonNegativeDelta(int current, int previous) {
        if (current < 0 || previous < 0) {
            return -1;
        }
        return Math.max(0, current - previous);
    }
}
