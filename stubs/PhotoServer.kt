/*
 * Every request goes through handle, which parses the query, reads the body and calls route under
 * the object's lock. reset, addUser, signIn and store take the same lock, so accounts, sessions
 * and seq change one request at a time, and any exception in handling becomes a 400. route answers
 * the version file without a session; everything else needs the session cookie and serves vault
 * data, index and photo pages, error reports, deletes and resumable uploads. An upload starts with
 * createUpload, which checks disk and quota, then takes chunks at exact offsets, and on POST
 * becomes a Photo through store, which bumps the account's revision.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the user's photo server (Settings.server), which can't be had here: an HTTPS server
 * on 127.0.0.1 with the endpoints that the app calls, its data in memory. Its certificate, for
 * 127.0.0.1, is stubs/server.p12, and start() makes this JVM trust it.
 */
class PhotoServer {
    class Photo(val seq: Long, val id: String, val metadata: String, val info: JSONObject?, val original: ByteArray, val thumbnail: ByteArray) {
        var suppressed = false
    }

    class Upload(val id: String, val metadata: String, val info: JSONObject?, val originalSize: Long, val thumbnailSize: Long) {
        val original = ByteArrayOutputStream()
        val thumbnail = ByteArrayOutputStream()
    }

    class Account(val username: String, val check: ByteArray) {
        val photos = LinkedHashMap<String, Photo>()
        internal val uploads = HashMap<String, Upload>()
        val errors = mutableListOf<JSONObject>()
        var revision = 1L
        var quota = Long.MAX_VALUE
        fun used() = photos.values.sumOf { it.original.size + it.thumbnail.size.toLong() }
    }

    private class Reply(val code: Int, val json: JSONObject? = JSONObject(), val headers: Map<String, String> = emptyMap())

    private val accounts = HashMap<String, Account>()
    private val sessions = HashMap<String, Account>()
    private var seq = 0L
    private lateinit var server: HttpsServer
    var versionCode = 1L
    var minVersionCode = 1L
    /** Free space on the server's disk, shared by all accounts. */
    var disk = Long.MAX_VALUE
    /** While true every request is answered 503, as a server that can't be reached. */
    var down = false
    val url get() = "https://127.0.0.1:${server.address.port}/"

    fun start() {
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/server.p12").inputStream().use { load(it, PASSWORD) } }
        val tls = SSLContext.getInstance("TLS")
        tls.init(
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
            null,
        )
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/", ::handle)
        server.start()
    }

    @Synchronized fun reset() {
        accounts.clear(); sessions.clear(); versionCode = 1; minVersionCode = 1; disk = Long.MAX_VALUE; down = false
    }

    @Synchronized fun addUser(username: String, check: ByteArray) = Account(username, check).also { accounts[username] = it }

    /** What the server's sign-in page does: a new session, whose token the `__Host-photo_session` cookie carries. */
    @Synchronized fun signIn(account: Account) = UUID.randomUUID().toString().also { sessions[it] = account }

