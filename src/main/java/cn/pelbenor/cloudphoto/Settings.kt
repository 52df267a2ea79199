/*
 * Typed accessors over a private SharedPreferences file hold the photo backup options and the last
 * sync state, with each setter saved through apply(). Construction forces auto-sync on once, and
 * the companion checks photo read permission according to the Android version.
 */
package cn.pelbenor.cloudphoto

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

class Settings(context: Context) {
    private val prefs = context.getSharedPreferences("cloud_photo", Context.MODE_PRIVATE)
    /**
     * Read fresh on every access, with a fixed default when no server has been stored.
     */
    val server: String get() = prefs.getString("server", null) ?: "https://photos.example/"
    var autoSync: Boolean
        get() = prefs.getBoolean("auto_sync", true)
        set(value) = prefs.edit().putBoolean("auto_sync", value).apply()
    var wifiOnly: Boolean
        get() = prefs.getBoolean("wifi_only", true)
        set(value) = prefs.edit().putBoolean("wifi_only", value).apply()
    var lastAccount: String
        get() = prefs.getString("last_account", "").orEmpty()
        set(value) = prefs.edit().putString("last_account", value).apply()
    var lastResult: String
        get() = prefs.getString("last_result", "尚未备份") ?: "尚未备份"
        set(value) = prefs.edit().putString("last_result", value).apply()
    var lastSuccessAt: Long
        get() = prefs.getLong("last_success_at", 0)
        set(value) = prefs.edit().putLong("last_success_at", value).apply()
    val production: Boolean get() = true

    companion object {
        fun hasFullPhotoAccess(context: Context): Boolean {
            // API 33 and later use the per-media images permission, and older releases use broad
            // storage read.
            val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.READ_MEDIA_IMAGES
            } else {
                Manifest.permission.READ_EXTERNAL_STORAGE
            }
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * On API 34 and later, a grant for only user-selected photos also counts as readable,
         * while hasFullPhotoAccess still returns false.
         */
        fun hasReadablePhotoAccess(context: Context): Boolean {
            return hasFullPhotoAccess(context) ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                    context.checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED)
        }
    }

    init {
        // 仅首次强制开启自动备份，之后尊重用户关闭的选择。
        if (!prefs.getBoolean("auto_sync_default_enabled_v2", false)) {
            // Both keys go in one edit, so the flag and the forced value land together and this
            // branch never runs again, even after the user turns autoSync off.
            prefs.edit().putBoolean("auto_sync", true).putBoolean("auto_sync_default_enabled_v2", true).apply()
        }
    }
}
