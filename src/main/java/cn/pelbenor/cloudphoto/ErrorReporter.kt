/*
 * Keeps a bounded queue of diagnostic events as one JSON array string in SharedPreferences and
 * schedules ErrorReportWorker to upload it. install puts a crash recorder in front of any existing
 * handler and queues both a periodic and an immediate upload. record appends a sanitized event,
 * pending reads the queue, and removeFirst drops events the worker has sent. Every queue read and
 * write locks this object.
 */
package cn.pelbenor.cloudphoto

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object ErrorReporter {
    private const val STORE = "diagnostic_events"
    private const val KEY = "queue"
    /**
     * A code must be 1 to 64 letters, digits, underscores, dots or hyphens. Anything else is
     * replaced by a fallback rather than stored.
     */
    private val codePattern = Regex("[A-Za-z0-9_.-]{1,64}")
    fun install(context: Context) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { record(context, "crash", "uncaught", error, schedule = false) }
            previous?.uncaughtException(thread, error)
        }
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        WorkManager.getInstance(context).apply {
            // KEEP leaves an already-scheduled job in place, so calling install again does not
            // reset the 15-minute period.
            enqueueUniquePeriodicWork("diagnostic-upload", ExistingPeriodicWorkPolicy.KEEP, PeriodicWorkRequestBuilder<ErrorReportWorker>(15, TimeUnit.MINUTES).setConstraints(constraints).build())
            enqueueUniqueWork("diagnostic-upload-now", ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<ErrorReportWorker>().setConstraints(constraints).build())
        }
    }
    fun record(context: Context, kind: String, operation: String, failure: Throwable, schedule: Boolean = true) {
        val safeError = failure.javaClass.simpleName.takeIf { codePattern.matches(it) }
        // For example, operation "sync" with an IOException gives "sync.IOException". If the class
        // name fails the pattern, it becomes "sync.Error". If the combined text fails too, for
        // instance because it contains spaces or is over 64 characters, it becomes "native.Error".
        val safeOperation = "$operation.${safeError ?: "Error"}".takeIf { codePattern.matches(it) } ?: "native.Error"
        synchronized(this) {
            val preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            val existing = try { JSONArray(preferences.getString(KEY, "[]")) } catch (e: Exception) { JSONArray() }
            // Keeps only the last 29 existing events, so the queue holds at most 30 with the new
            // one. For example, 35 stored events keep indices 6 to 34.
            val next = JSONArray(); for (i in maxOf(0, existing.length() - 29) until existing.length()) next.put(existing[i])
            next.put(JSONObject().put("source", "android").put("kind", kind).put("code", safeOperation).put("status", 0))
            // commit writes synchronously, so the event is stored before the crash handler passes
            // the error on.
            preferences.edit().putString(KEY, next.toString()).commit()
        }
        if (schedule) WorkManager.getInstance(context).enqueueUniqueWork("diagnostic-upload-now", ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<ErrorReportWorker>().setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build())
    }
    fun pending(context: Context): JSONArray = synchronized(this) { try { JSONArray(context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString(KEY, "[]")) } catch (e: Exception) { JSONArray() } }
    fun removeFirst(context: Context, count: Int): Boolean = synchronized(this) {
        val preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        val next = JSONArray(); val current = try { JSONArray(preferences.getString(KEY, "[]")) } catch (e: Exception) { JSONArray() }
        // Unreadable stored data counts as empty. A count at or above the queue length leaves it
        // empty. The result is commit's success flag.
        for (i in count until current.length()) next.put(current[i])
        preferences.edit().putString(KEY, next.toString()).commit()
    }
}
