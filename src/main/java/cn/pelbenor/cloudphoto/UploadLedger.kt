/*
 * Keeps per-account upload and cloud-deletion bookkeeping in one SQLite database and shares it
 * across callers through synchronized methods on the instance. Finished uploads live in
 * `uploaded`, which maps a media id and signature to a cloud id. Resumable work lives in
 * `upload_tasks`: `save` creates a task, `progress` and `failed` update it, and `mark` records
 * completion in both tables at once. A cached cloud listing is stored per account and is valid
 * only for the revision written with it. Deletions move from per-uri intents into a
 * `cloud_deletes` queue, which is drained one cloud id at a time.
 */
package cn.pelbenor.cloudphoto

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Schema version 5; `onCreate` builds that layout directly, and `onUpgrade` brings older databases
 * up to it step by step.
 */
class UploadLedger(context: Context) : SQLiteOpenHelper(context, "upload_ledger.db", null, 5) {
    /**
     * The primary key (account, media_id) allows one task per media item per account, so `save`
     * with INSERT OR REPLACE overwrites an earlier task.
     */
    private fun createTasks(db: SQLiteDatabase) = db.execSQL(
        """CREATE TABLE upload_tasks (
            account TEXT NOT NULL, media_id INTEGER NOT NULL, signature TEXT NOT NULL,
            cloud_id TEXT NOT NULL, name TEXT NOT NULL, path TEXT NOT NULL,
            metadata TEXT NOT NULL, thumbnail BLOB NOT NULL,
            original_size INTEGER NOT NULL, thumbnail_size INTEGER NOT NULL,
            done_bytes INTEGER NOT NULL DEFAULT 0, state TEXT NOT NULL, error TEXT NOT NULL DEFAULT '',
            updated_at INTEGER NOT NULL, PRIMARY KEY(account, media_id))"""
    )

