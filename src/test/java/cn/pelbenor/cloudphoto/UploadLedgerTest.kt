/*
 * Exercises UploadLedger, a per-account store opened over the test application and closed by use
 * after each block. It covers schema upgrades from versions 3 and 4, the cloud index cache keyed
 * by revision, local-delete intents and the cloud-delete queue they feed, and the upload task
 * list.
 */
package cn.pelbenor.cloudphoto

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UploadLedgerTest : AppTest() {
    /**
     * Each call opens a new ledger on the same database, so closing one and opening the next is
     * what makes a lowered version get upgraded on open.
     */
    private fun ledger() = UploadLedger(app)

    @Test fun version3And4DatabasesUpgradeKeepingTheirRows() {
        ledger().use {
            it.mark(account, 7, "sig", "cloud-7")
            it.writableDatabase.apply {
                // Dropping these four tables and setting version 3 leaves only what a version-3
                // database held, so the row marked above must survive the upgrade.
                listOf("cloud_index_state", "cloud_index", "cloud_deletes", "cloud_delete_intents").forEach { table -> execSQL("DROP TABLE $table") }
                version = 3
            }
        }
        ledger().use {
            assertEquals("cloud-7", it.cloudId(account, 7, "sig"))
            it.replaceIndex(account, 2, listOf(CloudEntry("f", "a", false)))
            it.writableDatabase.apply {
                execSQL("DROP TABLE cloud_delete_intents")
                // Recreates the intents table with just three columns; the upgrade must keep its
                // row and give it the 0 seen in the LocalDeleteIntent below.
                execSQL("CREATE TABLE cloud_delete_intents (account TEXT NOT NULL, local_uri TEXT NOT NULL, cloud_id TEXT NOT NULL, PRIMARY KEY(account,local_uri,cloud_id))")
                execSQL("INSERT INTO cloud_delete_intents VALUES(?,?,?)", arrayOf(account, "content://photo", "a"))
                version = 4
            }
        }
        ledger().use {
            assertEquals(mapOf("content://photo" to LocalDeleteIntent(listOf("a"), 0)), it.localDeleteIntents(account))
            assertEquals(listOf(CloudEntry("f", "a", false)), it.cachedIndex(account, 2))
            assertTrue(it.contains(account, 7, "sig"))
            assertFalse(it.contains(account, 7, "other"))
        }
    }

    @Test fun theIndexCacheAnswersOnlyForItsRevision() = ledger().use {
        val entries = listOf(CloudEntry("f:1", "a", false), CloudEntry("f:1", "a", true))
        it.replaceIndex(account, 5, entries)
        // Storing an empty index for revision 0 must not replace what revision 5 answers.
        it.replaceIndex(account, 0, emptyList())
        assertEquals(entries.toSet(), it.cachedIndex(account, 5)!!.toSet())
        assertNull(it.cachedIndex(account, 6))
        assertNull(it.cachedIndex("other", 5))
        it.replaceIndex(account, 6, emptyList())
        // A revision cached as empty gives an empty list, while an unknown revision gives null.
        assertEquals(emptyList<CloudEntry>(), it.cachedIndex(account, 6))
    }

    @Test fun intentsMoveIntoTheQueueOnConfirmAndVanishOnCancel() = ledger().use {
        it.beginLocalDelete(account, "u1", listOf("a", "b"))
        it.beginLocalDelete(account, "u2", listOf("c"))
        assertTrue(it.hasPendingDeletes(account))
        it.confirmLocalDelete(account, "u1")
        it.cancelLocalDelete(account, "u2")
        assertEquals(emptyMap<String, LocalDeleteIntent>(), it.localDeleteIntents(account))
        assertEquals(setOf("a", "b"), it.pendingCloudDeletes(account).toSet())
        it.completedCloudDelete(account, "a")
        it.completedCloudDelete(account, "b")
        assertFalse(it.hasPendingDeletes(account))
    }

    @Test fun tasksTrackProgressFailureAndTheNewest30() = ledger().use {
        for (id in 0L until 32) {
            it.save(PendingUpload(account, id, "s", "c$id", "n$id", "/p", "m", byteArrayOf(1), 100, 10, 0, "queued", ""))
            // The pauses give each task its own time, so the newest-first order is well defined.
            Thread.sleep(2)
        }
        assertEquals((31L downTo 2).toList(), it.list(account).map { task -> task.mediaId })
        it.progress(account, 0, 50)
        Thread.sleep(2)
        it.failed(account, 1, "x".repeat(200))
        Thread.sleep(2)
        it.mark(account, 2, "s", "cloud-2")
        // Each later update moves its task to the front, above the untouched ones.
        assertEquals(listOf(2L to "done", 1L to "failed", 0L to "uploading"), it.list(account).take(3).map { task -> task.mediaId to task.state })
        assertEquals(160, it.find(account, 1)!!.error.length)
        // Marking done clears the path and sets doneBytes to 100 + 10 = 110, the two sizes passed
        // to PendingUpload.
        assertEquals(listOf("done", "", "110"), it.find(account, 2)!!.run { listOf(state, path, doneBytes.toString()) })
        // 31 = 32 saved minus the one marked done: the failed task still counts, and so do tasks
        // outside the listed 30.
        assertEquals(31, it.pendingCount(account))
    }
}
