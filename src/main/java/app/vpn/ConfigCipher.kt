package app.vpn

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The served config is Base64 text of a 12-byte IV followed by the AES-256-GCM ciphertext and its
 * 16-byte tag. The key is the SHA-256 of [KEY].
 */
object ConfigCipher {
    const val KEY = "CONFIG_KEY_PLACEHOLDER"

    fun decrypt(encoded: String): String {
        val data = Base64.getDecoder().decode(encoded.trim())
        val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(KEY.toByteArray(Charsets.UTF_8)), "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, 12))
        return String(cipher.doFinal(data, 12, data.size - 12), Charsets.UTF_8)
    }
}
