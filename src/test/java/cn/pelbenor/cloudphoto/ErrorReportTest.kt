/*
 * Checks diagnostic reporting. Recorded errors queue locally and ErrorReportWorker sends them
 * using the session cookie. send runs the worker once synchronously, and queue records numbered
 * errors without scheduling. The tests cover crash and failed-backup reports, batches of ten, a
 * refused session keeping its batch, a rejected batch being dropped, a cap of 30 queued events,
 * and no send without a session.
 */
package cn.pelbenor.cloudphoto

import android.webkit.CookieManager
import androidx.work.testing.TestWorkerBuilder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.Host
import stubs.PhotoServer

class ErrorReportTest : AppTest() {
    private fun send() = TestWorkerBuilder.from(app, ErrorReportWorker::class.java, Executors.newSingleThreadExecutor()).build().doWork()
    private fun queue(count: Int) = repeat(count) { ErrorReporter.record(app, "native", "op$it", IllegalStateException(), schedule = false) }
    private val received get() = Host.account.errors.map { it.getString("kind") to it.getString("code") }

    @Test fun aCrashAndAFailedBackupReachTheServer() {
        start()
        // Starting the activity alone schedules the unique diagnostic work.
        assertEquals(1, work("diagnostic-upload").size)
        // An exception thrown uncaught on another thread is recorded as a crash.
        Thread { throw IllegalArgumentException() }.apply { start(); join() }
        run("diagnostic-upload-now")
        assertEquals(listOf("crash" to "uncaught.IllegalArgumentException"), received)
        VaultKeyStore(app).store(account, Host.key)
        // While the server is down the backup fails, and its report is sent once the server is
        // back.
        server.down = true
        SyncScheduler.runNow(app, manual = true)
        run("photo-manual-sync")
        server.down = false
        run("diagnostic-upload-now")
        assertEquals(listOf("crash" to "uncaught.IllegalArgumentException", "native" to "backup.IllegalStateException"), received)
        assertEquals(0, ErrorReporter.pending(app).length())
    }

    @Test fun reportsGoTenAtATime() {
        queue(25)
        // Two sends of 25 queued events deliver 20, ending at op19, and leave 5.
        send(); send()
        assertEquals(20, received.size)
        assertEquals("native" to "op19.IllegalStateException", received.last())
        assertEquals(5, ErrorReporter.pending(app).length())
    }

    @Test fun aRefusedSessionKeepsTheBatchAndARejectedOneIsDropped() {
        queue(3)
        // An expired session is refused by the server, and the whole batch stays queued.
        CookieManager.getInstance().setCookie(server.url, "${PhotoServer.SESSION}=expired; Secure; Path=/")
        send()
        assertEquals(3, ErrorReporter.pending(app).length())
        Host.prepare(app)
        // An event with only a kind is rejected by the server, dropped from the queue, and never
        // received.
        app.getSharedPreferences("diagnostic_events", 0).edit().putString("queue", JSONArray().put(JSONObject().put("kind", "crash")).toString()).commit()
        send()
        assertEquals(0, ErrorReporter.pending(app).length())
        assertEquals(0, received.size)
    }

    @Test fun theQueueKeepsTheNewest30() {
        queue(35)
        val pending = ErrorReporter.pending(app)
        assertEquals(30, pending.length())
        // Of 35 recorded, the oldest five (op0 to op4) are dropped, so op5 comes first.
        assertEquals("op5.IllegalStateException", pending.getJSONObject(0).getString("code"))
    }

    @Test fun withoutASessionNothingIsSent() {
        queue(2)
        CookieManager.getInstance().removeAllCookies(null)
        send()
        assertEquals(2, ErrorReporter.pending(app).length())
        assertEquals(0, received.size)
    }
}