    /**
     * `cloud_index` includes `suppressed` in its key, so one cloud_id may appear twice for an
     * account, once suppressed and once not.
     */
    private fun createCloudIndex(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE cloud_index_state (account TEXT PRIMARY KEY, revision INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE cloud_index (account TEXT NOT NULL, cloud_id TEXT NOT NULL, fingerprint TEXT NOT NULL, suppressed INTEGER NOT NULL, PRIMARY KEY(account,cloud_id,suppressed))")
        db.execSQL("CREATE TABLE cloud_deletes (account TEXT NOT NULL, cloud_id TEXT NOT NULL, PRIMARY KEY(account,cloud_id))")
        db.execSQL("CREATE TABLE cloud_delete_intents (account TEXT NOT NULL, local_uri TEXT NOT NULL, cloud_id TEXT NOT NULL, created_at INTEGER NOT NULL, PRIMARY KEY(account,local_uri,cloud_id))")
    }

    /**
     * A fresh install gets `cloud_delete_intents` with `created_at` already present, so the
     * version-4 ALTER in `onUpgrade` never applies to it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE uploaded (account TEXT NOT NULL, media_id INTEGER NOT NULL, signature TEXT NOT NULL, cloud_id TEXT NOT NULL, PRIMARY KEY(account, media_id))")
        createTasks(db)
        createCloudIndex(db)
    }

    /**
     * Steps are cumulative. From version 2, both table groups are created and the ALTER is
     * skipped, because `createCloudIndex` already includes `created_at`. From version 4, only the
     * ALTER runs, and existing intent rows get `created_at` 0.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 3) createTasks(db)
        if (oldVersion < 4) createCloudIndex(db)
        if (oldVersion >= 4 && oldVersion < 5) db.execSQL("ALTER TABLE cloud_delete_intents ADD COLUMN created_at INTEGER NOT NULL DEFAULT 0")
    }

    /**
     * The signature must match as well, so a media id stored with a different signature counts as
     * not uploaded.
     */
    @Synchronized fun contains(account: String, id: Long, signature: String): Boolean = readableDatabase.rawQuery("SELECT 1 FROM uploaded WHERE account=? AND media_id=? AND signature=?", arrayOf(account, id.toString(), signature)).use { it.moveToFirst() }

    @Synchronized fun cloudId(account: String, id: Long, signature: String): String? = readableDatabase.rawQuery("SELECT cloud_id FROM uploaded WHERE account=? AND media_id=? AND signature=?", arrayOf(account, id.toString(), signature)).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * Returns null when the revision is not positive, when no state row exists, or when the stored
     * revision differs. Returns an empty list when the revision matches but no entries were saved.
     */
    @Synchronized fun cachedIndex(account: String, revision: Long): List<CloudEntry>? {
        if (revision <= 0) return null
        val matches = readableDatabase.rawQuery("SELECT revision FROM cloud_index_state WHERE account=?", arrayOf(account)).use {
            it.moveToFirst() && it.getLong(0) == revision
        }
        if (!matches) return null
        val entries = mutableListOf<CloudEntry>()
        readableDatabase.rawQuery("SELECT fingerprint,cloud_id,suppressed FROM cloud_index WHERE account=?", arrayOf(account)).use {
            while (it.moveToNext()) entries.add(CloudEntry(it.getString(0), it.getString(1), it.getInt(2) != 0))
        }
        return entries
    }

    /**
     * Non-positive revisions are never stored, which matches `cachedIndex` refusing them. The
     * delete, the inserts and the state update commit together. If any insert throws, for example
     * on a duplicate (cloud_id, suppressed) pair, the old index and revision stay.
     */
    @Synchronized fun replaceIndex(account: String, revision: Long, entries: List<CloudEntry>) {
        if (revision <= 0) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM cloud_index WHERE account=?", arrayOf(account))
            entries.forEach { db.execSQL("INSERT INTO cloud_index(account,cloud_id,fingerprint,suppressed) VALUES(?,?,?,?)", arrayOf(account,it.id,it.fingerprint,if(it.suppressed)1 else 0)) }
            db.execSQL("INSERT OR REPLACE INTO cloud_index_state(account,revision) VALUES(?,?)", arrayOf(account,revision))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * INSERT OR IGNORE makes queuing the same cloud id twice harmless, and an empty list writes
     * nothing.
     */
    @Synchronized fun queueCloudDeletes(account: String, ids: List<String>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            ids.forEach { db.execSQL("INSERT OR IGNORE INTO cloud_deletes(account,cloud_id) VALUES(?,?)", arrayOf(account,it)) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Each row is stamped with its own `currentTimeMillis` call. Repeating an (account, uri,
     * cloud_id) triple replaces the row and refreshes its timestamp.
     */
    @Synchronized fun beginLocalDelete(account: String, uri: String, ids: List<String>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            ids.forEach { db.execSQL("INSERT OR REPLACE INTO cloud_delete_intents(account,local_uri,cloud_id,created_at) VALUES(?,?,?,?)", arrayOf(account,uri,it,System.currentTimeMillis())) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Groups the account's intents by local uri, giving each uri every cloud id recorded for it.
     */
    @Synchronized fun localDeleteIntents(account: String): Map<String, LocalDeleteIntent> {
        val ids = mutableMapOf<String, MutableList<String>>()
        // The last row read for a uri decides its creation time.
        val createdAt = mutableMapOf<String, Long>()
        readableDatabase.rawQuery("SELECT local_uri,cloud_id,created_at FROM cloud_delete_intents WHERE account=?", arrayOf(account)).use {
            while (it.moveToNext()) {
                val uri = it.getString(0)
                ids.getOrPut(uri) { mutableListOf() }.add(it.getString(1))
                createdAt[uri] = it.getLong(2)
            }
        }
        // `getValue` cannot throw, because every uri that got a list in the loop also got a
        // `created_at` entry from the same row.
        return ids.mapValues { LocalDeleteIntent(it.value, createdAt.getValue(it.key)) }
    }

    /**
     * Drops every intent for the uri and queues nothing for cloud deletion.
     */
    @Synchronized fun cancelLocalDelete(account: String, uri: String) {
        writableDatabase.execSQL("DELETE FROM cloud_delete_intents WHERE account=? AND local_uri=?", arrayOf(account,uri))
    }

    /**
     * Copies the uri's cloud ids into `cloud_deletes` and removes the intents in one transaction,
     * so a failure partway leaves the intents untouched. An unknown uri changes nothing.
     */
    @Synchronized fun confirmLocalDelete(account: String, uri: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.rawQuery("SELECT cloud_id FROM cloud_delete_intents WHERE account=? AND local_uri=?", arrayOf(account,uri)).use {
                while (it.moveToNext()) db.execSQL("INSERT OR IGNORE INTO cloud_deletes(account,cloud_id) VALUES(?,?)", arrayOf(account,it.getString(0)))
            }
            db.execSQL("DELETE FROM cloud_delete_intents WHERE account=? AND local_uri=?", arrayOf(account,uri))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    @Synchronized fun pendingCloudDeletes(account: String): List<String> = buildList {
        readableDatabase.rawQuery("SELECT cloud_id FROM cloud_deletes WHERE account=?", arrayOf(account)).use { while (it.moveToNext()) add(it.getString(0)) }
    }

    /**
     * True if the account has either queued cloud deletes or unconfirmed intents. LIMIT 1 stops
     * the union after the first row from either table.
     */
    @Synchronized fun hasPendingDeletes(account: String): Boolean = readableDatabase.rawQuery(
        "SELECT 1 FROM cloud_deletes WHERE account=? UNION ALL SELECT 1 FROM cloud_delete_intents WHERE account=? LIMIT 1",
        arrayOf(account, account)
    ).use { it.moveToFirst() }

    @Synchronized fun completedCloudDelete(account: String, id: String) = writableDatabase.execSQL("DELETE FROM cloud_deletes WHERE account=? AND cloud_id=?", arrayOf(account,id))

    /**
     * If no task row exists, the UPDATE touches nothing and only `uploaded` is written.
     * `done_bytes` becomes the full total, for example 5000 + 200 = 5200, and the path and
     * thumbnail blob are emptied.
     */
    @Synchronized fun mark(account: String, id: Long, signature: String, cloudId: String) {
        val db = writableDatabase
        db.beginTransaction()
        try { db.execSQL("INSERT OR REPLACE INTO uploaded(account,media_id,signature,cloud_id) VALUES(?,?,?,?)", arrayOf(account,id,signature,cloudId)); db.execSQL("UPDATE upload_tasks SET cloud_id=?,state='done',path='',thumbnail=x'',done_bytes=original_size+thumbnail_size,error='',updated_at=? WHERE account=? AND media_id=?", arrayOf(cloudId,System.currentTimeMillis(),account,id)); db.setTransactionSuccessful() } finally { db.endTransaction() }
    }
    /**
     * Column order follows the `PendingUpload` constructor arguments, and `updated_at` is not read
     * back.
     */
    @Synchronized fun find(account: String, id: Long): PendingUpload? = readableDatabase.rawQuery("SELECT account,media_id,signature,cloud_id,name,path,metadata,thumbnail,original_size,thumbnail_size,done_bytes,state,error FROM upload_tasks WHERE account=? AND media_id=?", arrayOf(account, id.toString())).use {
        if (it.moveToFirst()) PendingUpload(it.getString(0),it.getLong(1),it.getString(2),it.getString(3),it.getString(4),it.getString(5),it.getString(6),it.getBlob(7),it.getLong(8),it.getLong(9),it.getLong(10),it.getString(11),it.getString(12)) else null
    }
    /**
     * Replaces the whole row, including `done_bytes` from the task, and restamps `updated_at`,
     * which moves the task to the top of `list`.
     */
    @Synchronized fun save(task: PendingUpload) = writableDatabase.execSQL(
        """INSERT OR REPLACE INTO upload_tasks
            (account,media_id,signature,cloud_id,name,path,metadata,thumbnail,original_size,thumbnail_size,done_bytes,state,error,updated_at)
            VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
        arrayOf(task.account,task.mediaId,task.signature,task.cloudId,task.name,task.path,task.metadata,task.thumbnail,task.originalSize,task.thumbnailSize,task.doneBytes,task.state,task.error,System.currentTimeMillis())
    )
    /**
     * Setting `uploading` and clearing `error` means a retried failed task stops showing its old
     * error once progress is reported.
     */
    @Synchronized fun progress(account: String, id: Long, bytes: Long) = writableDatabase.execSQL("UPDATE upload_tasks SET done_bytes=?,state='uploading',error='',updated_at=? WHERE account=? AND media_id=?", arrayOf(bytes,System.currentTimeMillis(),account,id))
    /**
     * Keeps `done_bytes` as it was and stores at most the first 160 characters of the error.
     */
    @Synchronized fun failed(account: String, id: Long, error: String) = writableDatabase.execSQL("UPDATE upload_tasks SET state='failed',error=?,updated_at=? WHERE account=? AND media_id=?", arrayOf(error.take(160),System.currentTimeMillis(),account,id))
    @Synchronized fun remove(account: String, id: Long) = writableDatabase.execSQL("DELETE FROM upload_tasks WHERE account=? AND media_id=?", arrayOf(account,id))
    /**
     * Takes the 30 most recently updated tasks, newest first, and loads each one through `find`. A
     * null result is skipped.
     */
    @Synchronized fun list(account: String): List<PendingUpload> = buildList { readableDatabase.rawQuery("SELECT media_id FROM upload_tasks WHERE account=? ORDER BY updated_at DESC LIMIT 30", arrayOf(account)).use { while (it.moveToNext()) find(account,it.getLong(0))?.let(::add) } }
    /**
     * Failed and uploading tasks are both counted; only tasks marked `done` are excluded.
     */
    @Synchronized fun pendingCount(account: String): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM upload_tasks WHERE account=? AND state<>'done'", arrayOf(account)).use { if(it.moveToFirst()) it.getInt(0) else 0 }
}
