package cn.pelbenor.cloudphoto

import android.app.Activity
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Host
import stubs.PhotoServer

/** The app on the host of stubs/, as a user starts it: signed in, photo access granted. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication()
    val server get() = Host.server
    val account get() = "${server.url}|alice"

    @Before fun prepare() = Host.prepare(app)

    fun start(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun work(name: String): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    /** Lets WorkManager run the unique work now, as the system would once its constraints hold. */
    fun run(name: String) {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        work(name).filter { !it.state.isFinished }.forEach {
            if (it.periodicityInfo != null) driver.setPeriodDelayMet(it.id)
            driver.setAllConstraintsMet(it.id)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The photo that the server holds, decrypted with the vault key. */
    fun original(photo: PhotoServer.Photo): ByteArray {
        val plain = VaultCrypto.decrypt(Host.key, photo.id, "original", photo.original)
        val body = plain.copyOfRange(1, plain.size)
        return if (plain[0] == 1.toByte()) GZIPInputStream(body.inputStream()).readBytes() else body
    }

    /** Copies of a local photo (a file in DCIM) that another device backed up: its SHA-256 and length. */
    fun cloudCopies(name: String, vararg ids: String) {
        val bytes = app.getDir("DCIM", 0).resolve(name).readBytes()
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val info = JSONObject().put("sha256", sha256).put("original_length", bytes.size)
        for (id in ids) {
            val metadata = VaultCrypto.base64(VaultCrypto.encrypt(Host.key, id, "metadata", info.toString().toByteArray()))
            server.store(Host.account, id, metadata, info, ByteArray(0), ByteArray(0))
        }
    }
}
