/*
 * Finds cloud photos whose encrypted metadata matches a local image, deletes them, and keeps a
 * local ledger so interrupted work can resume. findMatches uses the WebView session cookie to sign
 * in and checks the stored vault key against the server's check value. It then hashes the local
 * file and looks up matching ids, either from a cached index for the current revision or by paging
 * through every photo's metadata and decrypting it. The caller wraps the local removal in
 * beginLocalDelete and finishLocalDelete. delete then sends DELETE requests for the ids the ledger
 * holds as pending for that account.
 */
package cn.pelbenor.cloudphoto

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.webkit.CookieManager
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

class CloudPhotoDeletion(private val context: Context) {
    /**
     * Carries what the later delete steps need, so they reuse the session cookie and account key
     * found during matching; account has the form server|username.
     */
    data class Matches(
        val ids: List<String>,
        val base: String,
        val cookie: String,
        val account: String
    )

    /**
     * Sends one request without following redirects and parses the body as a JSON object. Any
     * status outside 200..299 throws IllegalStateException with the message "HTTP <status>", and
     * retryPending reads that message to treat 404 as already deleted.
     */
    internal fun request(
        base: String,
        cookie: String,
        path: String,
        method: String = "GET"
    ): JSONObject {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Cookie", cookie)
            if (method != "GET") connection.setRequestProperty("Origin", base.trimEnd(*charArrayOf()))
            val status = connection.responseCode
            check(status in 200..299) { "HTTP $status" }
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Reads the content in 64 KiB chunks and returns the lowercase hex SHA-256 with the byte
     * count. A byte 0x0A becomes "0a" through the 0xff mask, and a 100,000-byte file is read as
     * 65,536 plus 34,464 bytes.
     */
    private fun fingerprint(uri: Uri): Pair<String, Long> {
        val digest = MessageDigest.getInstance("SHA-256")
        var length = 0L
        context.contentResolver.openInputStream(uri).use { input ->
            checkNotNull(input) { "无法读取本地原图" }
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
                length += read
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) } to length
    }

