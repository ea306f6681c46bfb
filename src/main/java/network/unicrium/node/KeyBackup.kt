/*
 * Wraps a consensus private key under a password as a JSON text blob, and unwraps it again.
 * Encrypt derives an AES key from the password and a fresh random salt with PBKDF2. It then seals
 * the trimmed key hex with GCM, binding the public key as associated data, and writes every
 * parameter into the blob. Decrypt reads those parameters back from the blob and checks that the
 * recovered text is a 32-byte key in hex.
 */
package network.unicrium.node

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

/**
 * Password-encrypted backup blob for the consensus private key.
 *
 * Format (v1, versioned JSON):
 * <pre>
 * { "type":"unicrium-consensus-key-backup", "v":1,
 *   "pubkey":"0x..",            // plain: informational and the AAD
 *   "kdf":"pbkdf2-hmac-sha256", "iter":210000,
 *   "salt":"<hex>", "iv":"<hex>",
 *   "ct":"<hex>" }              // AES-256-GCM over the key hex
 * </pre>
 * KDF: PBKDF2-HMAC-SHA256, 210k iterations, 16-byte random salt.
 * Cipher: AES-256-GCM with a 12-byte nonce, pubkey as AAD so a
 * tampered pubkey breaks authentication.
 */
object KeyBackup {
    /**
     * Each blob stores this count, and decrypt uses the blob's own value, so changing it affects
     * only new backups.
     */
    private const val ITER = 210_000

    /**
     * Each byte becomes two lowercase hex digits; for example, byte -1 gives "ff".
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    /**
     * Expects an even-length string with no 0x prefix: an odd trailing character is dropped, and a
     * non-hex pair throws NumberFormatException.
     */
    private fun unhex(s: String) = ByteArray(s.length / 2) {
        s.substring(it * 2, it * 2 + 2).toInt(16).toByte()
    }

    private fun derive(password: CharArray, salt: ByteArray, iter: Int): SecretKeySpec {
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // The 256 is the derived key length in bits, which gives an AES-256 key.
        val spec = PBEKeySpec(password, salt, iter, 256)
        return SecretKeySpec(f.generateSecret(spec).encoded, "AES")
    }

    /** Wrap `keyHex` (32-byte consensus private key) under `password`. */
    fun encrypt(keyHex: String, pubkey: String, password: CharArray): String {
        val rng = SecureRandom()
        val salt = ByteArray(16).also(rng::nextBytes)
        val iv = ByteArray(12).also(rng::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, derive(password, salt, ITER),
            GCMParameterSpec(128, iv))
        cipher.updateAAD(pubkey.toByteArray())
        // The plaintext is the key hex as text, not its raw bytes, so a 0x prefix survives the
        // round trip.
        val ct = cipher.doFinal(keyHex.trim().toByteArray())
        return JSONObject()
            .put("type", "unicrium-consensus-key-backup")
            .put("v", 1)
            .put("pubkey", pubkey)
            .put("kdf", "pbkdf2-hmac-sha256")
            .put("iter", ITER)
            .put("salt", hex(salt))
            .put("iv", hex(iv))
            .put("ct", hex(ct))
            .toString(2)
    }

    /** Unwrap a backup blob; throws IllegalArgumentException on a wrong
     *  password or a damaged file. Returns (keyHex, pubkey). */
    fun decrypt(blob: String, password: CharArray): Pair<String, String> {
        val j = JSONObject(blob)
        // optString yields empty when "type" is absent, so such input fails this check rather than
        // throwing JSONException.
        require(j.optString("type") == "unicrium-consensus-key-backup") {
            "not a Unicrium key backup"
        }
        val pubkey = j.getString("pubkey")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Salt, nonce and iteration count all come from the file, so each blob decrypts with the
        // settings it was made with.
        cipher.init(Cipher.DECRYPT_MODE,
            derive(password, unhex(j.getString("salt")), j.getInt("iter")),
            GCMParameterSpec(128, unhex(j.getString("iv"))))
        cipher.updateAAD(pubkey.toByteArray())
        val keyHex = try {
            // doFinal checks the 128-bit tag over both the ciphertext and the pubkey AAD before it
            // returns any plaintext.
            String(cipher.doFinal(unhex(j.getString("ct"))))
        } catch (e: Exception) {
            // GCM tag failure is the wrong-password path.
            throw IllegalArgumentException("wrong password or damaged file")
        }
        // Accepts 64 hex digits with an optional 0x prefix: a 66-character "0x"-prefixed string
        // passes, while 62 digits fail.
        require(keyHex.matches(Regex("^(0x)?[0-9a-fA-F]{64}$"))) {
            "the backup does not hold a 32-byte key"
        }
        return keyHex to pubkey
    }
}
