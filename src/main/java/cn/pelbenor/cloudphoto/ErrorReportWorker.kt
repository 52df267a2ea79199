/*
 * Runs as a WorkManager job that uploads queued diagnostic events from ErrorReporter to the
 * configured server, at most ten per run. It reads the queue, signs the request with the WebView
 * cookie for that server, posts the batch as JSON, and removes the sent events only on certain
 * responses.
 */
package cn.pelbenor.cloudphoto

import android.content.Context
import android.webkit.CookieManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class ErrorReportWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val pending = ErrorReporter.pending(applicationContext)
        if (pending.length() == 0) return Result.success()
        val server = Settings(applicationContext).server
        // With no cookie, nothing is sent and the run still succeeds, so the events stay queued
        // for a later run.
        val cookie = CookieManager.getInstance().getCookie(server) ?: return Result.success()
        val batch = JSONArray(); for (i in 0 until minOf(pending.length(), 10)) batch.put(pending[i])
        val connection = URL("${server}api/client-errors").openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"; connection.connectTimeout = 8000; connection.readTimeout = 8000; connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json"); connection.setRequestProperty("Origin", server.trimEnd('/')); connection.setRequestProperty("Cookie", cookie)
            connection.outputStream.use { it.write(JSONObject().put("events", batch).toString().toByteArray()) }
            // A 204 or 400 drops the sent events. A 401 or 403 keeps them without a retry. Any
            // other code, or an exception, asks WorkManager to retry.
            when (connection.responseCode) { 204, 400 -> { ErrorReporter.removeFirst(applicationContext, batch.length()); Result.success() }; 401, 403 -> Result.success(); else -> Result.retry() }
        } catch (e: Exception) { Result.retry() } finally { connection.disconnect() }
    }
}