    fun findMatches(uri: Uri): Matches {
        val server = Settings(context).server
        // Only HTTPS servers are accepted, and this is checked before any cookie is read or
        // request made.
        require(server.startsWith("https://")) { "云端地址必须使用 HTTPS" }
        val cookie = CookieManager.getInstance().getCookie(server)
            ?: error("")
        val session = cookie.split(*charArrayOf()).map { it.trim() }
            .firstOrNull { it.startsWith("__Host-photo_session=") }
            ?: error("")
        val me = request(server, session, "api/auth/me")
        val account = "$server|${me.getString("username")}"
        val key = VaultKeyStore(context).load(account) ?: error("")

        val vault = request(server, session, "api/e2ee/vault")
        // Continues only when pending_check is absent or null, so no matching runs while a key
        // change is under way; the stored key must then pass verifyCheck against the server's
        // check bytes.
        check(vault.isNull("pending_check") || !vault.has("pending_check")) { "云端正在更换密钥，请完成后再删除" }
        check(VaultCrypto.verifyCheck(key, Base64.decode(vault.getString("check"), Base64.DEFAULT))) {
            ""
        }

        val target = fingerprint(uri)
        // Cached index entries hold their fingerprint as hash:length, for example "<hash>:2048",
        // so this key is compared with them directly.
        val targetKey = "${target.first}:${target.second}"
        val indexVersion = request(server, session, "api/e2ee/index-version")
        val revision = indexVersion.getLong("revision")
        val ledger = UploadLedger(context)
        try {
            // A cached index for the server's current revision answers the lookup without
            // downloading metadata, and suppressed entries are left out. The finally block closes
            // the ledger even on this early return.
            ledger.cachedIndex(account, revision)?.let { cached ->
                return Matches(
                    cached.filter { !it.suppressed && it.fingerprint == targetKey }.map { it.id },
                    server,
                    session,
                    account
                )
            }
        } finally {
            ledger.close()
        }

        val ids = mutableListOf<String>()
        var before = ""
        // Pages 200 at a time. The first request has no before parameter, and each later request
        // uses the previous page's next_cursor.
        while (true) {
            val query = if (before.isEmpty()) "" else "&before=$before"
            val page = request(server, session, "api/e2ee/photos?limit=200$query")
            val items = page.getJSONArray("items")
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                val id = item.getString("")
                val encrypted = Base64.decode(item.getString("metadata"), Base64.DEFAULT)
                val metadata = JSONObject(
                    String(VaultCrypto.decrypt(key, id, "metadata", encrypted), Charsets.UTF_8)
                )
                // A photo matches only when its decrypted hash equals the local one, ignoring
                // case, and its original_length equals the byte count exactly.
                if (metadata.optString("sha256").equals(target.first, ignoreCase = true) &&
                    metadata.optLong("original_length") == target.second) {
                    ids += id
                }
            }
            if (!page.getBoolean("has_more")) {
                return Matches(ids, server, session, account)
            }
            // Fails when the server reports more pages but returned no items on this one.
            check(items.length() > 0) { "" }
            before = page.getString("next_cursor")
        }
    }

    /**
     * Records the intent before the local file is removed, keyed by account and URI string,
     * together with the matched ids.
     */
    fun beginLocalDelete(matches: Matches, uri: Uri) {
        val ledger = UploadLedger(context)
        try {
            ledger.beginLocalDelete(matches.account, uri.toString(), matches.ids)
        } finally {
            ledger.close()
        }
    }

    /**
     * removed decides whether the intent that beginLocalDelete recorded for the same account and
     * URI is confirmed or cancelled.
     */
    fun finishLocalDelete(matches: Matches, uri: Uri, removed: Boolean) {
        val ledger = UploadLedger(context)
        try {
            if (removed) ledger.confirmLocalDelete(matches.account, uri.toString()) else
                ledger.cancelLocalDelete(matches.account, uri.toString())
        } finally {
            ledger.close()
        }
    }

    /**
     * Settles recorded local deletes. A URI that gives a null stream or throws
     * FileNotFoundException counts as removed and is confirmed, while a SecurityException leaves
     * the intent as it is for a later pass.
     */
    private fun reconcileLocalDeletes(account: String, ledger: UploadLedger) {
        for ((uri, intent) in ledger.localDeleteIntents(account)) {
            val parsed = Uri.parse(uri)
            try {
                val stream = context.contentResolver.openInputStream(parsed)
                if (stream != null) {
                    stream.close()
                    // The local file still exists; give up on intents older than a day.
                    if (System.currentTimeMillis() - intent.createdAt >= 86_400_000L) {
                        ledger.cancelLocalDelete(account, uri)
                    }
                } else {
                    ledger.confirmLocalDelete(account, uri)
                }
            } catch (_: FileNotFoundException) {
                ledger.confirmLocalDelete(account, uri)
            } catch (_: SecurityException) {
            }
        }
    }

    /**
     * Does not read matches.ids; it sends every id the ledger holds as pending for the account and
     * reuses the cookie from findMatches.
     */
    fun delete(matches: Matches): Int {
        val ledger = UploadLedger(context)
        try {
            return retryPending(matches.account, ledger, matches.cookie)
        } finally {
            ledger.close()
        }
    }

    fun retryPending(account: String, ledger: UploadLedger, knownCookie: String? = null): Int {
        val server = Settings(context).server
        // Refuses to act when the configured server differs from the server part of the account
        // string.
        check(account.startsWith("$server|")) { "云端账号已更换" }
        // Local delete intents are reconciled only when full photo access is granted.
        if (Settings.hasFullPhotoAccess(context)) reconcileLocalDeletes(account, ledger)
        val ids = ledger.pendingCloudDeletes(account)
        if (ids.isEmpty()) return 0
        val cookie = knownCookie
            ?: CookieManager.getInstance().getCookie(server)
                ?.split(*charArrayOf())?.map { it.trim() }
                ?.firstOrNull { it.startsWith("__Host-photo_session=") }
            ?: error("")
        var completed = 0
        for (id in ids) {
            try {
                request(server, cookie, "api/e2ee/photos/$id?suppress_backup=1", "DELETE")
                ledger.completedCloudDelete(account, id)
            } catch (error: Exception) {
                // A 404 counts as done and is marked completed. Any other failure stops the loop
                // and reports how many succeeded, for example "2/5" when the third of five fails,
                // and later ids are left unmarked.
                if (error.message?.contains("HTTP 404") != true) {
                    throw IllegalStateException("$completed/${ids.size} 张；剩余操作已保存，将在联网后重试", error)
                }
                ledger.completedCloudDelete(account, id)
            }
            completed++
        }
        return completed
    }
}
