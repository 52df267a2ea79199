package stubs

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import cn.pelbenor.cloudphoto.VaultCrypto
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part of a run under Robolectric, which stands in for the phone: the photo server
 * stand-in started and signed in as the cloud tab's sign-in would leave it, WorkManager with its
 * test driver, the media store stand-in, Wi-Fi, and photo access granted.
 */
object Host {
    val server by lazy { PhotoServer().apply { start() } }
    lateinit var media: MediaStoreStub
    lateinit var account: PhotoServer.Account
    /** The vault key whose check the server holds for the signed-in account. */
    val key = VaultCrypto.newKey()

    fun prepare(app: Application, access: Boolean = true) {
        server.reset()
        app.getSharedPreferences("cloud_photo", 0).edit().putString("server", server.url).commit()
        val synchronous = Configuration.Builder().setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, synchronous, WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS)
        // On a phone the manifest's androidx.startup provider sets WorkManager up before the
        // application's onCreate; Robolectric installs no provider, so the app starts again here,
        // with no crash handler left from the first start.
        Thread.setDefaultUncaughtExceptionHandler(null)
        app.onCreate()
        media = Robolectric.setupContentProvider(MediaStoreStub::class.java, MediaStore.AUTHORITY)
        if (access) shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        account = server.addUser("alice", VaultCrypto.makeCheck(key))
        CookieManager.getInstance().setCookie(server.url, "${PhotoServer.SESSION}=${server.signIn(account)}; Secure; Path=/")
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
    }

    /** A camera photo: a JPEG of one colour with a disc, dated takenAt (ms) and modified (s). */
    fun photo(app: Application, name: String, color: Int, takenAt: Long?, modified: Long? = takenAt?.div(1000), added: Long? = modified): Uri {
        val file = File(app.getDir("DCIM", 0), name)
        val bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        Canvas(bitmap).drawCircle(80f, 60f, 36f, Paint().apply { this.color = Color.WHITE })
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Decoding it once here, on the test's thread, sets up Robolectric's native decoder before
        // the app's background threads would race to do that (a race that aborts the JVM).
        return media.add(file, "image/jpeg", takenAt, added, modified).also { app.contentResolver.loadThumbnail(it, Size(8, 8), null).recycle() }
    }

    /** Runs the main looper until done() holds, while background threads do their part. */
    fun idle(done: () -> Boolean = { false }, millis: Long = 5_000) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    fun views(root: View): Sequence<View> = sequenceOf(root) +
        ((root as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())

    fun text(root: View, text: String) = views(root).filterIsInstance<TextView>().last { it.text.toString() == text }
}
