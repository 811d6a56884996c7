/*
 * Shared helpers for the partner API. RandomIds builds ids from uppercase letters and digits,
 * PayloadCipher encrypts response text under a partner's key string, and WebhookNotifier sends
 * fire-and-forget JSON POSTs to a partner's callback URL. Apart from their SecureRandom instances
 * they keep no state between calls, and send returns before any network I/O starts.
 */
package unnamed

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * callbackUrl is null when the partner has none in b2b_keys.
 */
data class MerchantAccount(val id: String, val name: String, val callbackUrl: String?)

object RandomIds {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    private val random = SecureRandom()

    /**
     * Each character is drawn uniformly and independently from 36 symbols, so length 8 gives 36^8
     * possible ids.
     */
    fun generate(length: Int) = (1..length).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
}

/** AES-256-GCM under SHA-256(key); Base64 of the 12-byte IV, then the ciphertext and its tag. */
object PayloadCipher {
    private val random = SecureRandom()

    fun encrypt(text: String, key: String): String {
        // A fresh random IV is drawn on every call, because GCM must never reuse an IV with the
        // same key.
        val iv = ByteArray(12).also { random.nextBytes(it) }
        // SHA-256 always yields 32 bytes, so a key string of any length becomes an AES-256 key.
        val secret = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8)), "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secret, GCMParameterSpec(128, iv))
        // The 12 IV bytes come first so a reader can split them off; doFinal appends the 16-byte
        // tag after the ciphertext.
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8)))
    }
}

/** POSTs events to partners' callback URLs off the caller's thread; a failure is only logged. */
object WebhookNotifier {
    fun send(url: String, event: JSONObject) {
        // Each call makes a new scope that nothing keeps, so the caller cannot cancel or await the
        // POST.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.doOutput = true
                connection.outputStream.use { it.write(event.toString().toByteArray(Charsets.UTF_8)) }
                // Reading responseCode sends the request and waits for the status; the response
                // body is never read.
                Log.i("WebhookNotifier", "$url: ${connection.responseCode}")
            } catch (e: Exception) {
                Log.e("WebhookNotifier", "$url: ${e.message}")
            }
        }
    }
}
