/*
 * Keeps one role per instance, picked by kind. The MainActivity constructor checks the frequency
 * preferences XML before opening SharedPreferences, and any failure sets a flag shared by every
 * instance that makes saveFrequencies refuse writes. saveFrequencies writes all entries in one
 * blocking commit. awaitResult takes an OnceRunner held in target, runs its pending action once
 * and waits out its job within a time budget, clearing target only on success.
 */
package app.billing2

import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import android.util.Xml
import app.core.OnceRunner
import com.fenrivel.haloswan.ui.MainActivity
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.HashSet
import java.util.concurrent.TimeUnit
import org.xmlpull.v1.XmlPullParserException

/**
 * The app roles of a merged helper, chosen by kind: kind 0 keeps the home-offer frequency
 * preferences of the main screen, kind 21 the storage host (an AppHost in target) of the checkout
 * journal, kind 1 the pending tunnel probe (an app.core.OnceRunner in target) that CoreLifecycle
 * waits out before a stop. (The library roles stand in leftout/app/billing2/OfferHelper.kt.)
 */
class OfferHelper {

    @JvmField
    val kind: Int

    @JvmField
    var target: Any? = null

    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    constructor(activity: MainActivity) {
        kind = 0
        val applicationContext = activity.applicationContext
        // Locking on the class keeps two activities from checking the file and setting the shared
        // flag at the same time.
        synchronized(OfferHelper::class.java) {
            try {
                var file = File(applicationContext.applicationInfo.dataDir, "shared_prefs/home_offer_frequency.xml")
                val backup = File(file.path + ".bak")
                // When a .bak file exists, it is the one that gets checked instead of the main
                // file.
                if (backup.exists()) {
                    file = backup
                }
                if (file.exists()) {
                    parseFrequencyFile(file)
                }
            } catch (e: Exception) {
                // The flag is shared by the whole class, so one bad file blocks saving for every
                // instance.
                storageDisabled = true
                Log.e("HomeOfferFrequency", "Unreadable frequency storage; offers disabled", e)
            }
            target = applicationContext.getSharedPreferences("home_offer_frequency", 0)
        }
    }

    fun saveFrequencies(entries: Map<String, Long>) {
        if (storageDisabled) throw IllegalStateException("frequency storage unavailable")
        val edit = (target as SharedPreferences).edit()
        for ((key, value) in entries) {
            edit.putLong(key, value)
        }
        val start = SystemClock.elapsedRealtime()
        // commit writes synchronously and returns false if the write fails; the flag is then set,
        // so every later save throws.
        if (!edit.commit()) {
            storageDisabled = true
            throw IllegalStateException("frequency commit failed")
        }
        val elapsed = SystemClock.elapsedRealtime() - start
        if (elapsed > 16) Log.w("HomeOfferFrequency", "Slow frequency commit ms=$elapsed")
    }

    fun awaitResult(store: Any?, timeoutMs: Long): Boolean {
        // target is read under the same lock that clears it below.
        val runner = synchronized(this) { target as OnceRunner? }
        if (runner != null) {
            val start = SystemClock.elapsedRealtime()
            // The compare-and-set lets only the first caller run the pending action, even when
            // calls overlap.
            if (runner.destroyed.compareAndSet(false, true)) {
                runner.runPendingAction()
            }
            runner.pendingJob?.finishIncomplete()
            // An interrupted wait counts as not ready
            val ready = run {
                var job = runner.pendingJob
                if (job == null) {
                    try {
                        // A negative timeout becomes zero, which only checks the latch without
                        // blocking.
                        runner.readyLatch.await(if (timeoutMs < 0L) 0L else timeoutMs, TimeUnit.MILLISECONDS)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                        return@run false
                    }
                    job = runner.pendingJob
                }
                // Time already spent is subtracted from the budget; for example, with timeoutMs
                // 500 and 120 ms spent so far, 380 ms remain for the job.
                var remaining = timeoutMs - (SystemClock.elapsedRealtime() - start)
                if (job == null) {
                    // If no job exists even after the wait, the result is whether the runner is
                    // initialized.
                    return@run runner.initialized
                }
                if (remaining < 0L) {
                    remaining = 0L
                }
                job.finishIncomplete()
                try {
                    val latch = job.latchPair.first
                    // The result of await is the ready value: true if the latch reached zero
                    // within the remaining time.
                    latch.await(Math.max(0L, remaining), TimeUnit.MILLISECONDS)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    false
                }
            }
            if (!ready) {
                // target stays set, so a later call can wait again.
                return false
            }
            synchronized(this) {
                // The identity check leaves alone a runner that replaced this one in the meantime.
                if (target === runner) target = null
            }
        }
        return true
    }

    companion object {
        @Volatile
        @JvmField
        var storageDisabled: Boolean = false

        @JvmStatic
        @Throws(IOException::class, XmlPullParserException::class)
        fun parseFrequencyFile(file: File) {
            // use closes the stream even when validation throws.
            FileInputStream(file).use { stream ->
                val parser = Xml.newPullParser()
                parser.setInput(stream, "UTF-8")
                val keys = HashSet<String>()
                var event = parser.next()
                var mapSeen = false
                var ended = false
                // Events are the XmlPullParser constants: 1 is END_DOCUMENT, 2 is START_TAG and 3
                // is END_TAG.
                while (event != 1) {
                    if (event == 3 && parser.depth == 1 && "map" == parser.name) {
                        ended = true
                    }
                    if (event == 2) {
                        // Any element after the root map closes is rejected.
                        if (ended) {
                            throw IllegalStateException("content after frequency map")
                        }
                        // Only the first root map is accepted; any other element must be a long
                        // directly inside it.
                        if (parser.depth == 1 && "map" == parser.name && !mapSeen) {
                            mapSeen = true
                        } else {
                            if (!mapSeen || parser.depth != 2 || "long" != parser.name) {
                                throw IllegalStateException("invalid frequency XML")
                            }
                            val key = parser.getAttributeValue(null, "name")
                            // For example, a second long named "a" throws here as a duplicate key.
                            if (key == null || !keys.add(key)) {
                                throw IllegalStateException("invalid frequency key")
                            }
                            // A missing or non-numeric value makes parseLong throw
                            // NumberFormatException, and the constructor's catch handles it like
                            // the other failures.
                            if (java.lang.Long.parseLong(parser.getAttributeValue(null, "value")) < 0L) {
                                throw IllegalStateException("negative frequency value")
                            }
                        }
                    }
                    event = parser.next()
                }
                // This catches an empty document or a map that was never closed.
                if (!mapSeen || !ended) {
                    throw IllegalStateException("incomplete frequency map")
                }
            }
        }
    }
}