    /** Stores a photo as a finished upload would. */
    @Synchronized fun store(account: Account, id: String, metadata: String, info: JSONObject?, original: ByteArray, thumbnail: ByteArray) =
        Photo(++seq, id, metadata, info, original, thumbnail).also { account.photos[id] = it; account.revision++ }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
            val body = exchange.requestBody.readBytes()
            synchronized(this) { route(exchange.requestMethod, exchange.requestURI.path, query, exchange.requestHeaders.getFirst("Cookie"), body) }
        } catch (error: Exception) {
            Reply(400, JSONObject().put("error", error.toString()))
        }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        val bytes = reply.json?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun route(method: String, path: String, query: Map<String, String>, cookie: String?, body: ByteArray): Reply {
        if (down) return Reply(503)
        if (path == "/downloads/latest.json") return Reply(200, JSONObject().put("version_code", versionCode).put("min_version_code", minVersionCode))
        val token = cookie?.split(';')?.map { it.trim() }?.firstOrNull { it.startsWith("$SESSION=") }?.substringAfter('=')
        val account = sessions[token] ?: return Reply(401, JSONObject().put("error", "not signed in"))
        val parts = path.trim('/').split('/')
        val active = account.photos.values.filter { !it.suppressed }
        return when {
            path == "/api/auth/me" -> Reply(200, JSONObject().put("username", account.username))
            path == "/api/e2ee/vault" -> Reply(200, JSONObject().put("check", Base64.getEncoder().encodeToString(account.check)).put("pending_check", JSONObject.NULL))
            path == "/api/e2ee/index-version" -> Reply(200, JSONObject().put("revision", account.revision))
            path == "/api/e2ee/photo-index" -> page(active.filter { it.seq > (query["after"]?.toLong() ?: 0) }, PAGE, "next_after") {
                JSONObject().put("", it.id).put("info", it.info ?: JSONObject.NULL)
            }
            path == "/api/e2ee/photos" && method == "GET" ->
                page(active.filter { it.seq < (query["before"]?.toLong() ?: Long.MAX_VALUE) }.reversed(), (query["limit"]?.toInt() ?: PAGE).coerceIn(1, 200), "next_cursor") {
                    JSONObject().put("", it.id).put("metadata", it.metadata)
                }
            path == "/api/e2ee/suppressed" -> page(account.photos.values.filter { it.suppressed && it.seq > (query["after"]?.toLong() ?: 0) }, PAGE, "next_cursor") {
                JSONObject().put("", it.id).put("metadata", it.metadata)
            }
            path == "/api/client-errors" && method == "POST" -> {
                val events = JSONObject(String(body)).getJSONArray("events")
                val received = (0 until events.length()).map { events.getJSONObject(it) }
                if (received.isEmpty() || received.size > 10 || received.any { it.optString("kind").isEmpty() || it.optString("code").isEmpty() }) return Reply(400)
                account.errors += received
                Reply(204, null)
            }
            parts.size == 4 && parts[2] == "photos" && method == "DELETE" -> {
                val photo = account.photos[parts[3]]?.takeIf { !it.suppressed } ?: return Reply(404, JSONObject().put("error", "not found"))
                if (query["suppress_backup"] == "1") photo.suppressed = true else account.photos.remove(photo.id)
                account.revision++
                Reply(200)
            }
            path == "/api/e2ee/uploads" && method == "POST" -> createUpload(account, JSONObject(String(body)))
            parts.size >= 4 && parts[2] == "uploads" -> upload(account, method, parts, query, body)
            else -> Reply(404)
        }
    }

    private fun page(items: List<Photo>, limit: Int, cursorKey: String, item: (Photo) -> JSONObject): Reply {
        val chosen = items.take(limit)
        return Reply(200, JSONObject().put("items", JSONArray(chosen.map(item))).put("has_more", items.size > limit).put(cursorKey, chosen.lastOrNull()?.seq?.toString() ?: ""))
    }

    private fun status(upload: Upload) = JSONObject().put("complete", false).put("chunk_size", CHUNK)
        .put("original_offset", upload.original.size()).put("thumbnail_offset", upload.thumbnail.size())

    private fun createUpload(account: Account, request: JSONObject): Reply {
        val id = request.getString("")
        if (account.photos.containsKey(id)) return Reply(200, JSONObject().put("complete", true))
        val originalSize = request.getLong("original_size")
        val thumbnailSize = request.getLong("thumbnail_size")
        account.uploads[id]?.let {
            return if (it.originalSize == originalSize && it.thumbnailSize == thumbnailSize) Reply(200, status(it)) else Reply(409, JSONObject().put("error", "upload differs"))
        }
        val size = originalSize + thumbnailSize
        if (accounts.values.sumOf { it.used() } + size > disk) return Reply(507, headers = mapOf(SCOPE to "server"))
        if (account.used() + size > account.quota) return Reply(507, headers = mapOf(SCOPE to "account"))
        val upload = Upload(id, request.getString("metadata"), request.optJSONObject("info"), originalSize, thumbnailSize)
        account.uploads[id] = upload
        return Reply(200, status(upload))
    }

    private fun upload(account: Account, method: String, parts: List<String>, query: Map<String, String>, body: ByteArray): Reply {
        val upload = account.uploads[parts[3]] ?: return Reply(404, JSONObject().put("error", "no upload"))
        if (parts.size == 5 && method == "PUT") {
            val (target, size) = if (parts[4] == "original") upload.original to upload.originalSize else upload.thumbnail to upload.thumbnailSize
            if (query["offset"]?.toLong() != target.size().toLong()) return Reply(409, JSONObject().put("error", "offset"))
            if (target.size() + body.size > size) return Reply(400)
            target.write(body)
            return Reply(200, JSONObject().put("offset", target.size()))
        }
        return when (method) {
            "GET" -> Reply(200, status(upload))
            "DELETE" -> Reply(200).also { account.uploads.remove(upload.id) }
            "POST" -> {
                if (upload.original.size().toLong() != upload.originalSize || upload.thumbnail.size().toLong() != upload.thumbnailSize) return Reply(409, JSONObject().put("error", "incomplete"))
                account.uploads.remove(upload.id)
                store(account, upload.id, upload.metadata, upload.info, upload.original.toByteArray(), upload.thumbnail.toByteArray())
                Reply(200, JSONObject().put("complete", true).put("", upload.id))
            }
            else -> Reply(405)
        }
    }

    companion object {
        const val SESSION = "__Host-photo_session"
        private const val SCOPE = "X-Photo-Storage-Scope"
        private const val PAGE = 100
        private const val CHUNK = 64 * 1024
        private val PASSWORD = "changeit".toCharArray()
    }
}
