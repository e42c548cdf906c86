package com.dorlarex.appsetup.core

import java.io.File
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption

/**
 * What has been PUT ON THIS DEVICE, plus the two residues app-setup leaves behind: how far each
 * piece has been seen, and what an interrupted run was in the middle of.
 *
 * Presence of a key means we put it here. Whether the key pair matches is asked of the device.
 */
data class Journal(
    /** What WE installed or updated on this device: when, and at which version. */
    val owned: Map<String, Owned> = emptyMap(),

    /** The newest version seen of each piece. */
    val floors: Map<String, Long> = emptyMap(),

    /** The recorded microG stamp, 0 when there is none. */
    val microgStamp: Long = 0,

    /**
     * What the run in progress was PLANNED to do, or null when none is.
     *
     * Set by [begin] and cleared by [finished], so an entry in it is what a crash left behind.
     */
    val run: List<String>? = null,

    /**
     * Pieces ADDED during the run in progress; [installed] and [reconcile] may take ownership of
     * these. Kept across a resumed run and cleared by [finished].
     */
    val fresh: Set<String> = emptySet(),
) {
    data class Owned(val version: Long, val at: Long)

    /** Ours, on any package of [g]. */
    fun owns(g: Group) = Catalog.of(g).any { it.id in owned }

    /** Rise only: a floor never goes below what was already recorded. */
    fun seen(r: Release): Journal {
        // The floor only rises. With 12 recorded and a release at 10, 12 stays; at 15 it becomes
        // 15.
        val now = maxOf(r.versionCode, floors[r.pkg.id] ?: 0)
        return copy(floors = floors + (r.pkg.id to now))
    }

    /**
     * A run installed [r]: its floor rises, and it is recorded as owned when it was introduced in
     * this run or was already ours.
     */
    fun installed(r: Release, at: Long): Journal {
        val touched = seen(r)
        // A piece that is neither fresh nor already owned gets only its floor raised, never
        // ownership.
        if (r.pkg.id !in fresh && r.pkg.id !in owned) return touched
        return touched.copy(
            owned = owned + (r.pkg.id to Owned(r.versionCode, at)),
        )
    }

    /**
     * Takes ownership of the fresh pieces not yet owned that the device holds under the right key
     * and that [byUs] confirms, at their on-device version.
     */
    fun reconcile(device: Map<String, OnDevice>, at: Long, byUs: (String) -> Boolean): Journal {
        // Already-owned ids are skipped so their recorded version and time are not overwritten; a
        // piece absent from the device, under the wrong key, or refused by byUs stays unowned.
        val held = fresh.filter { id ->
            id !in owned && device[id].let { d -> d != null && d.rightKey && byUs(id) }
        }
        if (held.isEmpty()) return this
        // getValue cannot throw here, since the filter kept only ids with a device entry.
        return copy(owned = owned + held.associateWith { Owned(device.getValue(it).versionCode, at) })
    }

    /**
     * The plan is written first, so that a crash leaves a picture of what was attempted. A run
     * already in progress keeps its [fresh] pieces; a new one starts without any.
     */
    fun begin(ids: List<String>): Journal =
        copy(run = ids, fresh = if (run == null) emptySet() else fresh)

    /** [id] was added by the run in progress. */
    fun introducing(id: String) = copy(fresh = fresh + id)
    /** A clean pass settles its own bookkeeping — nothing outlives the plan that wrote it. */
    fun finished(): Journal = copy(run = null, fresh = emptySet())

    /**
     * Floors are left as they are; only ownership is dropped.
     */
    fun removed(ids: Collection<String>): Journal = copy(owned = owned - ids.toSet())

    /**
     * fresh is sorted so the same set always writes the same text.
     */
    fun toJson(): String = Json.write(linkedMapOf(
        "owned" to owned.mapValues { (_, o) -> linkedMapOf("version" to o.version, "at" to o.at) },
        "floors" to floors,
        "microg_stamp" to microgStamp,
        "run" to run,
        "fresh" to fresh.sorted(),
    ))

    companion object {
        /** Malformed entries are skipped; missing numbers read as 0. */
        fun parse(text: String): Journal {
            val j = Json.parse(text) as? Map<*, *> ?: throw JsonException("journal is not an object")
            fun number(k: String, o: Map<*, *>) = o[k] as? Long ?: 0

            return Journal(
                owned = (j["owned"] as? Map<*, *>)?.mapNotNull { (k, v) ->
                    val o = v as? Map<*, *> ?: return@mapNotNull null
                    k as String to Owned(number("version", o), number("at", o))
                }?.toMap() ?: emptyMap(),
                floors = (j["floors"] as? Map<*, *>)
                    ?.mapNotNull { (k, v) -> (v as? Long)?.let { k as String to it } }
                    ?.toMap() ?: emptyMap(),
                run = (j["run"] as? List<*>)?.filterIsInstance<String>(),
                fresh = (j["fresh"] as? List<*>)?.filterIsInstance<String>()?.toSet() ?: emptySet(),
                microgStamp = j["microg_stamp"] as? Long ?: 0,
            )
        }

        private fun bak(f: File) = File("${f.path}.bak")

        /**
         * Missing or unreadable is empty. The generation kept behind [write] is tried SECOND, when
         * the journal itself is missing or cannot be parsed.
         */
        fun read(f: File): Journal {
            for (file in listOf(f, bak(f)))
                // Any failure to read or parse moves on to the next candidate rather than failing
                // the read.
                if (file.exists()) try { return parse(file.readText()) } catch (_: Exception) {}
            return Journal()
        }

        /**
         * Sealed as write-fsync-rename, with the parent synced. The previous generation is kept as
         * a copy, but only when it can still be read.
         */
        fun write(f: File, j: Journal) {
            val dir = f.absoluteFile.parentFile.apply { mkdirs() }
            val tmp = File("${f.path}.tmp")
            // Synced before the rename, so the file that takes the journal's name already holds
            // its bytes.
            tmp.outputStream().use { it.write(j.toJson().toByteArray()); it.fd.sync() }
            // An unreadable journal must not replace the last good copy.
            val keep = f.exists() && runCatching { parse(f.readText()) }.isSuccess
            if (keep) {
                val prev = bak(f)
                // File.renameTo is not guaranteed to overwrite an existing target, so the old copy
                // is deleted first.
                if (prev.exists() && !prev.delete()) throw IOException("could not replace the journal's copy")
                if (!f.renameTo(prev)) throw IOException("could not keep the journal's copy")
            }
            // Between the rename to the copy and this rename, the journal itself is missing, so
            // read falls back to the copy.
            if (!tmp.renameTo(f)) throw IOException("could not write the journal")
            syncDir(dir)
        }

        /** Best effort: a directory that cannot be synced is left as it is. */
        private fun syncDir(dir: File) {
            try {
                FileChannel.open(dir.toPath(), StandardOpenOption.READ).use { it.force(true) }
            } catch (_: Exception) {}
        }
    }
}
