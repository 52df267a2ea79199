/*
 * Backs up device photos to an end-to-end encrypted cloud album from a WorkManager worker. doWork
 * takes a process-wide lock and runs backup. backup checks settings, network, server version,
 * session cookie and vault key. It then builds an index of cloud content fingerprints, filters the
 * MediaStore listing down to photos the ledger cannot match to a live cloud entry, and uploads the
 * rest in batches of 50 on a three-thread pool. Each upload encrypts the original into a pending
 * file, builds encrypted metadata and a thumbnail with a difference-hash similarity record, and
 * streams chunks through a resumable server session, recording progress in UploadLedger so a later
 * run can resume. HTTP 507 responses become quota or server-storage exceptions, and these decide
 * whether a run ends in success or retry.
 */
package cn.pelbenor.cloudphoto

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Base64
import android.util.Size
import android.webkit.CookieManager
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

/**
 * Runs as a synchronous Worker, so doWork blocks a WorkManager thread for the whole backup, up to
 * the runtime cap.
 */
class PhotoSyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    /**
     * One MediaStore image row. signature joins id, DATE_MODIFIED seconds and size, so editing a
     * photo changes it and makes the ledger lookup by signature miss, which queues a re-upload.
     */
    private data class LocalPhoto(
        val id: Long,
        val uri: Uri,
        val name: String,
        val mime: String,
        val size: Long,
        val takenAtMillis: Long,
        val signature: String,
    )

    /**
     * runLock lives in the companion, so it is shared by every worker instance in the process; an
     * overlapping run returns retry instead of waiting, and the finally releases the lock on every
     * exit from backup.
     */
    override fun doWork(): Result {
        if (!runLock.tryLock()) return Result.retry()
        return try { backup() } finally { runLock.unlock() }
    }

    /**
     * Builds the ongoing progress notification used to promote the worker to the foreground. The
     * channel is created on each call so it exists before the notification is posted; tapping the
     * notification opens MainActivity.
     */
    private fun foregroundInfo(done: Int, total: Int, wifiOnly: Boolean): ForegroundInfo {
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(NOTIFICATION_CHANNEL, "", NotificationManager.IMPORTANCE_LOW)
        )
        val tapIntent = Intent(applicationContext, MainActivity::class.java)
        val tapPendingIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            tapIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(applicationContext, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("加密云册正在备份")
            .setContentText("$done / $total" + if (wifiOnly) "" else "")
            .setContentIntent(tapPendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(total, done, false)
            .build()
        // The foreground service type argument is only passed on Q and later; older releases get
        // the two-argument form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else ForegroundInfo(NOTIFICATION_ID, notification)
    }

    /**
     * Runs the gates in order (sync enabled, Wi-Fi, server scheme, minimum version, account,
     * pending deletions, photo permission, key, vault check) before any photo work. Configuration
     * problems return failure or success so WorkManager does not loop on them, while transient
     * problems return retry.
     */
    private fun backup(): Result {
        val settings = Settings(applicationContext)
        val deleteOnly = inputData.getBoolean(SyncScheduler.DELETE_ONLY, false)
        // A manual request or a delete-only request bypasses the autoSync switch.
        if (!settings.autoSync && !inputData.getBoolean(SyncScheduler.MANUAL_REQUEST, false) && !deleteOnly) return Result.success()
        // Delete-only runs skip the Wi-Fi check, so pending deletions can go over any network.
        if (!deleteOnly && settings.wifiOnly && !onWifi()) { settings.lastResult = ""; return Result.retry() }
        val base = settings.server
        // Only http and https servers are accepted; other paths below append directly to base, so
        // base is expected to end with a slash.
        if (!base.startsWith("http://") && !base.startsWith("https://")) return Result.failure()
        val ledger = UploadLedger(applicationContext)
        // The pool is created before the try so that the finally shuts it down on every return
        // path, including the early ones inside the try.
        val executor = Executors.newFixedThreadPool(3)
        return try {
            // Only production builds check the minimum version. Any exception thrown by the check
            // falls to the outer catch and becomes a retry.
            if (settings.production && belowMinimumVersion(base)) {
                settings.lastResult = ""
                return Result.failure()
            }
            val account = accountIdentity(base, settings) ?: run {
                settings.lastResult = "请先在相册页面登录，再开启自动备份"
                return Result.failure()
            }
            // The account string keys the ledger, the key store and the cached index, so data for
            // different servers or users stays separate.
            settings.lastAccount = account
            // Pending cloud deletions are retried before uploading, and a delete-only request ends
            // right after this.
            CloudPhotoDeletion(applicationContext).retryPending(account, ledger)
            if (deleteOnly) return Result.success()
            if (!Settings.hasFullPhotoAccess(applicationContext)) {
                settings.lastResult = "需要完整照片访问权限才能自动备份"
                return Result.success()
            }
            val key = VaultKeyStore(applicationContext).load(account)
            if (key == null) {
                settings.lastResult = "请先在“我的”中设置加密恢复密钥"
                return Result.success()
            }
            if (!verifyVault(base, key)) {
                settings.lastResult = ""
                return Result.success()
            }
            // Loading the index may throw when the cloud album changes mid-read; the outer catch
            // turns that into a retry.
            val cloudIndex = loadCloudIndex(base, key, ledger, account)
            // Keeps photos up to MAX_ORIGINAL_BYTES that have no ledger mapping for their current
            // signature, or whose mapped cloud id is neither active nor suppressed in the cloud.
            // For example, a photo removed on the server but still mapped in the ledger is queued
            // again.
            val uploads = localPhotos().filter { photo ->
                if (photo.size > MAX_ORIGINAL_BYTES) return@filter false
                val cloudId = ledger.cloudId(account, photo.id, photo.signature)
                cloudId == null || (!cloudIndex.activeIds.contains(cloudId) && !cloudIndex.suppressedIds.contains(cloudId))
            }
            // With nothing to upload, no foreground notification is shown and the run counts as a
            // success.
            if (uploads.isEmpty()) {
                settings.lastSuccessAt = System.currentTimeMillis()
                settings.lastResult = "全部照片已备份 · ${DateFormat.getDateTimeInstance().format(Date())}"
                return Result.success()
            }
            // Shared by all pool threads: one lock per content fingerprint, so identical photos
            // are handled one after another.
            val hashLocks = ConcurrentHashMap<String, ReentrantLock>()
            // get() waits until the foreground promotion is applied before any upload starts.
            setForegroundAsync(foregroundInfo(0, uploads.size, settings.wifiOnly)).get()
            var uploadedCount = 0
            val halted = AtomicBoolean(false)
            // elapsedRealtime keeps counting during deep sleep, so the 45-minute budget is wall
            // time since this point.
            val deadline = SystemClock.elapsedRealtime() + MAX_BACKGROUND_RUNTIME_MILLIS
            // Stop, deadline and Wi-Fi are checked between batches; for example, 120 uploads run
            // as batches of 50, 50 and 20.
            for (batch in uploads.chunked(50)) {
                if (isStopped || SystemClock.elapsedRealtime() >= deadline) return Result.retry()
                if (settings.wifiOnly && !onWifi()) {
                    settings.lastResult = "$uploadedCount"
                    return Result.retry()
                }
                val failures = mutableListOf<Exception>()
                // Each task returns false when it is skipped because the worker stopped or another
                // task halted the run, and true after upload returns. A photo resolved to an
                // existing cloud entry also returns true, which is why the result text says the
                // count includes skipped duplicates.
                val futures = batch.map { photo ->
                    executor.submit(Callable {
                        if (isStopped || halted.get()) return@Callable false
                        try {
                            if (SystemClock.elapsedRealtime() >= deadline) throw TransferDeferredException()
                            upload(photo, base, key, account, ledger, deadline, settings, cloudIndex, hashLocks, halted)
                        } catch (error: Exception) {
                            // One failure sets halted, so tasks of this batch that have not
                            // started yet return false instead of uploading.
                            halted.set(true)
                            throw error
                        }
                        true
                    })
                }
                // Futures are read in submission order on this thread only, so uploadedCount needs
                // no synchronisation. Future.get wraps task errors in an ExecutionException, so
                // the cause is what gets collected.
                for (future in futures) {
                    try {
                        if (future.get()) {
                            uploadedCount += 1
                            setForegroundAsync(foregroundInfo(uploadedCount, uploads.size, settings.wifiOnly)).get()
                        }
                    } catch (error: Exception) {
                        failures += (error.cause as? Exception ?: error)
                    }
                }
                // Quota is checked first and ends as success, because retrying cannot help until
                // space is freed; server storage and other errors end as retry.
                if (failures.any { it is QuotaExceededException }) {
                    settings.lastResult = "$uploadedCount 张（含跳过重复）；云空间已满，请在“我的”查看用量"
                    return Result.success()
                }
                if (failures.any { it is ServerStorageException }) {
                    settings.lastResult = "$uploadedCount 张（含跳过重复）；服务器磁盘空间不足，稍后重试"
                    return Result.retry()
                }
                if (failures.isNotEmpty()) {
                    settings.lastResult = "$uploadedCount 张（含跳过重复）；稍后重试：${failures.first().message.orEmpty()}"
                    return Result.retry()
                }
            }
            // Reached only when every batch finished without a failure and without stopping.
            settings.lastResult = "$uploadedCount${DateFormat.getDateTimeInstance().format(Date())}"
            settings.lastSuccessAt = System.currentTimeMillis()
            Result.success()
        } catch (error: Exception) {
            runCatching { ErrorReporter.record(applicationContext, "native", "backup", error) }
            settings.lastResult = error.message.orEmpty()
            Result.retry()
        } finally {
            // shutdownNow interrupts tasks that are still running; the ledger is closed only after
            // the pool has been told to stop.
            executor.shutdownNow()
            ledger.close()
        }
    }

    /**
     * Looks only at the active network; with no active network or no capabilities it reports
     * false, so Wi-Fi-only runs defer.
     */
    private fun onWifi(): Boolean {
        val manager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork ?: return false) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * Reads the published version metadata without redirects or caching. A missing
     * min_version_code means 1, and a minimum outside 1..latest throws. For example, latest 40,
     * minimum 35 and installed 34 gives true, and backup then fails permanently.
     */
    private fun belowMinimumVersion(base: String): Boolean {
        val connection = URL("${base}downloads/latest.json").openConnection() as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000; connection.readTimeout = 8_000
            connection.setRequestProperty("Cache-Control", "no-cache")
            if (connection.responseCode != 200) throw IllegalStateException("无法检查最低可用版本")
            val metadata = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            val latest = metadata.getLong("version_code")
            val minimum = metadata.optLong("min_version_code", 1L)
            if (minimum < 1L || minimum > latest) throw IllegalStateException("最低版本信息无效")
            val info = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
            // longVersionCode only exists from P; older releases use the int versionCode widened
            // to Long.
            val current = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
            return current < minimum
        } finally { connection.disconnect() }
    }

    /**
     * Returns the trimmed cookie entry for the session cookie name from the WebView cookie store,
     * or null when the user has not logged in through the album page. The result is sent as the
     * whole Cookie header.
     */
    private fun sessionCookie(base: String): String? = CookieManager.getInstance().getCookie(base)
        ?.split(*charArrayOf())?.map { it.trim() }?.firstOrNull { it.startsWith("__Host-photo_session=") }

    /**
     * Non-production builds use a fixed local identity without contacting the server. Production
     * needs the session cookie and a 200 from the auth endpoint, and returns null otherwise, which
     * backup treats as not logged in.
     */
    private fun accountIdentity(base: String, settings: Settings): String? {
        if (!settings.production) return "$base|local"
        val cookie = sessionCookie(base) ?: return null
        val connection = URL("${base}api/auth/me").openConnection() as HttpURLConnection
        return try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Cookie", cookie)
            if (connection.responseCode != 200) return null
            "$base|${JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).getString("username")}"
        } finally { connection.disconnect() }
    }

    /**
     * Returns false when the cookie is missing, the response is not 200, or a non-null
     * pending_check is present. Otherwise the key must pass VaultCrypto.verifyCheck against the
     * server's check value. The early return inside the header call still runs the finally.
     */
    private fun verifyVault(base: String, key: ByteArray): Boolean {
        val connection = URL("${base}api/e2ee/vault").openConnection() as HttpURLConnection
        return try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000; connection.readTimeout = 15_000
            connection.setRequestProperty("Cookie", sessionCookie(base) ?: return false)
            if (connection.responseCode != 200) return false
            val vault = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            if (vault.has("pending_check") && !vault.isNull("pending_check")) return false
            VaultCrypto.verifyCheck(key, Base64.decode(vault.getString("check"), Base64.DEFAULT))
        } finally { connection.disconnect() }
    }

    /**
     * Builds the content key used for duplicate matching: 64 hex digits, lowercased, plus a
     * positive byte length, so "ABCD…" with 1024 becomes "abcd…:1024". Any other input yields
     * null.
     */
    private fun originalFingerprint(sha256: String, length: Long): String? {
        if (!sha256.matches(Regex("[0-9a-fA-F]{64}")) || length <= 0L) return null
        return "${sha256.lowercase()}:$length"
    }

    /**
     * Reads the index revision first and reuses the ledger's cached index for that revision.
     * Otherwise it pages the plaintext photo index, and falls back to decrypting each photo's
     * metadata if any entry lacks info. It then adds the suppressed list and re-reads the
     * revision; a change throws, so an inconsistent index is never cached.
     */
    private fun loadCloudIndex(base: String, key: ByteArray, ledger: UploadLedger, account: String): CloudIndex {
        val versionPayload = api(base, "api/e2ee/index-version")
        val revision = versionPayload.getLong("revision")
        ledger.cachedIndex(account, revision)?.let { cached ->
            return CloudIndex(cached)
        }
        val entries = mutableListOf<CloudEntry>()
        var optimized = true
        var cursor = ""
        do {
            val query = if (cursor.isEmpty()) "" else "?after=$cursor"
            val page = api(base, "api/e2ee/photo-index$query")
            val items = page.getJSONArray("items")
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                // In this pass an entry whose info yields no valid fingerprint throws, while the
                // fallback pass below skips such entries.
                val cloudId = item.getString("")
                if (item.isNull("info")) {
                    optimized = false
                    break
                }
                val info = item.getJSONObject("info")
                entries += CloudEntry(
                    originalFingerprint(info.optString("sha256"), info.optLong("original_length"))
                        ?: throw IllegalStateException(""),
                    cloudId,
                    false,
                )
            }
            // Paging stops at the last page or as soon as the optimized pass is abandoned; an
            // empty page that still claims more throws rather than requesting the same cursor
            // forever.
            if (!optimized || !page.getBoolean("has_more")) break
            if (items.length() == 0) throw IllegalStateException("")
            cursor = page.getString("next_after")
        } while (true)

        // Entries without plaintext info: rebuild the index from the encrypted metadata instead.
        if (!optimized) {
            // Entries gathered by the abandoned pass are dropped so the decrypted listing is the
            // only source.
            entries.clear()
            var before = ""
            do {
                // Pages hold up to 200 items, and each request continues from the cursor returned
                // by the page before it.
                val query = if (before.isEmpty()) "?limit=200" else "?limit=200&before=$before"
                val photoPage = api(base, "api/e2ee/photos$query")
                val items = photoPage.getJSONArray("items")
                for (index in 0 until items.length()) {
                    val item = items.getJSONObject(index)
                    val cloudId = item.getString("")
                    val metadata = Base64.decode(item.getString("metadata"), Base64.DEFAULT)
                    val info = JSONObject(String(
                        VaultCrypto.decrypt(key, cloudId, "metadata", metadata),
                        Charsets.UTF_8,
                    ))
                    // Metadata without a valid hash and length is left out rather than failing the
                    // whole index.
                    originalFingerprint(info.optString("sha256"), info.optLong("original_length"))
                        ?.let { entries += CloudEntry(it, cloudId, false) }
                }
                if (!photoPage.getBoolean("has_more")) break
                if (items.length() == 0) throw IllegalStateException("")
                before = photoPage.getString("next_cursor")
            } while (true)
        }
        // Suppressed photos are decrypted the same way but flagged true here, against false for
        // the active listings above; the index consults them before active entries.
        var suppressedCursor = ""
        do {
            val query = if (suppressedCursor.isEmpty()) "" else "?after=$suppressedCursor"
            val page = api(base, "api/e2ee/suppressed$query")
            val items = page.getJSONArray("items")
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                val cloudId = item.getString("")
                val metadata = Base64.decode(item.getString("metadata"), Base64.DEFAULT)
                val info = JSONObject(String(
                    VaultCrypto.decrypt(key, cloudId, "metadata", metadata),
                    Charsets.UTF_8,
                ))
                originalFingerprint(info.optString("sha256"), info.optLong("original_length"))
                    ?.let { entries += CloudEntry(it, cloudId, true) }
            }
            if (!page.getBoolean("has_more")) break
            if (items.length() == 0) throw IllegalStateException("")
            suppressedCursor = page.getString("next_cursor")
        } while (true)
        // The cloud album changed while paging; the collected index may be inconsistent.
        if (api(base, "api/e2ee/index-version").getLong("revision") != revision)
            throw IllegalStateException("云端相册正在变化，稍后重试")
        // Stores the entries under this revision so a later run with an unchanged revision skips
        // all paging.
        ledger.replaceIndex(account, revision, entries)
        return CloudIndex(entries)
    }

    /**
     * Lists images with a supported MIME type, most recently modified first, using one placeholder
     * per MIME so the values are bound as arguments. A null cursor yields an empty list.
     */
    private fun localPhotos(): List<LocalPhoto> {
        val photos = mutableListOf<LocalPhoto>()
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_MODIFIED,
        )
        val baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val selection = "${MediaStore.Images.Media.MIME_TYPE} IN (${supportedMimes.joinToString(",") { "?" }})"
        applicationContext.contentResolver.query(
            baseUri, projection, selection, supportedMimes.toTypedArray(),
            "${MediaStore.Images.Media.DATE_MODIFIED} DESC",
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            val mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
            val takenColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)
            val modifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                val modifiedAt = cursor.getLong(modifiedColumn)
                // DATE_TAKEN is milliseconds and may be null or zero; the fallback converts
                // DATE_MODIFIED seconds to milliseconds, so modified 100 becomes 100000.
                val taken = if (cursor.isNull(takenColumn)) 0L else cursor.getLong(takenColumn)
                photos += LocalPhoto(
                    id = id,
                    uri = ContentUris.withAppendedId(baseUri, id),
                    name = cursor.getString(nameColumn) ?: "photo-$id",
                    mime = cursor.getString(mimeColumn),
                    size = cursor.getLong(sizeColumn),
                    takenAtMillis = if (taken > 0) taken else modifiedAt * 1000,
                    signature = "$id:$modifiedAt:${cursor.getLong(sizeColumn)}",
                )
            }
        }
        return photos
    }

    /**
     * Produces the WebP thumbnail that is stored encrypted and fed to the similarity hash. Below Q
     * the image is decoded with a power-of-two sample size; Q and later use the resolver's 420x420
     * thumbnail. The result is then scaled so its longer side is at most 420.
     */
    private fun preview(photo: LocalPhoto): ByteArray {
        val resolver = applicationContext.contentResolver
        val source = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(photo.uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            if (bounds.outWidth < 1 || bounds.outHeight < 1) throw IllegalStateException("照片无法生成缩略图")
            val options = BitmapFactory.Options()
            var sampleSize = 1
            // Doubles the sample until the longer side fits 840: for 4000x3000, 4000, 2000 and
            // 1000 exceed it, so the sample size is 8 and the decode is 500x375.
            while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > 840) sampleSize *= 2
            options.inSampleSize = sampleSize
            resolver.openInputStream(photo.uri)?.use { BitmapFactory.decodeStream(it, null, options) }
                ?: throw IllegalStateException("照片无法生成缩略图")
        } else resolver.loadThumbnail(photo.uri, Size(420, 420), null)
        try {
            // The factor is capped at 1 so small images are never enlarged, and each side is at
            // least 1 pixel; for example, 1000x500 becomes 420x210.
            val resizeFactor = minOf(1f, 420f / maxOf(source.width, source.height))
            val width = maxOf(1, (source.width * resizeFactor).toInt())
            val height = maxOf(1, (source.height * resizeFactor).toInt())
            val scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            try {
                Canvas(scaled).apply {
                    // The white fill makes transparent areas white in the compressed output.
                    drawColor(android.graphics.Color.WHITE)
                    drawBitmap(source, null, Rect(0, 0, width, height), Paint(Paint.FILTER_BITMAP_FLAG))
                }
                return ByteArrayOutputStream().use { output ->
                    val webpFormat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Bitmap.CompressFormat.WEBP_LOSSY
                    } else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
                    // If WebP encoding fails, the partial bytes are cleared and JPEG at the same
                    // quality is tried instead.
                    if (!scaled.compress(webpFormat, 80, output)) {
                        output.reset()
                        if (!scaled.compress(Bitmap.CompressFormat.JPEG, 80, output)) throw IllegalStateException("")
                    }
                    output.toByteArray()
                }
            } finally { scaled.recycle() }
        } finally { source.recycle() }
    }

    /**
     * Decodes the thumbnail and downsamples it to 9x8. Each row yields 8 bits, one per adjacent
     * pixel pair, set when the left pixel is brighter by 299/587/114 weighted luminance. The 64
     * bits are shifted in row by row and written as 16 hex digits.
     */
    private fun similarityForThumbnail(thumbnail: ByteArray): JSONObject {
        val decoded = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.size)
            ?: throw IllegalStateException("缩略图无法用于相似度分析")
        val sample = Bitmap.createBitmap(9, 8, Bitmap.Config.ARGB_8888)
        try {
            // Difference hash over a 9x8 sample plus coarse average colour channels.
            Canvas(sample).drawBitmap(decoded, null, Rect(0, 0, 9, 8), Paint(Paint.FILTER_BITMAP_FLAG))
            var hash = 0L
            var red = 0
            var green = 0
            var blue = 0
            for (y in 0 until 8) {
                for (x in 0 until 9) {
                    val color = sample.getPixel(x, y)
                    red += android.graphics.Color.red(color)
                    green += android.graphics.Color.green(color)
                    blue += android.graphics.Color.blue(color)
                    if (x < 8) {
                        val left = (android.graphics.Color.red(color) * 299 +
                            android.graphics.Color.green(color) * 587 +
                            android.graphics.Color.blue(color) * 114)
                        val rightColor = sample.getPixel(x + 1, y)
                        val right = (android.graphics.Color.red(rightColor) * 299 +
                            android.graphics.Color.green(rightColor) * 587 +
                            android.graphics.Color.blue(rightColor) * 114)
                        // shl and or are infix calls of equal precedence evaluated left to right,
                        // so the previous bits shift left before the new bit is added.
                        hash = hash shl 1 or if (left > right) 1L else 0L
                    }
                }
            }
            return JSONObject()
                .put("hash", java.lang.Long.toHexString(hash).padStart(16, '0'))
                .put("color", JSONArray(listOf(red, green, blue).map { (it + 36) / 72 }))
        } finally {
            decoded.recycle()
            sample.recycle()
        }
    }

    /**
     * Shared JSON request helper. It never follows redirects and throws when no session cookie
     * exists. HTTP 507 becomes ServerStorageException or QuotaExceededException depending on the
     * storage scope header. Other non-2xx codes throw a message starting "HTTP <code>:" with up to
     * 120 body characters, which upload relies on to detect 409.
     */
    private fun api(base: String, path: String, method: String = "GET", body: ByteArray? = null): JSONObject {
        val connection = URL("$base$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            connection.setRequestProperty("Cookie", sessionCookie(base) ?: throw IllegalStateException(""))
            // Mutating requests also send an Origin header built from base, and upload mutations
            // add the backup protocol header.
            if (method != "GET") connection.setRequestProperty("Origin", base.trimEnd(*charArrayOf()))
            if (method != "GET" && path.startsWith("api/e2ee/uploads"))
                connection.setRequestProperty("X-Photo-Backup-Protocol", "2")
            if (body != null) {
                connection.doOutput = true
                // Fixed-length streaming sends the body without buffering it again; PUT chunks go
                // as raw bytes and every other body as JSON.
                connection.setFixedLengthStreamingMode(body.size)
                connection.setRequestProperty("Content-Type", if (method == "PUT") {
                    "application/octet-stream"
                } else "application/json")
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            // Error bodies are read from errorStream, which can be null, so the body defaults to
            // empty text.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val responseBody = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code == 507) {
                if (connection.getHeaderField("X-Photo-Storage-Scope") == "server")
                    throw ServerStorageException()
                throw QuotaExceededException()
            }
            if (code !in 200..299) throw IllegalStateException("HTTP $code: ${responseBody.take(120)}")
            return JSONObject(responseBody)
        } finally { connection.disconnect() }
    }

    /**
     * Uploads one photo and returns its cloud id. It reuses a valid ledger entry or prepares a new
     * encrypted original, metadata and thumbnail. Under the fingerprint lock it resolves
     * duplicates from the index, otherwise it streams both parts in server-sized chunks and
     * finalises the session. On HTTP 409 it starts over once with allowReset false.
     */
    private fun upload(
        photo: LocalPhoto,
        base: String,
        key: ByteArray,
        account: String,
        ledger: UploadLedger,
        deadline: Long,
        settings: Settings,
        cloudIndex: CloudIndex,
        hashLocks: ConcurrentHashMap<String, ReentrantLock>,
        halted: AtomicBoolean,
        allowReset: Boolean = true,
    ): String {
        val pendingDir = File(applicationContext.filesDir, "pending-uploads")
        // isDirectory after a failed mkdirs covers another thread creating the folder at the same
        // moment.
        if (!pendingDir.exists()) check(pendingDir.mkdirs() || pendingDir.isDirectory) { "无法准备上传目录" }
        var pending = ledger.find(account, photo.id)
        // A pending entry is stale when the photo's signature changed, its encrypted file is
        // missing or has the wrong length, or it is already done; its server session is deleted
        // best-effort and the file and ledger row removed.
        if (pending != null && (pending.signature != photo.signature ||
                !File(pending.path).isFile || File(pending.path).length() != pending.originalSize ||
                pending.state == "done")
        ) {
            runCatching { api(base, "api/e2ee/uploads/${pending.cloudId}", method = "DELETE") }
            if (pending.path.isNotEmpty()) File(pending.path).delete()
            ledger.remove(account, photo.id)
            pending = null
        }
        if (pending == null) {
            // A fresh random cloud id is bound into every encryption call below, so the prepared
            // file, metadata and thumbnail belong to this id only.
            val cloudId = UUID.randomUUID().toString()
            val prepared = VaultCrypto.prepareOriginal(applicationContext.contentResolver, photo.uri, pendingDir, key, cloudId)
            try {
                val info = JSONObject()
                    .put("", 1)
                    .put("name", photo.name)
                    .put("mime", photo.mime)
                    .put("taken_at", photo.takenAtMillis)
                    .put("original_length", prepared.length)
                    .put("sha256", prepared.sha256)
                    .put("description", "")
                    .put("tags", JSONArray())
                    .put("camera", "")
                val thumbnail = preview(photo)
                info.put("similarity", similarityForThumbnail(thumbnail))
                val encryptedMetadata = VaultCrypto.encrypt(key, cloudId, "metadata", info.toString().toByteArray())
                val encryptedThumbnail = VaultCrypto.encrypt(key, cloudId, "thumbnail", thumbnail)
                // Saved as queued with zero progress before any network call, so a crash after
                // this point resumes from the same encrypted file on the next run.
                pending = PendingUpload(
                    account, photo.id, photo.signature, cloudId, photo.name, prepared.file.absolutePath,
                    VaultCrypto.base64(encryptedMetadata),
                    encryptedThumbnail,
                    prepared.file.length(), encryptedThumbnail.size.toLong(), 0L, "queued", "",
                ).also(ledger::save)
            } catch (error: Exception) {
                // The encrypted file is deleted when building metadata or the thumbnail fails, so
                // no orphan stays in the pending folder.
                prepared.file.delete()
                throw error
            }
        }
        val pendingValue = requireNotNull(pending)
        // The fingerprint is taken from the stored encrypted metadata, so a resumed entry keeps
        // the hash computed when it was first prepared.
        val metadata = JSONObject(String(VaultCrypto.decrypt(key, pendingValue.cloudId, "metadata",
            Base64.decode(pendingValue.metadata, Base64.DEFAULT)), Charsets.UTF_8))
        val fingerprint = originalFingerprint(metadata.optString("sha256"), metadata.optLong("original_length"))
            ?: throw IllegalStateException("照片哈希无效")
        // Serialise uploads of identical content so duplicates resolve to one cloud entry.
        val hashLock = hashLocks.computeIfAbsent(fingerprint) { ReentrantLock() }
        hashLock.lockInterruptibly()
        try {
            // Rechecked after acquiring the lock, since the wait may outlast a stop or another
            // task's failure.
            if (isStopped || halted.get()) throw TransferDeferredException()
            // A suppressed copy is never uploaded again: the local photo is mapped to the
            // suppressed cloud id, which also keeps the backup filter from picking it next time.
            cloudIndex.suppressed[fingerprint]?.let { cloudId ->
                runCatching { api(base, "api/e2ee/uploads/${pendingValue.cloudId}", method = "DELETE") }
                ledger.mark(account, photo.id, photo.signature, cloudId)
                File(pendingValue.path).delete()
                return cloudId
            }
            // Also hit when another thread just finished the same content and recorded it in the
            // index, so identical photos share one cloud entry; the session is deleted only if it
            // is not that entry itself.
            cloudIndex.active[fingerprint]?.let { cloudId ->
                if (cloudId != pendingValue.cloudId)
                    runCatching { api(base, "api/e2ee/uploads/${pendingValue.cloudId}", method = "DELETE") }
                ledger.mark(account, photo.id, photo.signature, cloudId)
                File(pendingValue.path).delete()
                return cloudId
            }

            val uploadPath = "api/e2ee/uploads/${pendingValue.cloudId}"
            try {
                val createPayload = JSONObject()
                    .put("", pendingValue.cloudId)
                    .put("metadata", pendingValue.metadata)
                    .put("info", metadata)
                    .put("original_size", pendingValue.originalSize)
                    .put("thumbnail_size", pendingValue.thumbnailSize)
                    .toString()
                    .toByteArray()
                // The create call may report the upload already complete, in which case no chunks
                // are sent.
                var uploadSession = api(base, "api/e2ee/uploads", method = "POST", body = createPayload)
                if (!uploadSession.optBoolean("complete")) {
                    val chunkSize = uploadSession.getInt("chunk_size")
                    // Chunk size must be between 1 byte and 1 MiB.
                    if (chunkSize !in 1..(1 shl 20)) throw IllegalStateException("服务器分片大小无效")
                    // The original is sent before the thumbnail, and each resumes from the offset
                    // the server reports, which must lie within 0..size.
                    for (target in listOf("original", "thumbnail")) {
                        val targetSize = if (target == "original") pendingValue.originalSize else pendingValue.thumbnailSize
                        var offset = uploadSession.getLong("${target}_offset")
                        if (offset !in 0..targetSize) throw IllegalStateException("服务器进度无效")
                        // The thumbnail is copied from memory, so its source is null; use on a
                        // null receiver simply runs the block.
                        val source = if (target == "original") RandomAccessFile(File(pendingValue.path), "r") else null
                        source.use {
                            while (offset < targetSize) {
                                if (isStopped) throw IllegalStateException("")
                                if (SystemClock.elapsedRealtime() >= deadline) throw TransferDeferredException()
                                if (settings.wifiOnly && !onWifi()) throw IllegalStateException("")
                                // The last chunk is the remainder: size 2,500,000 at offset
                                // 2,097,152 with 1 MiB chunks gives 402,848 bytes.
                                val size = minOf(chunkSize.toLong(), targetSize - offset).toInt()
                                val chunk = ByteArray(size)
                                if (source != null) {
                                    source.seek(offset)
                                    source.readFully(chunk)
                                } else {
                                    System.arraycopy(pendingValue.thumbnail, offset.toInt(), chunk, 0, size)
                                }
                                offset = try {
                                    val reported = api(base, "$uploadPath/$target?offset=$offset", method = "PUT", body = chunk)
                                        .getLong("offset")
                                    // The reported offset must advance, by at most the bytes sent.
                                    if (reported <= offset || reported > offset + size) throw IllegalStateException("服务器进度无效")
                                    reported
                                } catch (error: Exception) {
                                    // A failed chunk may still have landed; resume from the server's offset.
                                    if (error is QuotaExceededException || error is ServerStorageException) throw error
                                    val resumed = api(base, uploadPath).getLong("${target}_offset")
                                    if (resumed <= offset || resumed > targetSize) throw error
                                    resumed
                                }
                                // Progress is one counter over both parts: thumbnail offset 200
                                // after a 1000-byte original is recorded as 1200.
                                ledger.progress(account, photo.id,
                                    if (target == "original") offset else pendingValue.originalSize + offset)
                            }
                        }
                    }
                    // Finalises the session once both parts are fully sent.
                    uploadSession = api(base, uploadPath, method = "POST")
                }
                if (!uploadSession.getBoolean("complete")) throw IllegalStateException("服务器尚未完成上传")
                // Recording the new entry lets duplicates waiting on this fingerprint lock resolve
                // to it instead of uploading.
                cloudIndex.active[fingerprint] = pendingValue.cloudId
                cloudIndex.activeIds.add(pendingValue.cloudId)
                ledger.mark(account, photo.id, photo.signature, pendingValue.cloudId)
                File(pendingValue.path).delete()
                return pendingValue.cloudId
            } catch (error: Exception) {
                // On a conflict, discard the server session and start over once.
                if (allowReset && error.message?.startsWith("HTTP 409:") == true) {
                    runCatching { api(base, uploadPath, method = "DELETE") }
                    File(pendingValue.path).delete()
                    ledger.remove(account, photo.id)
                    return upload(photo, base, key, account, ledger, deadline, settings, cloudIndex, hashLocks,
                        halted, allowReset = false)
                }
                // Halts the remaining tasks of the run and stores a failure message in the ledger
                // before rethrowing to the pool.
                halted.set(true)
                ledger.failed(account, photo.id,
                    if (error is QuotaExceededException) "" else error.message ?: "连接中断，可继续上传")
                throw error
            }
        } finally {
            hashLock.unlock()
        }
    }

    /**
     * These three types let backup and upload tell storage limits and time limits apart from
     * ordinary errors.
     */
    private class QuotaExceededException : Exception()
    private class ServerStorageException : Exception("服务器磁盘空间不足，上传已暂停")
    private class TransferDeferredException : Exception("本次备份时长已到，稍后继续")

    companion object {
        private const val NOTIFICATION_CHANNEL = "photo-backup"
        private const val NOTIFICATION_ID = 7301
        /**
         * 38 MiB, which is 39,845,888 bytes; larger originals are never queued.
         */
        private const val MAX_ORIGINAL_BYTES = 38L * 1024 * 1024
        /**
         * 45 minutes, which is 2,700,000 ms, counted from the start of uploading.
         */
        private const val MAX_BACKGROUND_RUNTIME_MILLIS = 45L * 60 * 1000
        private val supportedMimes = listOf("image/jpeg", "image/png", "image/gif", "", "image/heic", "image/heif", "image/avif")
        /**
         * Companion scope makes this a single lock per loaded class, so it is shared by every
         * worker run in the process.
         */
        private val runLock = ReentrantLock()
    }
}
