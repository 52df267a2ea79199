/*
 * Checks backup runs against the stub server. Each local photo is uploaded once and encrypted,
 * only manual runs go through with auto backup off, and a photo already in the cloud is linked
 * rather than uploaded. It also covers runs that end without a key or with a full quota. Uploaded
 * originals are checked by decrypting them back and comparing bytes with the DCIM files.
 */
package cn.pelbenor.cloudphoto

import android.graphics.Color
import android.provider.MediaStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubs.Host

class BackupTest : AppTest() {
    private fun bytes(name: String) = app.getDir("DCIM", 0).resolve(name).readBytes()
    /**
     * Reads the stub account's stored photos afresh on each access.
     */
    private val photos get() = Host.account.photos.values.toList()

    /**
     * Stores the key for the test account before each test, so runs reach the upload step.
     */
    @Before fun signedInWithKey() = VaultKeyStore(app).store(account, Host.key)

    @Test fun periodicRunBacksUpEachPhotoOnceEncrypted() {
        Host.photo(app, "a.jpg", Color.RED, 1_700_000_000_000)
        Host.photo(app, "b.jpg", Color.BLUE, 1_710_000_000_000)
        SyncScheduler.update(app)
        run("photo-periodic-sync")
        assertEquals(2, photos.size)
        assertEquals(setOf("a.jpg", "b.jpg").map { bytes(it).toList() }.toSet(), photos.map { original(it).toList() }.toSet())
        assertTrue(Settings(app).lastSuccessAt > 0)
        assertTrue(Settings(app).lastResult.startsWith("2"))
        assertEquals(0, UploadLedger(app).use { it.pendingCount(account) })
        // A second run finds nothing new, so the count stays 2 and the result reports everything
        // backed up.
        run("photo-periodic-sync")
        assertEquals(2, photos.size)
        assertTrue(Settings(app).lastResult.startsWith("全部照片已备份"))
    }

    @Test fun onlyAManualRunBacksUpWithAutoBackupOff() {
        Settings(app).autoSync = false
        Host.photo(app, "a.jpg", Color.RED, 1_700_000_000_000)
        // Without manual = true, a run does nothing while auto backup is off.
        SyncScheduler.runNow(app)
        run("photo-manual-sync")
        assertEquals(0, photos.size)
        SyncScheduler.runNow(app, manual = true)
        run("photo-manual-sync")
        assertEquals(1, photos.size)
    }

    @Test fun aPhotoAlreadyInTheCloudIsMarkedNotUploaded() {
        val uri = Host.photo(app, "a.jpg", Color.RED, 1_700_000_000_000)
        // Another device's copy has the same SHA-256 and length, so the run records that id as
        // done instead of uploading again.
        cloudCopies("a.jpg", "other-device")
        SyncScheduler.runNow(app, manual = true)
        run("photo-manual-sync")
        assertEquals(listOf("other-device"), photos.map { it.id })
        val task = UploadLedger(app).use { it.find(account, uri.lastPathSegment!!.toLong()) }!!
        assertEquals("other-device" to "done", task.cloudId to task.state)
    }

    @Test fun noKeyAndAFullQuotaEachEndTheRun() {
        // A key exists only for another user, so this account has none and the run stops with the
        // key prompt.
        VaultKeyStore(app).store("${server.url}|bob", Host.key)
        app.getSharedPreferences("vault_keys", 0).edit().remove(account).commit()
        Host.photo(app, "a.jpg", Color.RED, 1_700_000_000_000)
        SyncScheduler.runNow(app, manual = true)
        run("photo-manual-sync")
        assertEquals("请先在“我的”中设置加密恢复密钥", Settings(app).lastResult)
        VaultKeyStore(app).store(account, Host.key)
        // A 100-byte quota is too small for the photo, so nothing is stored and the result reports
        // the full quota.
        Host.account.quota = 100
        SyncScheduler.runNow(app, manual = true)
        run("photo-manual-sync")
        assertEquals("0 张（含跳过重复）；云空间已满，请在“我的”查看用量", Settings(app).lastResult)
        assertEquals(0, photos.size)
    }
}
