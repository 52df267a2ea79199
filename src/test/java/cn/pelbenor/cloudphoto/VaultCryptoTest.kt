/*
 * Checks VaultCrypto's encryption bound to id and kind, its key check, recovery text, passphrase
 * rules, key derivation limits and the preparation of originals for upload. Refused calls are
 * checked by the exact user-facing messages they carry.
 */
package cn.pelbenor.cloudphoto

import java.io.RandomAccessFile
import java.util.zip.GZIPInputStream
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Host

class VaultCryptoTest : AppTest() {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh random key.
     */
    private val key = VaultCrypto.newKey()

    /**
     * Asserts that the block throws any Exception and returns its message, so tests can compare
     * the exact wording shown to the user.
     */
    private fun refused(block: () -> Unit): String? = assertThrows(Exception::class.java) { block() }.message

    @Test fun decryptRefusesAnotherIdKindKeyOrHeader() {
        val stored = VaultCrypto.encrypt(key, "id-1", "metadata", "secret".toByteArray())
        assertEquals("secret", String(VaultCrypto.decrypt(key, "id-1", "metadata", stored)))
        // The stored bytes are bound to the id, the kind and the key: changing any one of them
        // makes decryption throw.
        refused { VaultCrypto.decrypt(key, "id-2", "metadata", stored) }
        refused { VaultCrypto.decrypt(key, "id-1", "thumbnail", stored) }
        refused { VaultCrypto.decrypt(VaultCrypto.newKey(), "id-1", "metadata", stored) }
        // Replacing the first byte with 1 is refused with the format message.
        assertEquals("加密文件格式无效", refused { VaultCrypto.decrypt(key, "id-1", "metadata", byteArrayOf(1) + stored.copyOfRange(1, stored.size)) })
    }

    @Test fun theCheckAndTheRecoveryText() {
        val check = VaultCrypto.makeCheck(key)
        assertTrue(VaultCrypto.verifyCheck(key, check))
        assertFalse(VaultCrypto.verifyCheck(VaultCrypto.newKey(), check))
        // A check cut to 20 bytes no longer verifies.
        assertFalse(VaultCrypto.verifyCheck(key, check.copyOf(20)))
        val text = VaultCrypto.recoveryText(key)
        assertEquals(43, text.length)
        // Whitespace around the recovery text is accepted.
        assertArrayEquals(key, VaultCrypto.recoveryBytes(" $text\n"))
        assertEquals("恢复密钥必须是 43 位字符串", refused { VaultCrypto.recoveryBytes(text.dropLast(4)) })
    }

    @Test fun passphraseRulesAndKeyDerivationBounds() {
        val good = "Qw7!zR2#mK9\$pL4&vN8*xB3@"
        VaultCrypto.validatePassphrase(good, "alice")
        // 23 characters is one below the 24-character minimum.
        assertEquals("自定义密钥需 24～128 个字符", refused { VaultCrypto.validatePassphrase(good.take(23)) })
        assertEquals("请使用英文、数字和符号，不要空格", refused { VaultCrypto.validatePassphrase("$good x") })
        assertEquals("需要同时包含大小写字母、数字和符号", refused { VaultCrypto.validatePassphrase(good.lowercase()) })
        // The weak cases are a repeated four-character pattern, a trailing run of one letter, a
        // common word, and the username in another letter case.
        for (weak in listOf("Aa1!Aa1!Aa1!Aa1!Aa1!Aa1!", good + "zzzz", good + "Password", good + "Alice")) {
            assertEquals("自定义密钥过于简单，请使用更随机的组合", refused { VaultCrypto.validatePassphrase(weak, "alice") })
        }
        val salt = VaultCrypto.newSalt()
        assertEquals(32, VaultCrypto.derivePassphraseKey(good, salt, 600_000).size)
        // A 15-byte salt, 599,999 iterations and 1,500,001 iterations are each refused, while
        // 600,000 with a fresh salt gives a 32-byte key.
        for ((badSalt, iterations) in listOf(salt.copyOf(15) to 600_000, salt to 599_999, salt to 1_500_001)) {
            assertEquals("密钥参数无效", refused { VaultCrypto.derivePassphraseKey(good, badSalt, iterations) })
        }
    }

    @Test fun prepareOriginalGzipsOnlyWhenSmallerAndRefusesOver40MB() {
        val folder = app.getDir("DCIM", 0)
        // All-zero bytes shrink under gzip and are stored gzipped behind a leading 1; random bytes
        // don't shrink and are stored as they are behind a 0.
        for ((source, gzip) in listOf(ByteArray(100_000) to true, Random.nextBytes(100_000) to false)) {
            val file = folder.resolve("photo-$gzip").apply { writeBytes(source) }
            val prepared = VaultCrypto.prepareOriginal(app.contentResolver, Host.media.add(file, "image/jpeg", 1, 1, 1), app.cacheDir, key, "id")
            val plain = VaultCrypto.decrypt(key, "id", "original", prepared.file.readBytes())
            assertEquals(if (gzip) 1 else 0, plain[0].toInt())
            val body = plain.copyOfRange(1, plain.size)
            assertArrayEquals(source, if (gzip) GZIPInputStream(body.inputStream()).readBytes() else body)
            // The reported length is the source size, not the encrypted file's.
            assertEquals(source.size.toLong(), prepared.length)
        }
        // setLength makes a file one byte over 40 MiB without writing its content.
        val large = folder.resolve("large").also { RandomAccessFile(it, "rw").use { file -> file.setLength(40L * 1024 * 1024 + 1) } }
        assertEquals("原图超过 40 MB", refused { VaultCrypto.prepareOriginal(app.contentResolver, Host.media.add(large, "image/jpeg", 1, 1, 1), app.cacheDir, key, "id") })
    }
}
