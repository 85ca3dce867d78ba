/*
 * Keeps a per-path record of synced files and a set of their SHA-256 hashes, stored as JSON in the
 * app's files directory. One instance per process comes from getInstance and loads the file once
 * at construction, and each later change rewrites the whole file. Callers check a file by path,
 * size and timestamp with isSynced or by content with containsHash, and add uploads with
 * recordSync. All access to the map and the hash set goes through one lock, and hashes are kept
 * lowercase so lookups ignore case.
 */
package store.cloudiva.android.sync

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class SyncLedger private constructor(context: Context) {
    private val ledgerFile = File(context.filesDir, "sync_ledger.json")
    /**
     * Keyed by relative path, so recording the same path again replaces its record, and insertion
     * order sets the order written to the file.
     */
    private val records = LinkedHashMap<String, SyncRecord>()
    private val knownHashes = mutableSetOf<String>()
    private val lock = Any()

    init {
        load()
    }

    fun isSynced(relativePath: String, fileSize: Long, lastModified: Long): Boolean {
        synchronized(lock) {
            val record = records[relativePath]
            if (record != null) {
                // Size must match exactly, but timestamps may differ by less than 2000 ms: a
                // stored 10000 matches 11999 but not 12000.
                return record.fileSize == fileSize && Math.abs(record.lastModified - lastModified) < 2000
            }
            return false
        }
    }

    fun containsHash(hash: String): Boolean {
        synchronized(lock) {
            return knownHashes.contains(hash.lowercase())
        }
    }

    fun recordSync(relativePath: String, fileSize: Long, lastModified: Long, sha256Hash: String) {
        synchronized(lock) {
            val record = SyncRecord(
                relativePath = relativePath,
                fileSize = fileSize,
                lastModified = lastModified,
                sha256Hash = sha256Hash.lowercase()
            )
            records[relativePath] = record
            knownHashes.add(sha256Hash.lowercase())
            save()
        }
    }

    /**
     * Returns a copy so callers can iterate it outside the lock while the ledger keeps changing.
     */
    fun allKnownHashes(): Set<String> = synchronized(lock) { HashSet(knownHashes) }

    /**
     * Reconcile local ledger against actual cloud files.
     * Any file in the local ledger that does not match a file in cloudHashes is deleted from local ledger.
     */
    fun reconcileWithCloudHashes(cloudHashes: Set<String>) {
        // cloudHashes is checked as given, so it needs lowercase hashes for any record to be kept.
        synchronized(lock) {
            val iterator = records.entries.iterator()
            var removedCount = 0
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val hash = entry.value.sha256Hash.lowercase()
                if (!cloudHashes.contains(hash)) {
                    iterator.remove()
                    removedCount++
                }
            }
            if (removedCount > 0) {
                // Rebuilt from the records that remain, since several paths can share one hash and
                // removing per entry could drop a hash still in use.
                knownHashes.clear()
                for (r in records.values) {
                    knownHashes.add(r.sha256Hash.lowercase())
                }
                save()
            }
        }
    }

    fun totalSyncedCount(): Int {
        synchronized(lock) {
            return records.size
        }
    }

    fun clear() {
        synchronized(lock) {
            records.clear()
            knownHashes.clear()
            save()
        }
    }

    private fun load() {
        synchronized(lock) {
            records.clear()
            knownHashes.clear()
            // A missing file leaves the ledger empty.
            if (!ledgerFile.exists()) return
            
            // A malformed entry ends the loop, so records read before it stay loaded, and the
            // error is only printed.
            try {
                val text = ledgerFile.readText()
                val json = JSONObject(text)
                val arr = json.optJSONArray("syncedFiles") ?: return
                
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // An entry without syncedAt gets the time of loading.
                    val record = SyncRecord(
                        relativePath = obj.getString("relativePath"),
                        fileSize = obj.getLong("fileSize"),
                        lastModified = obj.getLong("lastModified"),
                        sha256Hash = obj.getString("sha256Hash").lowercase(),
                        syncedAt = obj.optLong("syncedAt", System.currentTimeMillis())
                    )
                    records[record.relativePath] = record
                    knownHashes.add(record.sha256Hash)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Has no lock of its own, and each caller runs it inside synchronized(lock); a failed write is
     * printed and memory stays unchanged.
     */
    private fun save() {
        try {
            val json = JSONObject()
            val arr = JSONArray()
            for (record in records.values) {
                val obj = JSONObject().apply {
                    put("relativePath", record.relativePath)
                    put("fileSize", record.fileSize)
                    put("lastModified", record.lastModified)
                    put("sha256Hash", record.sha256Hash)
                    put("syncedAt", record.syncedAt)
                }
                arr.put(obj)
            }
            json.put("syncedFiles", arr)
            json.put("version", 1)
            
            ledgerFile.writeText(json.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        @Volatile
        private var instance: SyncLedger? = null

        fun getInstance(context: Context): SyncLedger {
            // Double-checked locking with the volatile field builds at most one instance, and the
            // application context keeps the singleton from holding a shorter-lived context.
            return instance ?: synchronized(this) {
                instance ?: SyncLedger(context.applicationContext).also { instance = it }
            }
        }
    }
}
