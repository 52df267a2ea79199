/*
 * Drives a delete from the gallery preview through to the cloud. A confirmed delete suppresses
 * every matching cloud copy, and a refused consent keeps them. Queued cloud deletes wait out a
 * server outage, and pending local-delete intents are settled by file existence and age. Setup
 * stores the key, adds a.jpg, which has two cloud copies plus a byte-identical file copy kept
 * aside, and b.jpg, which has one cloud copy.
 */
package cn.pelbenor.cloudphoto

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.GridView
import androidx.work.WorkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.Host

class DeleteTest : AppTest() {
    private lateinit var photo: Uri
    private lateinit var other: Uri
    /**
     * Kept outside MediaStore so the same bytes can be re-added after a.jpg is deleted.
     */
    private val photoCopy get() = app.getDir("DCIM", 0).resolve("a-copy.jpg")

    /**
     * True while MediaStore still returns one row for the Uri.
     */
    private fun exists(uri: Uri) = app.contentResolver.query(uri, null, null, null, null)!!.use { it.count == 1 }
    private fun suppressed() = Host.account.photos.values.filter { it.suppressed }.map { it.id }.toSet()

    @Before fun photos() {
        VaultKeyStore(app).store(account, Host.key)
        // Newer than b.jpg, so a.jpg is item 0 in the newest-first grid.
        photo = Host.photo(app, "a.jpg", Color.RED, 1_760_000_000_000)
        app.getDir("DCIM", 0).resolve("a.jpg").copyTo(photoCopy)
        other = Host.photo(app, "b.jpg", Color.BLUE, 1_700_000_000_000)
        cloudCopies("a.jpg", "copy-1", "copy-2")
        cloudCopies("b.jpg", "copy-b")
    }

    /** Opens the newest photo's preview, taps 删除照片 and confirms; answers the system's consent if it asks. */
    private fun deleteFromPreview(consent: Int? = null): Activity {
        val activity = start()
        val grid = Host.views(activity.window.decorView).filterIsInstance<GridView>().first()
        Host.idle({ grid.count == 2 })
        grid.performItemClick(null, 0, 0)
        val dialog = ShadowDialog.getLatestDialog()
        val preview = dialog.window!!.decorView
        val loading = Host.text(preview, "正在读取清晰原图…")
        Host.idle({ loading.visibility == View.GONE })
        Host.text(preview, "删除照片").performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        if (consent != null) {
            // The consent path waits until the activity has started the system intent sender, then
            // answers it with the given result code.
            Host.idle({ shadowOf(activity).lastIntentSenderRequest != null })
            shadowOf(activity).callOnActivityResult(shadowOf(activity).lastIntentSenderRequest.requestCode, consent, null)
        }
        // A removed photo closes its preview once its cloud copies are gone; a kept one cancels its intents.
        Host.idle({ if (consent == null) !dialog.isShowing else !UploadLedger(app).use { it.hasPendingDeletes(account) } })
        // A short extra idle lets the callbacks still posted by finishDelete run.
        Host.idle(millis = 200)
        return activity
    }

    @Test fun confirmedDeleteRemovesThePhotoAndBothCloudCopies() {
        deleteFromPreview()
        assertFalse(exists(photo))
        assertTrue(exists(other))
        assertEquals(setOf("copy-1", "copy-2"), suppressed())
        assertFalse(UploadLedger(app).use { it.hasPendingDeletes(account) })
        // Sync is scheduled again after the pause that the delete set.
        assertEquals(WorkInfo.State.ENQUEUED, work("photo-periodic-sync").single { !it.state.isFinished }.state)
        // Re-adds a.jpg's bytes as new media. The run should link the new media to one of the
        // suppressed copies, so the server still holds 3 photos: copy-1, copy-2 and copy-b.
        val duplicate = Host.media.add(photoCopy, "image/jpeg", 1_600_000_000_000, 1, 1)
        SyncScheduler.runNow(app, manual = true)
        run("photo-manual-sync")
        assertEquals(3, Host.account.photos.size)
        assertTrue(UploadLedger(app).use { it.find(account, duplicate.lastPathSegment!!.toLong())!!.cloudId } in setOf("copy-1", "copy-2"))
    }

    @Test fun aRefusedSystemDeleteKeepsTheCloudCopies() {
        // The stub demands consent for this photo, so deleteLocal takes the
        // RecoverableSecurityException path.
        Host.media.needsConsent += photo.lastPathSegment!!.toLong()
        deleteFromPreview(Activity.RESULT_CANCELED)
        assertTrue(exists(photo))
        assertEquals(emptySet<String>(), suppressed())
        assertFalse(UploadLedger(app).use { it.hasPendingDeletes(account) })
    }

    @Test fun queuedDeletesWaitForTheServerAndAGoneCopyCountsAsDone() {
        Settings(app).lastAccount = account
        // "already-gone" is an id the server does not hold.
        UploadLedger(app).use { it.queueCloudDeletes(account, listOf("copy-1", "already-gone")) }
        server.down = true
        // The server is down, so the retry fails and both deletes stay queued; runCatching absorbs
        // the failure.
        UploadLedger(app).use { ledger -> runCatching { CloudPhotoDeletion(app).retryPending(account, ledger) } }
        assertEquals(2, UploadLedger(app).use { it.pendingCloudDeletes(account) }.size)
        server.down = false
        SyncScheduler.resumePendingDeletes(app)
        run("photo-pending-delete")
        assertEquals(emptyList<String>(), UploadLedger(app).use { it.pendingCloudDeletes(account) })
        // The missing copy counts as done and leaves the queue; only copy-1 was suppressed on the
        // server.
        assertEquals(setOf("copy-1"), suppressed())
    }

    /**
     * Sets up three intents: c.jpg's file is gone, so its intent is confirmed and copy-b deleted;
     * a.jpg is aged to created_at 0, so its intent is cancelled; b.jpg's intent is fresh and
     * stays.
     */
    @Test fun intentsAreConfirmedWhenTheFileIsGoneAndCancelledAfterADay() {
        val gone = Host.photo(app, "c.jpg", Color.GREEN, 1_600_000_000_000)
        app.contentResolver.delete(gone, null, null)
        UploadLedger(app).use {
            it.beginLocalDelete(account, gone.toString(), listOf("copy-b"))
            it.beginLocalDelete(account, photo.toString(), listOf("copy-1"))
            it.writableDatabase.execSQL("UPDATE cloud_delete_intents SET created_at=0 WHERE local_uri=?", arrayOf(photo.toString()))
            it.beginLocalDelete(account, other.toString(), listOf("copy-2"))
            CloudPhotoDeletion(app).retryPending(account, it)
            assertEquals(setOf(other.toString()), it.localDeleteIntents(account).keys)
        }
        assertEquals(setOf("copy-b"), suppressed())
    }

    /**
     * Nothing is queued with no last account, or with one that has no pending deletes; one unique
     * work appears only after an intent exists.
     */
    @Test fun resumeQueuesWorkOnlyWhenTheLastAccountHasDeletesPending() {
        SyncScheduler.resumePendingDeletes(app)
        Settings(app).lastAccount = account
        SyncScheduler.resumePendingDeletes(app)
        assertEquals(0, work("photo-pending-delete").size)
        UploadLedger(app).use { it.beginLocalDelete(account, photo.toString(), listOf("copy-1")) }
        SyncScheduler.resumePendingDeletes(app)
        assertEquals(1, work("photo-pending-delete").size)
    }
}
