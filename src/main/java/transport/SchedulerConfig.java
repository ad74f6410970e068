/*
 * Derives a retry delay for a priority from that priority's backoff strategy and the clock, and
 * compares as a value by clock and strategy map.
 */
package transport;

import clock.Clock2;

import com.google.android.datatransport.Priority;

import java.util.HashMap;

/**
 * 按优先级计算重试延迟的调度配置。
 */
public final class SchedulerConfig {

    public final Clock2 clock;

    public final HashMap values; // map from priority to backoff strategy

    public SchedulerConfig(Clock2 clock, HashMap values) {
        this.clock = clock;
        this.values = values;
    }

    /**
     * The map must hold an entry for every priority passed in. Example: delta 1000 and attempt 3
     * give previousAttempts 2 and a factor of ln 10000 / ln 2000 ≈ 1.21, so the delay is about 9 ×
     * 1000 × 1.21 ≈ 10900. That value is then raised to at least the time left until minTimestamp
     * and capped at maxDelay.
     */
    public final long computeDelay(Priority priority, long minTimestamp, int attempt) {
        long interval = minTimestamp - clock.getTime();
        OfferIdentity strategy = (OfferIdentity) values.get(priority);

        long t0 = strategy.delta;
        int previousAttempts = attempt - 1;
        long base = t0 > 1L ? t0 : 2L;
        // On attempt 1 the log argument is 0, so the ratio becomes -0.0 and factor falls back to
        // 1.
        double factor = Math.max(1.0, Math.log(10000.0) / Math.log(base * previousAttempts));
        return Math.min(Math.max((long) (Math.pow(3.0, previousAttempts) * t0 * factor), interval), strategy.maxDelay);
    }

    @Override
    public final boolean equals(Object o) {
        if (o != this) {
            if (o instanceof SchedulerConfig) {
                SchedulerConfig other = (SchedulerConfig) o;
                if (clock.equals(other.clock) && values.equals(other.values)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return (clock.hashCode() ^ 0xf4243) * 1000003 ^ values.hashCode();
    }

    @Override
    public final String toString() {
        return "SchedulerConfig{clock=" + clock + ", values=" + values + "}";
    }
}
