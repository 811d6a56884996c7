/*
 * Exercises the service end to end under Robolectric. Each test seeds Firebase with two partners,
 * one wallet, one user and two transactions, then starts the service from the intent MainActivity
 * issued. It drives the service through the b2b_requests and b2b_responses nodes, or through the
 * HTTP refund route on port 8080. A local HttpServer serves as partner Alpha's callback URL and
 * queues every webhook body it receives. Encrypted answers are decrypted with the partner's API
 * key in the same layout PayloadCipher writes.
 */
package ag.coin

import com.google.firebase.database.FirebaseDatabase
import com.sun.net.httpserver.HttpServer
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager
import unnamed.awaitSingleValue

@RunWith(RobolectricTestRunner::class)
class NexusApiServiceTest {
    private val db = FirebaseDatabase.getInstance()
    /**
     * Filled on the webhook server's thread and drained by the test thread, so tests use a
     * blocking poll with a timeout.
     */
    private val webhooks = LinkedBlockingQueue<JSONObject>()
    private val webhookServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            webhooks.add(JSONObject(exchange.requestBody.reader().readText()))
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }
    private lateinit var controller: ServiceController<NexusApiService>

    @Before
    fun start() {
        val callbackUrl = "http://127.0.0.1:${webhookServer.address.port}/alpha"
        // key_b has no callback_url, so only partner A's actions can produce webhooks.
        db.getReference("b2b_keys").setValue(mapOf(
            "key_a" to mapOf("partner_id" to "A", "partner_name" to "Alpha", "callback_url" to callbackUrl),
            "key_b" to mapOf("partner_id" to "B", "partner_name" to "Beta")
        ))
        // Only A has a wallet; B's balance is absent, and the tests expect it to read as 0 and to
        // grow from there.
        db.getReference("b2b_wallets/A").setValue(mapOf("balance" to 100, "last_updated" to 0))
        db.getReference("users/u1").setValue(mapOf("balance" to 0))
        // TRX_TO_A is A's and TRX_TO_B is B's, which lets refundErrors check that A cannot refund
        // B's transaction.
        db.getReference("transactions").setValue(mapOf(
            "TRX_TO_A" to mapOf("receiver_id" to "A", "amount" to 25),
            "TRX_TO_B" to mapOf("receiver_id" to "B", "amount" to 5)
        ))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The service is created without startCommand; the activity's next started service intent
        // is the one MainActivity.onCreate issued.
        controller = Robolectric.buildService(NexusApiService::class.java, shadowOf(activity).nextStartedService).create()
        // Waits until ktorServer is set, so the HTTP route is listening before any test runs.
        poll { controller.get().ktorServer }
    }

    @After
    fun stop() {
        controller.destroy()
        webhookServer.stop(0)
    }

    private fun <T> poll(get: () -> T?): T {
        // 200 tries, 50 ms apart, give up after about 10 seconds.
        repeat(200) {
            get()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private fun decrypt(payload: String, key: String): JSONObject {
        val bytes = Base64.getDecoder().decode(payload)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val secret = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()), "AES")
        // The first 12 bytes are the IV; the rest is ciphertext plus the 128-bit tag, which
        // doFinal checks before returning.
        cipher.init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(128, bytes, 0, 12))
        return JSONObject(String(cipher.doFinal(bytes, 12, bytes.size - 12)))
    }

    /** Writes a partner's request to b2b_requests and reads its answer, decrypted where it is encrypted. */
    private fun request(key: String?, route: String?, payload: String? = null): JSONObject {
        // nanoTime keeps each request id distinct within a run.
        val id = "req_${System.nanoTime()}"
        db.getReference("b2b_requests/$id").setValue(mapOf("api_key" to key, "route" to route, "payload" to payload))
        // It waits first for the answer and then for the request node's removal, so a test's
        // consecutive requests are handled one after another.
        val answer = poll { runBlocking { db.getReference("b2b_responses/$id").awaitSingleValue() }.takeIf { it.exists() } }
        poll { runBlocking { db.getReference("b2b_requests/$id").awaitSingleValue() }.takeIf { !it.exists() } }
        // An answer without encrypted_payload is read as plain JSON. A null key only works on that
        // path, because decrypting needs key!!.
        val encrypted = answer.child("encrypted_payload").getValue(String::class.java) ?: return JSONObject(answer.value.toString())
        return decrypt(encrypted, key!!)
    }

    private fun refund(key: String?, body: String): JSONObject {
        val connection = URL("http://127.0.0.1:8080/payment/refund").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        key?.let { connection.setRequestProperty("X-Nexus-API-Key", it) }
        connection.outputStream.use { it.write(body.toByteArray()) }
        // Every refund response, errors included, is read as encrypted under the key that was
        // sent.
        return decrypt(JSONObject(connection.inputStream.reader().readText()).getString("encrypted_payload"), key ?: "")
    }

    /**
     * Returns null when the wallet node or its balance is absent.
     */
    private fun balance(partnerId: String) = db.getReference("b2b_wallets/$partnerId").let { runBlocking { it.awaitSingleValue() } }
        .child("balance").getValue(Double::class.java)

    @Test
    fun startsWithPartnersAndStops() {
        val service = controller.get()
        // From create() on, the service is expected to show a foreground notification and hold a
        // wake lock until it is destroyed.
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(wakeLock.isHeld)
        assertEquals("Alpha", service.partners["key_a"]!!.name)

        // Deleting key_b has to reach service.partners through KeyListener, so this request is
        // refused.
        db.getReference("b2b_keys/key_b").removeValue()
        assertEquals("UNAUTHORIZED", request("key_b", "/ping").getString("code"))

        controller.destroy()
        assertFalse(wakeLock.isHeld)
        // After destroy nothing listens on 8080, so the connection is refused.
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", 8080) }
        // A request written after destroy must get no answer within 500 ms, which shows the
        // b2b_requests listener is gone.
        db.getReference("b2b_requests/late").setValue(mapOf("api_key" to "key_a"))
        Thread.sleep(500)
        assertNull(runBlocking { db.getReference("b2b_responses/late").awaitSingleValue() }.value)
    }

    @Test
    fun ping() {
        val answer = request("key_a", "/ping")
        assertEquals("success", answer.getString("status"))
        assertEquals("A", answer.getString("partner_id"))
        assertEquals("Alpha", answer.getString("partner_name"))
    }

    @Test
    fun walletBalance() {
        // B has no wallet node, yet its balance comes back as 0.
        assertEquals(100.0, request("key_a", "/wallet/balance").getJSONObject("data").getDouble("balance"), 0.0)
        assertEquals(0.0, request("key_b", "/wallet/balance").getJSONObject("data").getDouble("balance"), 0.0)
    }

    @Test
    fun walletTransfer() {
        val answer = request("key_a", "/wallet/transfer", """{"amount": 30, "destination_partner_id": "B"}""")
        val txId = answer.getJSONObject("data").getString("txId")
        // 30 moves from A's 100 into B's absent balance, leaving A at 70 and B at 30.
        assertEquals(70.0, balance("A"))
        assertEquals(30.0, balance("B"))
        assertEquals("B", runBlocking { db.getReference("transactions/$txId").awaitSingleValue() }.child("receiver_id").value)
        assertEquals("transfer.sent", webhooks.poll(5, TimeUnit.SECONDS)!!.getString("event"))

        // Sleeping 600 ms between requests with the same key waits out the rate limit that
        // realtimeErrors shows for back-to-back requests.
        Thread.sleep(600)
        // 71 exceeds A's remaining 70, so nothing moves and both balances stay.
        val short = request("key_a", "/wallet/transfer", """{"amount": 71, "destination_partner_id": "B"}""")
        assertEquals("INSUFFICIENT_FUNDS", short.getString("code"))
        assertEquals(70.0, balance("A"))
        assertEquals(30.0, balance("B"))
    }

    @Test
    fun paymentCredit() {
        val answer = request("key_a", "/payment/credit", """{"user_id": "u1", "amount": 40}""")
        val txId = answer.getJSONObject("data").getString("txId")
        // Crediting 40 debits A from 100 to 60 and raises u1 from 0 to 40.
        assertEquals(60.0, balance("A"))
        assertEquals(40.0, runBlocking { db.getReference("users/u1/balance").awaitSingleValue() }.getValue(Double::class.java))
        // The returned txId also names a node under requests.
        assertTrue(runBlocking { db.getReference("requests/$txId").awaitSingleValue() }.exists())
        assertEquals("payment.credited", webhooks.poll(5, TimeUnit.SECONDS)!!.getString("event"))

        Thread.sleep(600)
        // 61 exceeds A's remaining 60, and A's balance is untouched.
        assertEquals("INSUFFICIENT_FUNDS", request("key_a", "/payment/credit", """{"user_id": "u1", "amount": 61}""").getString("code"))
        assertEquals(60.0, balance("A"))
    }

    @Test
    fun realtimeErrors() {
        // Null and unknown keys are refused before the route matters; a known key with no route
        // gets BAD_REQUEST.
        assertEquals("UNAUTHORIZED", request(null, "/ping").getString("code"))
        assertEquals("UNAUTHORIZED", request("key_x", "/ping").getString("code"))
        assertEquals("BAD_REQUEST", request("key_a", null).getString("code"))
        // This answer is ignored: the ping only starts the rate limit, so the next request, sent
        // at once, is refused.
        request("key_a", "/ping")
        assertEquals("TOO_MANY_REQUESTS", request("key_a", "/ping").getString("code"))
        Thread.sleep(600)
        assertEquals("NOT_FOUND", request("key_a", "/unknown").getString("code"))
        Thread.sleep(600)
        val zero = request("key_a", "/wallet/transfer", """{"amount": 0, "destination_partner_id": "B"}""")
        // A zero amount, an unknown destination partner and an unknown user all surface as
        // INTERNAL_ERROR rather than a specific code.
        assertEquals("INTERNAL_ERROR" to "Montant invalide", zero.getString("code") to zero.getString("message"))
        Thread.sleep(600)
        assertEquals("INTERNAL_ERROR", request("key_a", "/wallet/transfer", """{"amount": 1, "destination_partner_id": "Z"}""").getString("code"))
        Thread.sleep(600)
        assertEquals("INTERNAL_ERROR", request("key_a", "/payment/credit", """{"user_id": "nobody", "amount": 1}""").getString("code"))
        // None of the failed transfers or credits changed A's balance.
        assertEquals(100.0, balance("A"))
    }

    @Test
    fun refund() {
        // TRX_TO_A was paid to A with amount 25, so the stored refund request copies 25 and starts
        // as PROCESSING.
        val answer = refund("key_a", """{"txId": "TRX_TO_A"}""")
        assertEquals("success", answer.getString("status"))
        val refundId = answer.getJSONObject("data").getString("refund_id")
        val stored = runBlocking { db.getReference("refund_requests/$refundId").awaitSingleValue() }
        assertEquals("PROCESSING", stored.child("status").value)
        assertEquals(25.0, stored.child("amount").getValue(Double::class.java))
        assertEquals("refund.processing", webhooks.poll(5, TimeUnit.SECONDS)!!.getString("event"))
        // A second refund of the same transaction is a CONFLICT.
        assertEquals("CONFLICT", refund("key_a", """{"txId": "TRX_TO_A"}""").getString("code"))
    }

    @Test
    fun refundErrors() {
        // An unknown txId is NOT_FOUND, another partner's transaction is UNAUTHORIZED, and a body
        // without txId is BAD_REQUEST.
        assertEquals("NOT_FOUND", refund("key_a", """{"txId": "TRX_NONE"}""").getString("code"))
        assertEquals("UNAUTHORIZED", refund("key_a", """{"txId": "TRX_TO_B"}""").getString("code"))
        assertEquals("BAD_REQUEST", refund("key_a", "{}").getString("code"))
        // An unknown header key is refused by the route's own check in ListenerCoroutine.
        assertEquals("UNAUTHORIZED", refund("key_x", """{"txId": "TRX_TO_A"}""").getString("code"))
    }
}
