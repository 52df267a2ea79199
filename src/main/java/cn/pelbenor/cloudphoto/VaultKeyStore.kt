package cn.pelbenor.cloudphoto

import android.content.Context
import android.util.Base64

/**
 * The vault key of each account ("$server|$username"), kept in the app's private preferences.
 */
class VaultKeyStore(context: Context) {
    private val prefs = context.getSharedPreferences("vault_keys", Context.MODE_PRIVATE)

    fun load(account: String): ByteArray? = prefs.getString(account, null)?.let { Base64.decode(it, Base64.NO_WRAP) }

    fun store(account: String, key: ByteArray) {
        prefs.edit().putString(account, VaultCrypto.base64(key)).commit()
    }
}
