// Lines moved out of src/main/java/app/base/TypedHolder.kt: the library roles that no app code
// constructs: the 360-video rotation matrices (RotationQueue, computeYawMatrix), the Glide
// registry supplier (ValueProvider.get), the Glide connectivity monitor (ProviderSpec,
// RequestSource; built only by the connectivity role of app.requests.RecoveryJournal, itself left
// out), the SQLite open-helper configuration (built only by app.factory.ContextFactory, left out),
// the Crashlytics keys reservation (FileDirectory, tryReserve), the OkHttp and Glide DiskLruCache
// editors (close, commit, markDirty, getFile, openFile) and the ExoPlayer spatializer checks, with
// their imports. Not compiled.

// class TypedHolder(...) : ValueProvider, HttpCallback, ResultCallback

import android.media.AudioFormat
import android.media.Spatializer
import android.opengl.Matrix
import android.os.Trace
import androidx.media3.common.Format
import app.action.ActionRunnable
import app.adapters.CacheIo
import app.audio.AudioAttributesHolder
import app.crash.FileDirectory
import app.diskcache.DiskCache
import app.diskcache.DiskEntry
import app.dispatch5.TaskDispatcher
import app.format.Format2
import app.io.EmptySubscription
import app.io.Path2
import app.io.Subscription
import app.keys.BoundedKeyStore
import app.media.DeviceInfo
import app.media.RotationQueue
import app.media.mp4.StatusCallback
import app.net.FunctionDispatcher
import app.net.GuardedSubscription
import app.net.JournalCache
import app.net.JournalEntry
import app.playback.PlaybackAttributes
import app.provider.ProviderSpec
import app.provider.ValueProvider
import app.requests.RequestSource
import app.teltetor.TimeUtils
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.sqrt

    /**
     * Acts as one of several unrelated helpers chosen by `type`, with the shared fields `obj`,
     * `context`, `data` and `interface` holding different things per role. In the journal (7) and
     * disk-cache (8) editor roles, `obj` is the cache, `context` the entry being edited, `data` a
     * per-file written-flag array and `interface` a finished flag. Editors end through commit or
     * close; later calls on type 7 fail their checks. Other roles answer audio spatializer
     * queries, build a registry once with a recursion guard, or reserve keys and then queue a
     * single write task.
     */
    constructor(i: Int) :
            this(
                type = i,
                context = FloatArray(16),
                data = FloatArray(16),
                obj = when (i) {
                    // Both 16-float arrays fit one 4x4 matrix; an `i` of 6 gets RotationQueue(0),
                    // and every other value gets RotationQueue(1).
                    6 -> RotationQueue(0)
                    else -> RotationQueue(1)
                },
                `interface` = false
            )

    /**
     * get() casts `context`, `data` and `obj` back to exactly these three types, so they must stay
     * in this order.
     */
    constructor(c: com.bumptech.glide.b_2, e: List<*>, f: TimeUtils) :
            this(type = 2, obj = f, context = c, data = e, `interface` = false)

    constructor(e: ProviderSpec, c: RequestSource) :
            this(type = 3, obj = null, context = c, data = e, `interface` = false) {
                // `obj` is filled in after delegation because ActionRunnable needs `this`, which
                // the delegated call cannot pass.
                obj = ActionRunnable(this, 1)
            }

    constructor(context: Context, name: String?, callback: StatusCallback, enabled: Boolean) :
            this(type = 5, obj = callback, context = context, data = name, `interface` = enabled)

    /**
     * Key store capacity is 8192 when `d` is true and 1024 otherwise; the mark starts false, and
     * `data` is the slot tryReserve uses so that only one write task is pending at a time.
     */
    constructor(f: FileDirectory, d: Boolean) :
            this(
                type = 11,
                obj = f,
                data = AtomicReference<Any?>(null),
                `interface` = d,
                context = AtomicMarkableReference(BoundedKeyStore(if (d) 8192 else 1024), false)
            )

    /**
     * No flags are needed when the entry is already readable; otherwise there is one written-flag
     * per value file, sized by the cache's valueCount.
     */
    constructor(f: DiskCache, c: DiskEntry) :
            this(
                type = 8,
                obj = f,
                context = c,
                data = if (c.readable) null else BooleanArray(f.valueCount),
                `interface` = false
            )

    /**
     * This cache always keeps two files per entry, so the flag array is fixed at two.
     */
    constructor(f: JournalCache, c: JournalEntry) :
            this(
                type = 7,
                obj = f,
                context = c,
                data = if (c.readable) null else BooleanArray(2),
                `interface` = false
            )

    /**
     * `interface` records whether the platform reports any immersive audio level, that is, a level
     * other than 0.
     */
    constructor(c: Spatializer, i: Int) :
            this(
                type = i,
                obj = null,
                context = c,
                data = null,
                `interface` = (c.immersiveAudioLevel != 0)
            )

    /**
     * Ends the edit without keeping the written data: both branches complete it with `false`.
     */
    fun close() {
        when(this.type) {
            7 -> {
                val currentObj = this.obj as JournalCache
                synchronized(currentObj) {
                    // Throws IllegalStateException when commit or close already ran for this
                    // editor.
                    check(!this.`interface`)

                    // An editor that the entry no longer points to skips completion and is only
                    // marked finished.
                    if ((this.context as JournalEntry).currentEditor == this) {
                        currentObj.completeEdit(this, false)
                    }

                    this.`interface` = true
                }
            }
            else -> {
                val currentObj = this.obj as DiskCache
                // This branch has no finished-flag guard, so repeated calls go straight to
                // DiskCache.completeEdit.
                DiskCache.completeEdit(currentObj, this, false)
            }
        }
    }

    fun canSpatializeAudio(
        audioFormat: Format,
        c: AudioAttributesHolder,
    ): Boolean {
        val mime = audioFormat.sampleMimeType
        var channelCount = audioFormat.channelCount
        if ("audio/eac3-joc" == mime && channelCount == 16) {
            // A 16-channel "audio/eac3-joc" stream is queried as 12 channels, so 16 becomes 12
            // before the mask lookup.
            channelCount = 12
        }
        val channelConfig = CacheIo.channelConfig(channelCount)
        if (channelConfig == 0) {
            // A config of 0 means there is no mask for that channel count, and the answer is false
            // without asking the Spatializer.
            return false
        } else {
            val builder =
                AudioFormat.Builder()
                    .setEncoding(2)
                    .setChannelMask(channelConfig)
            val sampleRate = audioFormat.sampleRate
            // A sample rate of -1 marks it as unknown; the builder is then left at its default
            // rate.
            if (sampleRate != -1) {
                builder.setSampleRate(sampleRate)
            }

            val audioFormat = builder.build()
            return (this.context as Spatializer).canBeSpatialized(c.platformAttributes().attributes, audioFormat)
        }
    }

    /**
     * Same check as canSpatializeAudio but for Format2; a zero mask returns false without asking
     * the platform.
     */
    fun canSpatializeFormat(audioFormat: Format2, d: PlaybackAttributes): Boolean {
        var channelCount = audioFormat.channelCount
        val mime = audioFormat.sampleMimeType
        val m3Count =
            if ("audio/eac3-joc" == mime && channelCount == 16) {
                12
            } else {
                audioFormat.channelCount
            }

        val masks = DeviceInfo.channelMask(m3Count)
        if (masks == 0) {
            return false
        }

        val builder = AudioFormat.Builder().setEncoding(2).setChannelMask(masks)
        val sampleRate = audioFormat.sampleRate
        if (sampleRate != -1) {
            builder.setSampleRate(sampleRate)
        }
        val audioFormat = builder.build()
        return (this.context as Spatializer).canBeSpatialized(d.platformAttributes().attributes, audioFormat)
    }

    fun commit() {
        val currentObj = this.obj as JournalCache
        synchronized(currentObj) {
            // Same guard as close: once the editor is finished, a second commit throws.
            check(!`interface`) { "Check failed." }

            if ((this.context as JournalEntry).currentEditor == this) {
                // Completing with `true` keeps the written files; a stale editor is only marked
                // finished.
                currentObj.completeEdit(this, true)
            }

            `interface` = true
        }
    }

    override fun get(): Any? {
        if (this.`interface`) {
            throw IllegalStateException(
                "Recursive Registry initialization! In your AppGlideModule and LibraryGlideModules, "
                        + "Make sure you're using the provided Registry rather calling glide.getRegistry()!")
        }
        com.bumptech.glide.e_2.c("Glide registry")
        // The flag is set before the build, so any nested get() on this holder throws the
        // recursion error.
        `interface` = true
        try {
            return com.bumptech.glide.f_2.i(
                this.context as com.bumptech.glide.b_2,
                this.data as List<*>,
                this.obj as TimeUtils
            )
        } finally {
            // Cleared in `finally`, so a failed build still allows a later retry, and the trace
            // section ends either way.
            `interface` = false
            Trace.endSection()
        }
    }

    fun markDirty() {
        val obj2 = context as JournalEntry
        // Nothing happens unless this is still the entry's current editor.
        if (obj2.currentEditor == this) {
            var obj3 = obj as JournalCache
            // The cache either abandons the edit at once or flags the entry as detached for later
            // handling.
            if (obj3.completesOnDetach) {
                obj3.completeEdit(this, false)
            } else {
                obj2.detached = true
            }
        }
    }

    fun getFile(): File {
        val obj1 = obj as DiskCache
        synchronized(obj1) {
            val lockedCacheEntry = this.context as DiskEntry
            // Only the current editor may obtain the file; any other editor gets
            // IllegalStateException.
            if (lockedCacheEntry.currentEditor !== this) {
                throw IllegalStateException()
            }
            if (!lockedCacheEntry.readable) {
                (data as BooleanArray)[0] = true
            }

            // The file is returned only after the cache directory exists, so the caller can create
            // the file at once.
            val lockedCacheEntryFile = lockedCacheEntry.files[0]
            val cacheDir = obj1.directory
            cacheDir.mkdirs()
            return lockedCacheEntryFile
        }
    }

    fun openFile(i: Int): Subscription {
        val obj2 = obj as JournalCache
        synchronized(obj2) {
            // Throws after commit or close; unlike getFile, a stale editor gets an
            // EmptySubscription instead of an exception.
            check(!`interface`) { "Check failed." }

            if ((this.context as JournalEntry).currentEditor == this) {
                // Marks file `i` as written for a new entry, for example `i` = 1 sets the second
                // of the two flags.
                if (!(context as JournalEntry).readable) {
                    (data as BooleanArray)[i] = true
                }

                val w = (context as JournalEntry).files[i] as Path2
                val b0 = try {
                    obj2.fileSystem.sink(w)
                } catch (e: FileNotFoundException) {
                    // If the sink cannot be opened, the caller gets an EmptySubscription instead
                    // of an exception.
                    return EmptySubscription()
                }
                // The sink is wrapped together with the cache and this editor, so the returned
                // subscription stays tied to this edit.
                return GuardedSubscription(b0, FunctionDispatcher(0, obj2, this))
            } else {
                return EmptySubscription()
            }
        }
    }

    fun tryReserve(s: String, s1: String): Boolean {
        // The put and the mark are made under one lock, so a key that was accepted is always
        // marked as changed.
        synchronized(this) {
            val obj1 = this.context as AtomicMarkableReference<BoundedKeyStore>
            val e = obj1.reference
            if (e.put(s, s1)) {
                obj1.set(obj1.reference, true)
            } else {
                // Returns false, and queues nothing, when the store rejects the pair.
                return false
            }
        }
        val runnable = TaskDispatcher(this, 20)
        val atomicReference = data as AtomicReference<Any?>
        do {
            // Only the caller that places its task into the empty slot submits it, so at most one
            // write is pending from this path.
            if (atomicReference.compareAndSet(null, runnable)) {
                val obj3 = (this.obj as FileDirectory).concurrency as com.google.firebase.crashlytics.internal.concurrency.a_2
                obj3.b.a(runnable)
                return true
            }
        } while (atomicReference.get() == null)
        return true
    }

    private fun noOp(s: String) {}

        fun computeYawMatrix(fs: FloatArray, fs1: FloatArray) {
            Matrix.setIdentityM(fs, 0)
            // Uses elements 8 and 10 of `fs1`, for example 3 and 4, giving a length of 5, so fs[0]
            // = fs[10] = 0.8, fs[2] = 0.6 and fs[8] = -0.6.
            val sqrt = sqrt((fs1[8] * fs1[8] + fs1[10] * fs1[10]).toDouble()).toFloat()
            fs[0] = fs1[10] / sqrt
            fs[2] = fs1[8] / sqrt
            fs[8] = -fs1[8] / sqrt
            fs[10] = fs1[10] / sqrt
        }

        /**
         * Does exactly the same work as computeYawMatrix.
         */
        fun computeYawMatrixCopy(fs: FloatArray, fs1: FloatArray) {
            Matrix.setIdentityM(fs, 0)
            val sqrt = sqrt((fs1[8] * fs1[8] + fs1[10] * fs1[10]).toDouble()).toFloat()
            fs[0] = fs1[10] / sqrt
            fs[2] = fs1[8] / sqrt
            fs[8] = -fs1[8] / sqrt
            fs[10] = fs1[10] / sqrt
        }
