/*
 * Checks the gallery's fallback through photo dates and its month filter, how CloudIndex picks
 * active and suppressed ids, and that auto backup is forced on once.
 */
package cn.pelbenor.cloudphoto

import android.graphics.Color
import android.widget.GridView
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Host

class GalleryAndSettingsTest : AppTest() {
    @Test fun theScanFallsBackThroughTheDatesAndFiltersByMonth() {
        // Dates fall back from taken time in ms, to added time in s, to modified time in s, with
        // undated photos last. Here that gives added in May 2025, taken in March 2025 (its 2020
        // modified time is ignored), and modified in December 2024.
        Host.photo(app, "taken.jpg", Color.RED, 1_741_600_000_000, modified = 1_600_000_000)
        Host.photo(app, "added.jpg", Color.BLUE, null, added = 1_747_300_000, modified = 1_600_000_000)
        Host.photo(app, "modified.jpg", Color.GREEN, null, added = null, modified = 1_734_260_000)
        Host.photo(app, "undated.jpg", Color.GRAY, null, added = null, modified = null)
        val root = start().window.decorView
        val grid = Host.views(root).filterIsInstance<GridView>().first()
        Host.idle({ grid.count == 4 })
        assertEquals(listOf("added.jpg", "taken.jpg", "modified.jpg", "undated.jpg"), (0 until 4).map { (grid.adapter.getItem(it) as LocalGallery.Photo).name })
        val months = Host.views(root).filterIsInstance<Spinner>().first()
        // After the all-dates entry, only months that have photos are listed, newest first; the
        // undated photo adds no month.
        assertEquals(listOf("全部日期", "2025年5月", "2025年3月", "2024年12月"), (0 until 4).map { months.adapter.getItem(it) })
        // Index 2 is March 2025, which holds only taken.jpg.
        months.setSelection(2)
        Host.idle({ grid.count == 1 })
        assertEquals("taken.jpg", (grid.adapter.getItem(0) as LocalGallery.Photo).name)
        assertEquals("2025年3月 · 1 张", Host.text(root, "2025年3月 · 1 张").text)
    }

    @Test fun cloudIndexKeepsTheFirstIdAndEveryIdInItsSet() {
        // For key "f", the first non-suppressed id is active and the first suppressed id is
        // suppressed, while the id sets keep every id.
        val index = CloudIndex(listOf(CloudEntry("f", "a", false), CloudEntry("f", "b", false), CloudEntry("f", "c", true), CloudEntry("f", "d", true)))
        assertEquals("a" to "c", index.active["f"] to index.suppressed["f"])
        assertEquals(setOf("a", "b") to setOf("c", "d"), index.activeIds.toSet() to index.suppressedIds.toSet())
    }

    @Test fun autoBackupIsForcedOnOnceThenTheChoiceStays() {
        // A false already stored before the first read is overridden to true; a later explicit
        // false stays.
        app.getSharedPreferences("cloud_photo", 0).edit().putBoolean("auto_sync", false).commit()
        assertTrue(Settings(app).autoSync)
        Settings(app).autoSync = false
        assertFalse(Settings(app).autoSync)
    }
}
