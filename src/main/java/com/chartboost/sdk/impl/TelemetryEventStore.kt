/*
 * Keeps pending telemetry events in one JSON array file, with a fixed cap that drops the earliest
 * entries first. Each public call takes the lock, reloads the whole file, edits the list in memory
 * and rewrites it through a temp file renamed over the original. Unreadable records or files are
 * logged and skipped rather than thrown.
 */
package com.chartboost.sdk.impl

import java.io.File
import org.json.JSONArray

internal class TelemetryEventStore(
    storageDir: File,
    private val capacity: Int = TelemetryEventStore.DEFAULT_CAPACITY,
) {

    companion object {
        const val DEFAULT_CAPACITY = 200
    }

    private val storeFile = File(storageDir, "chartboost_pending_telemetry_events.json")
    /**
     * Guards each read-modify-write of the file so that concurrent calls on this instance do not
     * overwrite each other's changes.
     */
    private val lock = Any()

    fun loadEvents(): List<TelemetryEvent> = synchronized(lock) { readStore() }

    fun append(record: TelemetryEvent) {
        synchronized(lock) {
            val events = readStore().toMutableList()
            // Appending an id that is already stored replaces that record and moves it to the end,
            // so it counts as newest.
            events.removeAll { it.id == record.id }
            events.add(record)
            if (events.size > capacity) {
                val evicted = events.size - capacity
                // Trims from the front; for example, capacity 200 with 201 events drops one, the
                // earliest kept.
                repeat(evicted) { events.removeAt(0) }
                logError(
                    "Pending telemetry event store exceeded cap of $capacity; dropped $evicted oldest event(s)."
                )
            }
            writeStore(events)
        }
    }

    fun removeEvent(eventId: String) {
        synchronized(lock) {
            val events = readStore().toMutableList()
            // Skips the rewrite when no event matched the id.
            if (events.removeAll { it.id == eventId }) {
                writeStore(events)
            }
        }
    }

    private fun readStore(): List<TelemetryEvent> {
        if (!storeFile.exists()) return emptyList()
        return try {
            val raw = storeFile.readText(Charsets.UTF_8)
            if (raw.isBlank()) return emptyList()
            val array = JSONArray(raw)
            val events = mutableListOf<TelemetryEvent>()
            for (index in 0 until array.length()) {
                // Each record is decoded on its own so that one bad entry does not discard the
                // rest.
                runCatching { TelemetryEventCodec.fromJson(array.getJSONObject(index)) }
                    .onFailure { logError("Skipping unreadable persisted telemetry event record: ${it.javaClass.simpleName}") }
                    .onSuccess { events.add(it) }
            }
            events
        } catch (e: Exception) {
            logError("Failed to read pending telemetry event store; starting empty: ${e.javaClass.simpleName}")
            emptyList()
        }
    }

    private fun writeStore(events: List<TelemetryEvent>) {
        val temp = File(storeFile.parentFile, "${storeFile.name}.tmp")
        try {
            val array = JSONArray()
            events.forEach { array.put(TelemetryEventCodec.toJson(it)) }
            temp.writeText(array.toString(), Charsets.UTF_8)
            // If the rename fails, the old file stays as it was and this write's changes are lost.
            if (!temp.renameTo(storeFile)) {
                logError("Failed to atomically rename pending telemetry event store; on-disk store left unchanged for this write.")
                temp.delete()
            }
        } catch (e: Exception) {
            logError("Failed to persist pending telemetry event store: ${e.javaClass.simpleName}")
            temp.delete()
        }
    }
}
