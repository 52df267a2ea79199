/*
 * Runs MainActivity under Robolectric. It checks the tabs and the newest-first gallery at start
 * with periodic sync queued, the photo access request and its answer, the recovery key check on
 * the profile page, and the switches rescheduling sync.
 */
package cn.pelbenor.cloudphoto

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.widget.EditText
import android.widget.GridView
import android.widget.Switch
import android.widget.TextView
import androidx.work.NetworkType
import androidx.work.WorkInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Host

class MainActivityTest : AppTest() {
    private fun names(grid: GridView) = (0 until grid.count).map { (grid.adapter.getItem(it) as LocalGallery.Photo).name }

    @Test fun startShowsThreeTabsAndTheGalleryNewestFirst() {
        Host.photo(app, "old.jpg", Color.RED, 1_700_000_000_000)
        Host.photo(app, "new.jpg", Color.BLUE, 1_760_000_000_000)
        val root = start().window.decorView
        val grid = Host.views(root).filterIsInstance<GridView>().first()
        Host.idle({ grid.count == 2 })
        // New.jpg, with the later timestamp, comes first.
        assertEquals(listOf("old.jpg", "new.jpg").reversed(), names(grid))
        for (tab in listOf("本地", "云端", "我的")) assertEquals(tab, Host.text(root, tab).text)
        // The tab icon is read from the top compound drawable, slot 1.
        assertEquals(R.drawable.tab_cloud, shadowOf(Host.text(root, "云端").compoundDrawables[1]).createdFromResId)
        assertEquals(WorkInfo.State.ENQUEUED, work("photo-periodic-sync").single().state)
    }

    @Test fun withoutAccessTheGrantButtonAsksForPhotos() {
        // With access denied the grid stays empty and no periodic sync is scheduled.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        Host.photo(app, "a.jpg", Color.RED, 1_700_000_000_000)
        val activity = start()
        val grid = Host.views(activity.window.decorView).filterIsInstance<GridView>().first()
        Host.idle(millis = 200)
        assertEquals(0, grid.count)
        assertEquals(0, work("photo-periodic-sync").size)
        Host.text(activity.window.decorView, "授权访问手机照片").performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // Under SDK 34 or higher, full and user-selected image access are both requested.
        assertArrayEquals(arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED), request.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Only images are granted; the refresh then fills the grid and scheduling adds periodic
        // sync.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        Host.idle({ grid.count == 1 })
        assertEquals(1, grid.count)
        assertEquals(WorkInfo.State.ENQUEUED, work("photo-periodic-sync").single().state)
    }

    @Test fun profileStoresOnlyTheRecoveryKeyThatPassesTheVaultCheck() {
        val root = start().window.decorView
        val input = Host.views(root).filterIsInstance<EditText>().single()
        val views = Host.views(root).toList()
        // The key message is the view added right after the save button.
        val message = views[views.indexOf(Host.text(root, "保存恢复密钥")) + 1] as TextView
        fun save(text: String): String {
            input.setText(text)
            Host.text(root, "保存恢复密钥").performClick()
            // Waits until the worker has replaced the checking text with its result.
            Host.idle({ message.text != "正在校验恢复密钥…" })
            return message.text.toString()
        }
        assertEquals("恢复密钥必须是 43 位字符串", save("abc"))
        // A well-formed key that differs from the vault fails the check and stores nothing.
        assertEquals("恢复密钥与云端不匹配", save(VaultCrypto.recoveryText(VaultCrypto.newKey())))
        assertNull(VaultKeyStore(app).load(account))
        assertEquals("恢复密钥已保存", save(VaultCrypto.recoveryText(Host.key)))
        assertArrayEquals(Host.key, VaultKeyStore(app).load(account))
    }

    @Test fun switchesReschedule() {
        val root = start().window.decorView
        // The switches come in the order they were added: auto backup, then Wi-Fi only.
        val (autoSync, wifiOnly) = Host.views(root).filterIsInstance<Switch>().toList()
        // Wi-Fi only starts on, requiring an unmetered network; turning it off needs any
        // connection, and turning auto backup off cancels the work.
        assertEquals(NetworkType.UNMETERED, work("photo-periodic-sync").single().constraints.requiredNetworkType)
        wifiOnly.performClick()
        assertEquals(NetworkType.CONNECTED, work("photo-periodic-sync").single().constraints.requiredNetworkType)
        autoSync.performClick()
        assertEquals(WorkInfo.State.CANCELLED, work("photo-periodic-sync").single().state)
        assertEquals(false, Settings(app).autoSync)
    }
}
