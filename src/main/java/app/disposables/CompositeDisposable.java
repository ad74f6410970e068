/*
 * Collects disposables so they can all be disposed with one call. It stores them either in an
 * open-addressing hash set (mode 0) or in a linked list (any other mode). Every mutating path
 * checks the volatile disposed flag, then checks it again under the object's monitor, so add,
 * remove and dispose never interleave on the container. Once dispose has swapped the container
 * out, later add calls dispose their argument at once, and remove and delete return false. Errors
 * raised by members during dispose are collected and rethrown after every member has been tried.
 */
package app.disposables;

import io.reactivex.exceptions.Exceptions;

import app.collections.ObjectSet;

import io.reactivex.exceptions.CompositeException;
import io.reactivex.internal.schedulers.ScheduledRunnable;
import io.reactivex.internal.util.ExceptionHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class CompositeDisposable implements Disposable {
    /**
     * Chooses the storage kind for the object's whole life: 0 keeps an ObjectSet in resources, and
     * any other value keeps a LinkedList.
     */
    public final int mode;

    @SuppressWarnings("squid:S3077")
    public volatile boolean disposed;
    /**
     * Null until the first successful add and again after dispose; its type depends on mode, so
     * every cast below must agree with mode.
     */
    public Object resources;

    public CompositeDisposable(int mode) {
        this.mode = mode;
    }

    @Override
    public void dispose() {
        switch (mode) {
            case 0 -> {
                ObjectSet set;
                List<Throwable> errors = null;
                if (disposed) {
                    return;
                }
                // The container is detached under the lock, but its members are disposed after the
                // lock is released, so a member's dispose code does not run while this monitor is
                // held.
                synchronized (this) {
                    if (disposed) {
                        return;
                    }
                    disposed = true;
                    set = (ObjectSet) resources;
                    resources = null;
                }
                if (set != null) {
                    Object[] keys = (Object[]) set.table;
                    // Walks the raw slot array; empty slots are null and fail the instanceof test,
                    // so only stored entries are disposed.
                    for (Object key : keys) {
                        if (key instanceof Disposable) {
                            try {
                                ((Disposable) key).dispose();
                            } catch (Throwable e) {
                                // Fatal errors propagate immediately and skip the remaining
                                // members; any other failure is kept so the loop continues.
                                Exceptions.throwIfFatal(e);
                                if (errors == null) {
                                    errors = new ArrayList<>();
                                }
                                errors.add(e);
                            }
                        }
                    }
                    // A single failure goes through wrapOrThrow; two or more are thrown together
                    // as one CompositeException.
                    if (errors != null) {
                        if (errors.size() == 1) {
                            throw ExceptionHelper.wrapOrThrow(errors.get(0));
                        }
                        throw new CompositeException(errors);
                    }
                }
            }
            default -> {
                List<Disposable> disposables;
                List<Throwable> errors = null;
                if (disposed) {
                    return;
                }
                synchronized (this) {
                    if (disposed) {
                        return;
                    }
                    disposed = true;
                    disposables = (LinkedList<Disposable>) resources;
                    resources = null;
                }
                if (disposables != null) {
                    // Members are disposed in insertion order, including any duplicates that add
                    // appended.
                    for (Disposable disposable : disposables) {
                        try {
                            disposable.dispose();
                        } catch (Throwable e) {
                            Exceptions.throwIfFatal(e);
                            if (errors == null) {
                                errors = new ArrayList<>();
                            }
                            errors.add(e);
                        }
                    }
                    if (errors != null) {
                        if (errors.size() == 1) {
                            throw ExceptionHelper.wrapOrThrow(errors.get(0));
                        }
                        throw new CompositeException(errors);
                    }
                }
            }
        }
    }

    @Override
    public boolean isDisposed() {
        // Both modes report the same flag.
        return switch (mode) {
            case 0 -> disposed;
            default -> disposed;
        };
    }

    public boolean add(Disposable disposable) {
        return switch (mode) {
            case 0 -> {
                if (!disposed) {
                    synchronized (this) {
                        if (!disposed) {
                            ObjectSet set = (ObjectSet) resources;
                            if (set == null) {
                                // The table is created lazily, so an unused composite holds none.
                                // Worked numbers: 15 has 28 leading zeros, so capacity is 1 << 4 =
                                // 16, mask is 15 and maxSize is 12.
                                set = new ObjectSet(0);
                                // Power-of-two table for 16 entries at a 0.75 load factor.
                                int capacity = 1 << (32 - Integer.numberOfLeadingZeros(15));
                                set.mask = capacity - 1;
                                set.maxSize = (int) (0.75F * capacity);
                                set.table = new Object[capacity];
                                resources = set;
                            }
                            set.add(disposable);
                            yield true;
                        }
                    }
                }
                // Reached only after disposal: the argument is disposed right away and not stored,
                // so an add that arrives after dispose cannot keep it alive.
                disposable.dispose();
                yield false;
            }
            default -> {
                if (!disposed) {
                    synchronized (this) {
                        if (!disposed) {
                            List<Disposable> disposables = (LinkedList<Disposable>) resources;
                            if (disposables == null) {
                                disposables = new LinkedList<>();
                                resources = disposables;
                            }
                            // A list accepts the same disposable more than once, and each copy is
                            // disposed later.
                            disposables.add(disposable);
                            yield true;
                        }
                    }
                }
                disposable.dispose();
                yield false;
            }
        };
    }

    public boolean remove(Disposable disposable) {
        return switch (mode) {
            case 0 -> {
                if (!disposed) {
                    synchronized (this) {
                        if (!disposed) {
                            ObjectSet set = (ObjectSet) resources;
                            if (set != null) {
                                Object[] keys = (Object[]) set.table;
                                int mask = set.mask;
                                // The home slot comes from multiplying the hash code by a fixed
                                // constant, folding the top 16 bits into the low bits and masking
                                // to the table size. A null slot means the value is absent;
                                // otherwise probing moves one slot at a time, wrapping through the
                                // mask, until it finds an equal key or a null slot.
                                int hash = disposable.hashCode() * -1640531527;
                                int i = (hash ^ hash >>> 16) & mask;
                                int probe;
                                Object key;
                                if ((key = keys[probe = i]) != null) {
                                    if (!key.equals(disposable)) {
                                        do {
                                            i = (i + 1) & mask;
                                            if ((key = keys[i]) == null) {
                                                yield false;
                                            }
                                        } while (!key.equals(disposable));
                                        // removeAt receives the slot where the match was found,
                                        // which differs from the home slot probe when a collision
                                        // pushed the entry along.
                                        set.removeAt(i, keys, mask);
                                        yield true;
                                    }
                                    set.removeAt(probe, keys, mask);
                                    yield true;
                                }
                            }
                        }
                    }
                }
                yield false;
            }
            default -> {
                if (!disposed) {
                    synchronized (this) {
                        if (!disposed) {
                            List<Disposable> disposables = (LinkedList<Disposable>) resources;
                            // LinkedList.remove drops only the first equal element, so a
                            // disposable added twice needs two removals.
                            yield disposables != null && disposables.remove(disposable);
                        }
                    }
                }
                yield false;
            }
        };
    }

    public boolean delete(Disposable disposable) {
        return switch (mode) {
            case 0 -> {
                // The member is disposed only if remove found and removed it, so a disposable that
                // is unknown or already removed is left alone; disposal runs after remove has
                // released the monitor.
                if (remove(disposable)) {
                    disposable.dispose();
                    yield true;
                }
                yield false;
            }
            default -> {
                // In this mode the argument is cast to ScheduledRunnable before disposing, so
                // callers are expected to pass one; the removal has already taken effect by then.
                if (remove(disposable)) {
                    ((ScheduledRunnable) disposable).dispose();
                    yield true;
                }
                yield false;
            }
        };
    }
}
