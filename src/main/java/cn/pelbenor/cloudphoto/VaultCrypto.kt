/*
 * Encrypts photos and small records with AES-256-GCM. Each ciphertext is bound to an id and a kind
 * through associated data, so it only decrypts under that same pair. Keys are either 32 random
 * bytes, shown to the user as unpadded URL-safe Base64, or derived from a validated passphrase
 * with PBKDF2-HMAC-SHA256 and a 16-byte salt. encrypt and decrypt share one byte framing, and
 * prepareOriginal streams that same framing to a file after an optional gzip pass and a size cap.
 * makeCheck and verifyCheck test a key against a stored check blob.
 */
package cn.pelbenor.cloudphoto

import android.content.ContentResolver
import android.net.Uri
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object VaultCrypto {
    private const val GCM_TAG_BITS = 128
    const val KDF_ITERATIONS = 600_000
    /**
     * Caps both the bytes read from the source and the final encrypted file at 40 MiB, which is
     * 41,943,040 bytes.
     */
    private const val ORIGINAL_LIMIT = 40L * 1024 * 1024
    private val magic = "ECP1".toByteArray(Charsets.US_ASCII)
    private val random = SecureRandom()

    data class Original(val file: File, val length: Long, val sha256: String)

    fun recoveryText(key: ByteArray): String = Base64.encodeToString(key, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    fun recoveryBytes(text: String): ByteArray {
        val bytes = Base64.decode(text.trim(), Base64.URL_SAFE or Base64.NO_WRAP)
        // 32 bytes encode to 43 unpadded Base64 characters (256 bits / 6, rounded up), so any
        // recoveryText output decodes back to 32 bytes here.
        require(bytes.size == 32) { "恢复密钥必须是 43 位字符串" }
        return bytes
    }
    fun newKey(): ByteArray = ByteArray(32).also(random::nextBytes)
    fun base64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
    fun newSalt(): ByteArray = ByteArray(16).also(random::nextBytes)

    fun validatePassphrase(value: String, username: String = "") {
        require(value.length in 24..128) { "自定义密钥需 24～128 个字符" }
        require(value.all { it.code in 33..126 }) { "请使用英文、数字和符号，不要空格" }
        require(value.any(Char::isLowerCase) && value.any(Char::isUpperCase) && value.any(Char::isDigit) && value.any { !it.isLetterOrDigit() }) { "需要同时包含大小写字母、数字和符号" }
        // A passphrase counts as weak if it has fewer than 12 distinct characters, any character
        // repeated four or more times in a row, a listed substring, or the username when that name
        // has at least 3 characters.
        val weak = value.toSet().size < 12 || Regex("(.)\\1{3,}").containsMatchIn(value) ||
            Regex("password|qwerty|1234|abcd|cloudphoto|zhaolinfeng", RegexOption.IGNORE_CASE).containsMatchIn(value) ||
            username.length >= 3 && value.contains(username, ignoreCase = true)
        require(!weak) { "自定义密钥过于简单，请使用更随机的组合" }
    }

    fun derivePassphraseKey(value: String, salt: ByteArray, iterations: Int): ByteArray {
        // Stored or supplied parameters cannot ask for fewer than 600,000 or more than 1,500,000
        // rounds.
        require(salt.size == 16 && iterations in 600_000..1_500_000) { "密钥参数无效" }
        val spec = PBEKeySpec(value.toCharArray(), salt, iterations, 256)
        // clearPassword sits in finally, so the spec's copy of the password is cleared even when
        // the factory throws.
        return try { SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded } finally { spec.clearPassword() }
    }

    private fun aad(id: String, kind: String) = "ecp:v1:$id:$kind".toByteArray(Charsets.UTF_8)
    private fun cipher(mode: Int, key: ByteArray, id: String, kind: String, iv: ByteArray): Cipher {
        require(key.size == 32)
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BITS, iv))
            updateAAD(aad(id, kind))
        }
    }

    // Stored layout: magic, 12-byte IV, then AES-GCM ciphertext with tag.
    fun encrypt(key: ByteArray, id: String, kind: String, plain: ByteArray): ByteArray {
        val iv = ByteArray(12).also(random::nextBytes)
        val encrypted = cipher(Cipher.ENCRYPT_MODE, key, id, kind, iv).doFinal(plain)
        return magic + iv + encrypted
    }

    fun decrypt(key: ByteArray, id: String, kind: String, stored: ByteArray): ByteArray {
        // 32 bytes is the smallest valid blob: 4 magic bytes, a 12-byte IV and a 16-byte tag
        // around an empty plaintext.
        require(stored.size >= 32 && stored.copyOfRange(0, 4).contentEquals(magic)) { "加密文件格式无效" }
        // doFinal checks the tag against the ciphertext and the id/kind data, and throws on any
        // mismatch, including a wrong key.
        return cipher(Cipher.DECRYPT_MODE, key, id, kind, stored.copyOfRange(4, 16)).doFinal(stored, 16, stored.size - 16)
    }

    fun makeCheck(key: ByteArray) = encrypt(key, "vault", "check", "encrypted-cloud-album-v1".toByteArray(Charsets.UTF_8))
    /**
     * A wrong key, a tampered blob or a bad header all yield false instead of an exception.
     */
    fun verifyCheck(key: ByteArray, stored: ByteArray) = try {
        decrypt(key, "vault", "check", stored).contentEquals("encrypted-cloud-album-v1".toByteArray(Charsets.UTF_8))
    } catch (e: Exception) {
        false
    }

    /**
     * Masking with 255 stops negative bytes from sign-extending, so -1 becomes "ff".
     */
    private fun hashText(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it.toInt() and 255) }
    private fun copyDigest(input: InputStream, output: OutputStream, digest: MessageDigest): Long {
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            if (count == 0) continue
            total += count
            // The limit is checked after the count is added, so a source of exactly 40 MiB passes,
            // but one byte more throws before that chunk is hashed or written.
            if (total <= ORIGINAL_LIMIT) {
                digest.update(buffer, 0, count)
                output.write(buffer, 0, count)
            } else throw IllegalStateException("原图超过 40 MB")
        }
        return total
    }

    fun prepareOriginal(resolver: ContentResolver, uri: Uri, cache: File, key: ByteArray, id: String): Original {
        val gzip = File.createTempFile("photo-gzip-", ".tmp", cache)
        val encrypted = File.createTempFile("photo-e2ee-", ".tmp", cache)
        return try {
            val sourceDigest = MessageDigest.getInstance("SHA-256")
            // plainSize is the raw source length returned by copyDigest, and sourceDigest covers
            // the raw bytes, not the gzip output.
            val plainSize = GZIPOutputStream(FileOutputStream(gzip)).use { output ->
                resolver.openInputStream(uri)?.use { copyDigest(it, output, sourceDigest) } ?: error("照片无法读取")
            }
            val sourceHash = hashText(sourceDigest.digest())
            // Use the gzip copy only if it is actually smaller than the source.
            val compressed = gzip.length() + 1 < plainSize
            val iv = ByteArray(12).also(random::nextBytes)
            FileOutputStream(encrypted).use { file ->
                file.write(magic)
                file.write(iv)
                CipherOutputStream(file, cipher(Cipher.ENCRYPT_MODE, key, id, "original", iv)).use { output ->
                    // First plaintext byte flags whether the payload is gzip-compressed.
                    output.write(if (compressed) 1 else 0)
                    // The uncompressed path reads the source a second time and hashes it again, so
                    // a source that changed since the first pass fails the check and the output is
                    // discarded.
                    if (compressed) gzip.inputStream().use { it.copyTo(output, 64 * 1024) } else {
                        val checkedDigest = MessageDigest.getInstance("SHA-256")
                        resolver.openInputStream(uri)?.use { copyDigest(it, output, checkedDigest) } ?: error("照片无法读取")
                        check(hashText(checkedDigest.digest()) == sourceHash) { "照片在备份时发生变化" }
                    }
                }
            }
            // The cap covers the whole file, including the 16-byte header, the flag byte and the
            // tag.
            check(encrypted.length() <= ORIGINAL_LIMIT) { "加密文件超过 40 MB" }
            Original(encrypted, plainSize, sourceHash)
        } catch (e: Exception) {
            // The encrypted file is deleted only on failure; on success it is handed to the
            // caller. The gzip temp file is deleted in every case.
            encrypted.delete(); throw e
        } finally { gzip.delete() }
    }
}
