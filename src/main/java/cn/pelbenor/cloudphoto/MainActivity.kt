/*
 * Shows the app's one screen: a local photo grid, a WebView on the configured server and a profile
 * page, stacked and switched by a bottom tab bar. It also runs two flows, saving a checked
 * recovery key and deleting a local photo together with its cloud copies. Blocking steps run in
 * order on the single-thread executor `work`, and their results are posted back to the main thread
 * through `main`. A delete goes askDeleteLocalPhoto, then prepareDelete on the worker, then
 * deleteLocal on the main thread, possibly a system consent round trip ending in onActivityResult,
 * then finishDelete on the worker, which calls back on the main thread.
 */
package cn.pelbenor.cloudphoto

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.RecoverableSecurityException
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.Executors

class MainActivity : Activity() {
    /**
     * Carries one delete through its steps: the photo's Uri, the cloud copies found for it before
     * deleting, and the callback that receives whether the local file was removed.
     */
    private class LocalDelete(val uri: Uri, val matches: CloudPhotoDeletion.Matches, val done: (Boolean) -> Unit)

    /**
     * Worker results are posted here, because views may only be touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Has a single thread, so submitted tasks run one at a time in submit order.
     */
    private val work = Executors.newSingleThreadExecutor()
    private lateinit var gallery: LocalGallery
    private lateinit var pages: List<View>
    private lateinit var tabs: List<TextView>
    private lateinit var status: TextView
    private lateinit var keyMessage: TextView
    /**
     * Holds a request only while the system consent for its delete is open. onActivityResult
     * clears it before retrying or ending that request.
     */
    private var waitingDelete: LocalDelete? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gallery = LocalGallery(this, AskPhotoAccessReference(this), AskDeleteLocalPhotoReference(this))
        // Cookies must be accepted so the cloud page's login persists; saveRecoveryKey later reads
        // the session cookie from this same CookieManager.
        CookieManager.getInstance().setAcceptCookie(true)
        val cloud = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()
            loadUrl(Settings(this@MainActivity).server)
        }
        // The page order must match the tab order below: 0 is the gallery, 1 is the cloud, 2 is
        // the profile, which select refreshes.
        pages = listOf(gallery.view, cloud, profilePage())
        val content = FrameLayout(this)
        // All pages share one FrameLayout at full size; select makes exactly one of them visible.
        pages.forEach { content.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
        val bar = LinearLayout(this).apply { setBackgroundColor(Color.rgb(244, 247, 244)) }
        // Each tab gets zero width and weight 1, so the three split the bar equally. The index
        // captured in its click listener picks the page at the same position.
        tabs = listOf("本地" to R.drawable.tab_local, "云端" to R.drawable.tab_cloud, "我的" to R.drawable.tab_profile)
            .mapIndexed { index, (label, icon) ->
                TextView(this).apply {
                    text = label
                    textSize = 12f
                    gravity = Gravity.CENTER
                    setPadding(0, dp(6), 0, dp(6))
                    setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
                    setOnClickListener { select(index) }
                }.also { bar.addView(it, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)) }
            }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // A height of 0 with weight 1 lets the pages take all the height the bar leaves.
            addView(content, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        })
        // select has to run after both `pages` and `tabs` are assigned, since it reads both.
        select(0)
        SyncScheduler.update(this)
        // First schedules backup from the current settings, then re-queues any cloud deletes still
        // pending from an earlier run.
        SyncScheduler.resumePendingDeletes(this)
    }

    override fun onResume() {
        super.onResume()
        // Refreshing here picks up photos or access changes made while the activity was in the
        // background.
        gallery.refresh()
        showStatus()
    }

    override fun onPause() {
        // Writes the session cookie to storage so the cloud login outlives the process.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onDestroy() {
        gallery.close()
        // shutdown lets tasks already queued finish but refuses new ones; a finishDelete submitted
        // after this point would be rejected.
        work.shutdown()
        super.onDestroy()
    }

    /**
     * Converts dp to pixels, truncating. For example, at density 2.0 dp(16) gives 32 px, and at
     * 1.5 dp(6) gives 9.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Shows only the page at `index`. Its tab is dark and bold with an opaque icon, and the others
     * are grey with icon alpha 110 of 255. compoundDrawables[1] is the top drawable set in
     * onCreate.
     */
    private fun select(index: Int) {
        pages.forEachIndexed { i, page -> page.visibility = if (i == index) View.VISIBLE else View.GONE }
        tabs.forEachIndexed { i, tab ->
            val current = i == index
            tab.setTextColor(if (current) Color.rgb(40, 74, 54) else Color.rgb(120, 130, 124))
            tab.setTypeface(null, if (current) Typeface.BOLD else Typeface.NORMAL)
            tab.compoundDrawables[1]?.alpha = if (current) 255 else 110
        }
        // The profile status is rebuilt each time its tab is opened.
        if (index == 2) showStatus()
    }

    /**
     * Builds the profile column and assigns `status` and `keyMessage`. showStatus and
     * saveRecoveryKey write to these, so this must run first; onCreate builds it before any select
     * or resume.
     */
    private fun profilePage(): View {
        val settings = Settings(this)
        status = TextView(this).apply { textSize = 13f; setTextColor(Color.rgb(60, 70, 64)) }
        keyMessage = TextView(this).apply { textSize = 13f; setTextColor(Color.rgb(150, 60, 40)) }
        val keyInput = EditText(this).apply { hint = "恢复密钥（43 位）"; isSingleLine = true }
        // Each switch stores its value first, then reschedules sync and refreshes the status, so
        // the scheduler reads the new setting.
        fun toggle(label: String, checked: Boolean, change: (Boolean) -> Unit) = Switch(this).apply {
            text = label
            textSize = 15f
            isChecked = checked
            setPadding(0, dp(8), 0, dp(8))
            setOnCheckedChangeListener { _, value -> change(value); SyncScheduler.update(this@MainActivity); showStatus() }
        }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(15), dp(16), dp(16))
            addView(TextView(this@MainActivity).apply {
                text = "我的"; textSize = 23f; setTextColor(Color.rgb(40, 74, 54)); setTypeface(null, Typeface.BOLD)
            })
            addView(toggle("自动备份", settings.autoSync) { settings.autoSync = it })
            addView(toggle("仅在 Wi-Fi 下备份", settings.wifiOnly) { settings.wifiOnly = it })
            addView(Button(this@MainActivity).apply {
                text = "立即备份"
                isAllCaps = false
                // The status shown right after this is whatever was recorded before the run
                // finishes.
                setOnClickListener { SyncScheduler.runNow(this@MainActivity, manual = true); showStatus() }
            })
            addView(status)
            addView(TextView(this@MainActivity).apply { text = "加密恢复密钥"; textSize = 16f; setPadding(0, dp(18), 0, dp(4)) })
            addView(keyInput)
            addView(Button(this@MainActivity).apply {
                text = "保存恢复密钥"
                isAllCaps = false
                setOnClickListener { saveRecoveryKey(keyInput.text.toString()) }
            })
            addView(keyMessage)
        }
        return ScrollView(this).apply { setBackgroundColor(Color.WHITE); addView(column) }
    }

    /**
     * Reads the last account's pending count and task list, closing the ledger even if a query
     * throws. It then writes the last result, the last success time (a placeholder when
     * lastSuccessAt is not above 0), the pending count, and one line per task. Each task line
     * shows done bytes over original plus thumbnail size, for example 1600/3200 for a 3000-byte
     * original and a 200-byte thumbnail. The task's error is appended only when it is non-empty.
     */
    private fun showStatus() {
        val settings = Settings(this)
        val account = settings.lastAccount
        val ledger = UploadLedger(this)
        val (pending, tasks) = try { ledger.pendingCount(account) to ledger.list(account) } finally { ledger.close() }
        val success = if (settings.lastSuccessAt > 0) DateFormat.getDateTimeInstance().format(Date(settings.lastSuccessAt)) else "无"
        status.text = buildString {
            append("上次结果：${settings.lastResult}\n上次成功：$success\n待上传：$pending 张")
            tasks.forEach { append("\n${it.name} · ${it.state} · ${it.doneBytes}/${it.originalSize + it.thumbnailSize}${if (it.error.isEmpty()) "" else " · ${it.error}"}") }
        }
    }

    /**
     * A malformed key is rejected on the main thread with the parser's message, and nothing else
     * runs. Otherwise the worker signs in with the session cookie and forms the account key
     * "$server|username" that VaultKeyStore uses. It then fetches the vault's check value and
     * stores the key only if that check verifies. Any failure's message, or the success text, is
     * posted back to `keyMessage`.
     */
    private fun saveRecoveryKey(text: String) {
        val key = try { VaultCrypto.recoveryBytes(text) } catch (error: IllegalArgumentException) {
            keyMessage.text = error.message.orEmpty()
            return
        }
        keyMessage.text = "正在校验恢复密钥…"
        work.execute {
            val result = runCatching {
                val server = Settings(this).server
                // Splits the cookie header on ';' and passes the whole trimmed name=value pair on
                // as the session. With no such cookie, error() throws a sign-in message, which
                // runCatching turns into the text shown.
                val session = CookieManager.getInstance().getCookie(server)?.split(';')?.map { it.trim() }
                    ?.firstOrNull { it.startsWith("__Host-photo_session=") } ?: error("请先在云端页面登录")
                val deletion = CloudPhotoDeletion(this)
                val account = "$server|${deletion.request(server, session, "api/auth/me").getString("username")}"
                val vault = deletion.request(server, session, "api/e2ee/vault")
                // The check is Base64-decoded before verifying; a mismatch makes check() throw
                // with the mismatch message.
                check(VaultCrypto.verifyCheck(key, Base64.decode(vault.getString("check"), Base64.DEFAULT))) { "恢复密钥与云端不匹配" }
                VaultKeyStore(this).store(account, key)
            }
            // A failure whose message is null shows empty text instead of the success text.
            main.post { keyMessage.text = result.exceptionOrNull()?.let { it.message.orEmpty() } ?: "恢复密钥已保存" }
        }
    }

    /**
     * Asks by SDK level. From 34 it asks for full image access plus user-selected access, at 33 it
     * asks for images only, and below that for external storage. The answer arrives in
     * onRequestPermissionsResult under PHOTO_ACCESS_REQUEST.
     */
    fun askPhotoAccess() {
        val permissions = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
                arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
            else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        requestPermissions(permissions, PHOTO_ACCESS_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != PHOTO_ACCESS_REQUEST) return
        // Acts on every answer, including a partial grant. MainActivityTest shows the grid filling
        // and periodic sync appearing once images are granted.
        gallery.refresh()
        SyncScheduler.update(this)
    }

    /**
     * Cancel reports false at once; confirming moves the work to prepareDelete on the worker
     * thread.
     */
    fun askDeleteLocalPhoto(uri: Uri, done: (Boolean) -> Unit) {
        AlertDialog.Builder(this)
            .setTitle("删除照片")
            .setMessage("照片将从手机删除，云端相同的备份也会一并删除。")
            .setNegativeButton("取消") { _, _ -> done(false) }
            .setPositiveButton("删除") { _, _ -> work.execute { prepareDelete(uri, done) } }
            .show()
    }

    /**
     * Looks up matching cloud copies before changing anything, so a failed lookup leaves the photo
     * and sync untouched and reports false. Otherwise it pauses sync and records the delete intent
     * before the local delete is tried. A later retryPending can then settle that intent from
     * whether the file still exists, confirming it when the file is gone and cancelling it after a
     * day, as DeleteTest shows.
     */
    private fun prepareDelete(uri: Uri, done: (Boolean) -> Unit) {
        val deletion = CloudPhotoDeletion(this)
        val matches = try { deletion.findMatches(uri) } catch (error: Exception) {
            main.post { showError(error); done(false) }
            return
        }
        SyncScheduler.pauseForDeletion(this)
        deletion.beginLocalDelete(matches, uri)
        // Moves to the main thread because deleteLocal may have to start a system activity.
        main.post { deleteLocal(LocalDelete(uri, matches, done)) }
    }

    /**
     * Counts the photo as removed when more than 0 rows are deleted. A
     * RecoverableSecurityException carries the system consent screen, so the request is parked and
     * started under DELETE_CONSENT_REQUEST. Any other error shows a toast and ends the delete as
     * not removed.
     */
    private fun deleteLocal(request: LocalDelete) {
        try {
            finishDelete(request, contentResolver.delete(request.uri, null, null) > 0)
        } catch (error: RecoverableSecurityException) {
            waitingDelete = request
            startIntentSenderForResult(error.userAction.actionIntent.intentSender, DELETE_CONSENT_REQUEST, null, 0, 0, 0)
        } catch (error: Exception) {
            showError(error)
            finishDelete(request, false)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes, or with no parked request, are ignored.
        val request = waitingDelete.takeIf { requestCode == DELETE_CONSENT_REQUEST } ?: return
        waitingDelete = null
        // After consent the same delete is tried again. A refusal ends it as not removed, which
        // keeps the cloud copies (DeleteTest).
        if (resultCode == RESULT_OK) deleteLocal(request) else finishDelete(request, false)
    }

    /**
     * On the worker, first settles the recorded intent with the local outcome, then deletes cloud
     * copies only if the file was removed. If either step throws, the pending deletes are handed
     * to runPendingDeletes. Sync is updated in every case, and DeleteTest expects periodic sync to
     * be enqueued again afterwards. `done` receives the local outcome even when the cloud part
     * failed.
     */
    private fun finishDelete(request: LocalDelete, removed: Boolean) {
        work.execute {
            val deletion = CloudPhotoDeletion(this)
            val failure = runCatching {
                deletion.finishLocalDelete(request.matches, request.uri, removed)
                if (removed) deletion.delete(request.matches)
            }.exceptionOrNull()
            if (failure != null) SyncScheduler.runPendingDeletes(this)
            SyncScheduler.update(this)
            main.post {
                failure?.let(::showError)
                request.done(removed)
            }
        }
    }

    /**
     * A throwable with a null message shows an empty toast.
     */
    private fun showError(error: Throwable) = Toast.makeText(this, error.message.orEmpty(), Toast.LENGTH_LONG).show()

    private companion object {
        // Separate codes keep the permission answer and the delete consent result apart.
        const val PHOTO_ACCESS_REQUEST = 1
        const val DELETE_CONSENT_REQUEST = 2
    }
}
