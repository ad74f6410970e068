/*
 * Holds a shared placeholder entry whose types are all Object, used to mark an empty conversion
 * result, next to a per-instance cache holder and an atomic slot for the latest result.
 */
package converters;

import collection.LockHolder;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import load.ConverterDescriptor;
import load.DefaultConverterEntry;

import markers.EmptyMarker;

/**
 * 转换结果的缓存。
 */
public final class ConverterCache {

    /**
     * 表示空结果的占位条目。
     */
    public static final DefaultConverterEntry EMPTY_RESULT = new DefaultConverterEntry(Object.class, Object.class, Object.class, Collections.singletonList(new ConverterDescriptor(Object.class, Object.class, Object.class, Collections.emptyList(), new EmptyMarker(0), null)),
            null);

    public final LockHolder cache = new LockHolder(0);

    /**
     * Starts as null and accepts any value; reads and swaps are atomic across threads.
     */
    public final AtomicReference lastResult = new AtomicReference<>();
}
