/*
 * Holds a shared scheduled executor with two daemon core threads. Its thread names follow the same
 * schedule-pool-%d pattern as ProxyProbe.schedulePool, so the name alone does not tell which pool
 * a thread belongs to.
 */
package app.callbacks;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public abstract class SchedulePool
{
    public static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2, new BasicThreadFactory.Builder().namingPattern("schedule-pool-%d").daemon(true).build());
}
